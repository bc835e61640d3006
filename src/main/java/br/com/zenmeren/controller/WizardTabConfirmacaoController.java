/*
 * The final wizard step, which acts only when saved. Navigation returns NEXT in both directions, a
 * failure keeps the current step, and salvar creates the input and output folders when file
 * integration is enabled.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.MainContext;

import java.io.File;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class WizardTabConfirmacaoController implements WizardTabController {

    private static final Logger LOG = Logger.getLogger(WizardTabConfirmacaoController.class);

    public WizardTabConfirmacaoController(MainContext mainContext) {}

    @Override
    public STEP avancar(ModalWizardController modalController) {
        return STEP.NEXT;
    }

    @Override
    public STEP voltar(ModalWizardController modalController) {
        return STEP.NEXT;
    }

    @Override
    public void exibir(ModalWizardController modalController) {}

    @Override
    public STEP onFailed() {
        return STEP.ACTUAL;
    }

    @Override
    public void salvar(MTPConfig config) {
        boolean integracaoArquivo =
                config.getBoolean(MTPConfig.MTP_KEYS.ATIVAR_INTEGRACAO_VIA_ARQUIVO);
        String pathEntrada = config.getString(MTPConfig.MTP_KEYS.PASTA_ENTRADA);
        String pathRetorno = config.getString(MTPConfig.MTP_KEYS.PASTA_SAIDA);
        
        if (integracaoArquivo) {
            criarPasta(pathEntrada);
            criarPasta(pathRetorno);
        }        
    }

    private void criarPasta(String path) {
        // Blank paths are skipped.
        if (StringUtils.isNotBlank(path)) {
            File pasta = new File(path);
            // mkdirs also returns false when the folder already exists, so isDirectory tells that
            // case apart from a real failure, which is only logged.
            if (!pasta.mkdirs() && !pasta.isDirectory()) {
                LOG.warn("Nao foi possivel criar a pasta " + path);
            }
        }
    }

}
