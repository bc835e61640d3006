/*
 * Manages the SAT link code (código de vinculação) of a branch in the company modal. inicializar
 * must run for each branch before the key button works: it replaces the SatService for the CNPJ
 * and fills the text area. isAmbienteProducao decides whether the branch is in production, from
 * the branch's own setting or the global one, and sets the button's visibility. salvar writes the
 * trimmed code back into the branch properties, and the button fetches a code from SatService.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dll.DLL;
import br.com.zenmeren.exceptions.BusRequestException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.nfe.MEConfig;
import br.com.zenmeren.util.Dialogo;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.MaskFieldUtil;
import br.com.zenmeren.util.Mensagem;
import br.com.zenmeren.util.SatService;
import br.com.zenmeren.util.UCpfCnpj;

import java.util.Properties;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.TextArea;

import org.apache.commons.lang3.StringUtils;

public class TabEmpresaSATController {

	@FXML protected TextArea taCodigoVinculacao;
	@FXML private Button btnBuscaChaveSat;

	private MainContext mainContext;
	private MTPConfig config;
	private SatService satService;
	/**
	 * Starts true, and only inicializar sets it to false, so the key button cannot reach
	 * satService before the service exists.
	 */
	private Boolean flagIsNovaFilial = true;

	public TabEmpresaSATController(MainContext mainContext) {
		this.mainContext = mainContext;
		this.config = mainContext.getPrefUtil().getConfigPreferenciasPadrao();
	}

	@FXML
    public void initialize() {
    }

	/**
	 * Must run before the key button is used, since it creates satService. isAmbienteProducao also
	 * sets the button's visibility and may reset the text, which the assignment below then
	 * overwrites.
	 */
	public void inicializar(Properties configFilial, UCpfCnpj cnpj) {
		// Closes the service of the branch shown before, so that the service left open is the one
		// for this CNPJ.
		if (satService != null)
			satService.fechar();
		this.satService = new SatService(config, cnpj);

		flagIsNovaFilial = false;
		if(isAmbienteProducao(configFilial) || DLL.MFE.toString().equalsIgnoreCase(config.getString(MEConfig.ME_KEYS.DLL_INTEGRACAO_SAT)))
			taCodigoVinculacao.setText(configFilial.getProperty(MEConfig.ME_KEYS.ASSINATURA_CONTRIBUINTE_SAT.name()));
		else	
			taCodigoVinculacao.setText("SGR-SAT SISTEMA DE GESTAO E RETAGUARDA DO SAT");
	}

	public void salvar(Properties configFilial) {
		// The code is written only when SAT integration is enabled or the branch is in production;
		// otherwise the property is left as it was. With integration enabled, isAmbienteProducao
		// is not called, so the button keeps its current visibility.
		if(config.getBoolean(MEConfig.ME_KEYS.HABILITAR_INTEGRACAO_SAT) || isAmbienteProducao(configFilial))
			configFilial.setProperty(MEConfig.ME_KEYS.ASSINATURA_CONTRIBUINTE_SAT.name(), StringUtils.trimToEmpty(taCodigoVinculacao.getText()));
	}
	
	private boolean isAmbienteProducao(Properties configFilial) {
		String codAmbFilial = configFilial.getProperty(MTPConfig.MTP_KEYS.AMBIENTE.name());
		// For example, a branch AMBIENTE of "0" or blank follows the global flag, while a branch
		// value that maps to production gives true whatever the global flag says.
		boolean isProducao;
		// Sem ambiente proprio da filial (ou em homologacao), vale o ambiente geral
		if(StringUtils.isEmpty(codAmbFilial) || codAmbFilial.equals("0") || TIPO_AMBIENTE.fromValue(codAmbFilial).isHomologacao() )
			isProducao = mainContext.getIsAmbienteProducao().get();
		else
			isProducao = TIPO_AMBIENTE.fromValue(codAmbFilial).isProducao();

		showBtnBuscaChaveSat(isProducao);
		return isProducao;
	}

	public boolean validar() {
		if(StringUtils.isBlank(taCodigoVinculacao.getText())) {
			Mensagem.validacao(MaskFieldUtil.textEmptyField("Código de Vinculação"), "Ops! Campo obrigatório não preenchido!");
			return false;
		}
		return true;
	}

	void limparCampos() {
		taCodigoVinculacao.setText("");
		// The modal is reused: a new filial must not ask the key for the CNPJ shown before.
		flagIsNovaFilial = true;
	}

	@FXML
	private void btnBuscaChaveVinculacaoSatActionPerformed() {
		if (!flagIsNovaFilial) {
			btnBuscaChaveSat.setDisable(true);
			try {
				// A null result shows an internal error, and a BusRequestException shows its own
				// message. In both of these cases the button is enabled again afterwards.
				String chave = satService.buscaChaveVinculoSat();
				if (chave != null) {
					taCodigoVinculacao.setText(chave);
				} else {
					Dialogo.mensagens("ERRO", "Erro interno ao obter chave", "Se a situação persistir entre em contato com a equipe de suporte.");
				}
			} catch (BusRequestException e) {
				Dialogo.mensagens("ERRO", "Erro ao obter chave, tente novamente." , e.getMessage());
			}
			btnBuscaChaveSat.setDisable(false);
		} else
			Dialogo.mensagens("INFO", "Edição não finalizada.", "A filial deve ter a edição finalizada antes de solicitar a chave.");
	}
	
	/**
	 * With MFE integration the text is set to itself, so it is kept; otherwise, outside
	 * production, it is replaced by the fixed SGR-SAT text.
	 */
	public void showBtnBuscaChaveSat(Boolean isProducao) {
		btnBuscaChaveSat.setVisible(isProducao);
		if(DLL.MFE.toString().equalsIgnoreCase(config.getString(MEConfig.ME_KEYS.DLL_INTEGRACAO_SAT)))
			taCodigoVinculacao.setText(taCodigoVinculacao.getText());
		else if(!isProducao)
			taCodigoVinculacao.setText("SGR-SAT SISTEMA DE GESTAO E RETAGUARDA DO SAT");
	}
}
