package br.com.zenmeren.controller;

import br.com.zenmeren.exceptions.WizardException;
import br.com.zenmeren.me.util.MTPConfig;

/**
 * One page of the setup wizard. avancar and voltar return a STEP that tells the wizard how far to
 * move.
 */
public interface WizardTabController {

   STEP avancar(ModalWizardController modalController) throws WizardException;

   STEP voltar(ModalWizardController modalController);

   void exibir(ModalWizardController modalController);

   STEP onFailed();

   void salvar(MTPConfig config) throws WizardException;

   enum STEP {

      /**
       * Fica no mesmo passo atual do wizard
       */
      ACTUAL,
      /**
       * Avanca para o proximo passo definido no wizard
       */
      NEXT,
      /**
       * Avanca para dois passos a frente, pulando o proximo definido no wizard
       */
      SKIP_NEXT,
      /**
       * Repete o mesmo passo
       */
      RETRY;
   }
}
