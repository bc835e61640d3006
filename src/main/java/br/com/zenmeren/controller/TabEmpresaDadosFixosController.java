/*
 * Backs a JavaFX form tab that edits an issuer's fixed data (name, address, tax registrations,
 * series, and three coded choices) stored in a Properties object under ORDERPROCESSOR_KEYS names.
 * initialize wires input filters and fills the choice lists. inicializarDadosFixos copies stored
 * values into the controls, and salvar writes them back with the same keys. validar is meant to
 * run before salvar: it enforces all-or-none filling, length bounds and CNAE/IM pairing. Choice
 * boxes show display names, while the properties hold code strings, so both directions convert
 * through the enums.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.enums.CRT;
import br.com.zenmeren.enums.INDICADOR_PRESENCA;
import br.com.zenmeren.me.orderprocessor.ORDERPROCESSOR_KEYS;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.MaskFieldUtil;
import br.com.zenmeren.util.Mensagem;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;

import org.apache.commons.lang3.StringUtils;

public class TabEmpresaDadosFixosController {

	@FXML
	private TextField txtNatOp;

	@FXML
	private TextField txtRazaoSocial;

	@FXML
	private TextField txtNomeFant;

	@FXML
	private TextField txtLogradouro;

	@FXML
	private TextField txtNumero;

	@FXML
	private TextField txtComplemento;

	@FXML
	private TextField txtBairro;

	@FXML
	private TextField txtCodigoMunIBGE;

	@FXML
	private TextField txtMunicipio; 

	@FXML
	private TextField txtCEP;

	@FXML
	private TextField txtFone;

	@FXML
	private TextField txtInscEstadual;

	@FXML
	private TextField txtCNAE;

	@FXML
	private TextField txtIEST;

	@FXML
	private TextField txtIM;

	@FXML
	private TextField txtSerie;

	@FXML
	private ChoiceBox<String> choiceBoxIndPres;
	
	@FXML
	private ChoiceBox<String> choiceBoxUF;
	
	@FXML
	private ChoiceBox<String> choiceBoxCRT;
	
	/**
	 * Character limits are shared by the MaskFieldUtil setup and the text listeners, so changing
	 * one value changes both.
	 */
	private static final int MAX_CARAC_SERIE = 3;

	private static final int MAX_CARAC_COD_MUN = 7;

	private static final int MAX_CARAC_CEP = 8;

	private static final int MAX_CARAC_FONE = 14;

	/**
	 * Construtor unico
	 * @param mainContext contexto principal (nao utilizado)
	 */
	public TabEmpresaDadosFixosController(MainContext mainContext) { }
	
	@FXML
	public void initialize() {
		MaskFieldUtil.numericField(txtCodigoMunIBGE);
		MaskFieldUtil.maxField(txtCodigoMunIBGE, MAX_CARAC_COD_MUN);

		MaskFieldUtil.numericField(txtCEP);
		MaskFieldUtil.maxField(txtCEP, MAX_CARAC_CEP);
		
		MaskFieldUtil.numericField(txtFone);
		MaskFieldUtil.maxField(txtFone, MAX_CARAC_FONE);
		
		MaskFieldUtil.numericField(txtSerie);
		MaskFieldUtil.maxField(txtSerie, MAX_CARAC_SERIE);

		// The indicator and CRT boxes list enum display names; UF lists state abbreviations.
		choiceBoxIndPres.setItems(FXCollections.observableList(INDICADOR_PRESENCA.getIndPres()));
		choiceBoxCRT.setItems(FXCollections.observableList(CRT.getCRT()));
		choiceBoxUF.setItems(FXCollections.observableArrayList(arraySiglasUF()));

		// Each listener runs on both focus gain and focus loss, turning em dashes into plain
		// hyphens in the current text.
		fazerReplaceTravessao(txtRazaoSocial);
		fazerReplaceTravessao(txtNomeFant);
		fazerReplaceTravessao(txtLogradouro);
		fazerReplaceTravessao(txtComplemento);
		fazerReplaceTravessao(txtBairro);
		fazerReplaceTravessao(txtMunicipio);
		fazerReplaceTravessao(txtInscEstadual);
		fazerReplaceTravessao(txtCNAE);
		fazerReplaceTravessao(txtIEST);
		fazerReplaceTravessao(txtNumero);
		fazerReplaceTravessao(txtFone);
		fazerReplaceTravessao(txtIM);
		
		// Does the same for en dashes; the two passes together leave only ASCII hyphens.
		fazerReplaceMeiaRisca(txtRazaoSocial); 
		fazerReplaceMeiaRisca(txtNomeFant); 
		fazerReplaceMeiaRisca(txtLogradouro); 
		fazerReplaceMeiaRisca(txtComplemento); 
		fazerReplaceMeiaRisca(txtBairro);
		fazerReplaceMeiaRisca(txtMunicipio); 
		fazerReplaceMeiaRisca(txtInscEstadual); 
		fazerReplaceMeiaRisca(txtCNAE); 
		fazerReplaceMeiaRisca(txtIEST);
		fazerReplaceMeiaRisca(txtNumero);
		fazerReplaceMeiaRisca(txtFone); 
		fazerReplaceMeiaRisca(txtIM);

		// CNAE and IEST get literal limits (7 and 14) here instead of constants; IEST's 14 matches
		// the upper bound checked in validar.
		criaListenerParaConstraintCaracteresNumericos(txtCodigoMunIBGE, MAX_CARAC_COD_MUN);
		criaListenerParaConstraintCaracteresNumericos(txtCEP, MAX_CARAC_CEP);
		criaListenerParaConstraintCaracteresNumericos(txtFone, MAX_CARAC_FONE);
		criaListenerParaConstraintCaracteresNumericos(txtCNAE, 7);
		criaListenerParaConstraintCaracteresNumericos(txtIEST, 14);
		// Registration fields keep only ASCII letters and digits, so punctuation such as dots or
		// slashes is stripped as typed or pasted.
		criaListenerParaConstraintCaracteresAlfanumericos(txtInscEstadual, 14);
		criaListenerParaConstraintCaracteresAlfanumericos(txtIM, 15);
	}

	/**
	 * Order follows the declaration order of UF.values().
	 */
	private List<String> arraySiglasUF() {
		return Arrays.stream(UF.values())
				.map(UF::getSigla)
				.collect(Collectors.toList());
	}

	/**
	 * Resets every text field and all three choice boxes; it does not touch the Properties object.
	 */
	void limparCampos() {
		txtNatOp.setText("");
		choiceBoxIndPres.setValue(null);
		txtRazaoSocial.setText("");
		txtNomeFant.setText("");
		txtLogradouro.setText("");
		txtComplemento.setText("");
		txtBairro.setText("");
		txtNumero.setText("");
		txtCodigoMunIBGE.setText("");
		txtMunicipio.setText("");
		choiceBoxUF.setValue(null);
		txtCEP.setText("");
		txtFone.setText("");
		choiceBoxCRT.setValue(null);
		txtInscEstadual.setText("");
		txtCNAE.setText("");
		txtIEST.setText("");
		txtIM.setText("");
		txtSerie.setText("");
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, after showing its message. Fone
	 * and IEST are length-checked only when non-empty: for example, a 5-digit phone fails the
	 * 6..14 range, but an empty phone passes.
	 */
	public boolean validar() {
		if (!todosPreenchidosOuTodosVazios(txtNatOp.getText(), txtRazaoSocial.getText(), txtLogradouro.getText(), 
				txtBairro.getText(), txtNumero.getText(), txtCodigoMunIBGE.getText(),
				txtMunicipio.getText(), txtCEP.getText(), txtInscEstadual.getText())) {
			Mensagem.validacao("Na aba Dados Fixos deve ser preenchido todos os campos obrigatórios no esquema ou nenhum.", "Ops! Campo obrigatório não preenchido!");
			return false;
		}
		if ((!validacaoComprimento(txtIEST.getText(), 2, 14) && !txtIEST.getText().isEmpty()) ||
				(!validacaoComprimento(txtFone.getText(), 6, MAX_CARAC_FONE) && !txtFone.getText().isEmpty())) {
			Mensagem.validacao("Os dados devem respeitar os limites máximo e mínimo de caracteres", "Ops! Campo inválido!");
			return false;
		}
		return validaCNAEeIM();
	}

	/**
	 * Only the nine fields passed by validar count here; optional ones such as trade name,
	 * complement, CNAE, IEST, IM, phone and series are ignored. When all nine are blank, it also
	 * clears the three choice boxes as a side effect and reports success. If, say, only the
	 * company name is filled, the second loop hits the blank operation-nature field and the method
	 * returns false.
	 */
	private boolean todosPreenchidosOuTodosVazios(String... strings) {
		boolean todosVazios = true;
		boolean todosPreenchidos = true;
		for (String string : strings) {
			if (StringUtils.isNotBlank(string)) {
				todosVazios = false;
				break;
			}
		}
		if (todosVazios) {
			choiceBoxCRT.setValue(null);
			choiceBoxUF.setValue(null);
			choiceBoxIndPres.setValue(null);
			return todosVazios;
		} else {
			for (String string : strings) {
				if (StringUtils.isBlank(string)) {
					todosPreenchidos = false;
					break;
				}
			}
			return todosPreenchidos;
		}
	}

	/**
	 * Passes when both fields are blank or both are filled; exactly one filled fails.
	 */
	private boolean validaCNAEeIM() {
		boolean isPreenchidoCNAEeIM = (StringUtils.isBlank(txtCNAE.getText()) && StringUtils.isBlank(txtIM.getText()))
				|| (StringUtils.isNotBlank(txtCNAE.getText()) && StringUtils.isNotBlank(txtIM.getText()));
		if (!isPreenchidoCNAEeIM) {
			Mensagem.validacao("Os Campos CNAE e IM são obrigatórios se um deles estiver preenchido. Preencha os dois campos ou nenhum", "Ops! Campo obrigatório não preenchido!");
			return false;
		}
		return true;
	}

	/**
	 * A missing key reads as an empty string. Stored indicator and CRT codes are mapped to display
	 * names through fromValue, and blank codes leave the box empty. UF is set directly, so an
	 * absent UF sets the value to "" rather than null.
	 */
	void inicializarDadosFixos(Properties config) {
		this.txtNatOp.setText(emptyIfNull(config.getProperty(ORDERPROCESSOR_KEYS.NAT_OP.name())));
		String indPres = emptyIfNull(config.getProperty((ORDERPROCESSOR_KEYS.INDICADOR_PRESENCA.name())));
		this.choiceBoxIndPres.setValue(StringUtils.isNotBlank(indPres) ? INDICADOR_PRESENCA.fromValue(indPres).getNome() : null);
		this.txtRazaoSocial.setText(emptyIfNull(config.getProperty(ORDERPROCESSOR_KEYS.EMIT_XNOME.name())));
		this.txtNomeFant.setText(emptyIfNull(config.getProperty(ORDERPROCESSOR_KEYS.EMIT_XFANT.name())));
		this.txtLogradouro.setText(emptyIfNull(config.getProperty(ORDERPROCESSOR_KEYS.EMIT_ENDER_XLGR.name())));
		this.txtComplemento.setText(emptyIfNull(config.getProperty(ORDERPROCESSOR_KEYS.EMIT_ENDER_XCPL.name())));
		this.txtBairro.setText(emptyIfNull(config.getProperty(ORDERPROCESSOR_KEYS.EMIT_ENDER_XBAIRRO.name())));
		this.txtNumero.setText(emptyIfNull(config.getProperty(ORDERPROCESSOR_KEYS.EMIT_ENDER_NRO.name())));
		this.txtCodigoMunIBGE.setText(emptyIfNull(config.getProperty(ORDERPROCESSOR_KEYS.EMIT_ENDER_CMUN.name())));
		this.txtMunicipio.setText(emptyIfNull(config.getProperty(ORDERPROCESSOR_KEYS.EMIT_ENDER_XMUN.name())));
		String siglaUF = emptyIfNull(config.getProperty(ORDERPROCESSOR_KEYS.EMIT_ENDER_SIGLA_UF.name()));
		this.choiceBoxUF.setValue(siglaUF);
		this.txtCEP.setText(emptyIfNull(config.getProperty(ORDERPROCESSOR_KEYS.EMIT_ENDER_CEP.name())));
		this.txtFone.setText(emptyIfNull(config.getProperty(ORDERPROCESSOR_KEYS.EMIT_ENDER_FONE.name())));
		String crt = emptyIfNull(config.getProperty(ORDERPROCESSOR_KEYS.EMIT_CRT.name()));
		this.choiceBoxCRT.setValue(StringUtils.isNotBlank(crt) ? CRT.fromValue(crt).getNome() : null);
		this.txtInscEstadual.setText(emptyIfNull(config.getProperty(ORDERPROCESSOR_KEYS.EMIT_IE.name())));
		this.txtCNAE.setText(emptyIfNull(config.getProperty(ORDERPROCESSOR_KEYS.EMIT_CNAE.name())));
		this.txtIEST.setText(emptyIfNull(config.getProperty(ORDERPROCESSOR_KEYS.EMIT_IEST.name())));
		this.txtIM.setText(emptyIfNull(config.getProperty(ORDERPROCESSOR_KEYS.EMIT_IM.name())));
		this.txtSerie.setText(emptyIfNull(config.getProperty(ORDERPROCESSOR_KEYS.SERIE.name())));
	}

	/**
	 * Mirrors inicializarDadosFixos key by key: display names go back to codes via
	 * from(...).getValueString(), and an unselected box is saved as an empty string. Text fields
	 * are saved as-is, so validar should run first.
	 */
	public void salvar(Properties config, UCpfCnpj cnpj) {
		config.setProperty(ORDERPROCESSOR_KEYS.NAT_OP.name(), txtNatOp.getText());
		String indPres = choiceBoxIndPres.getValue();
		config.setProperty(ORDERPROCESSOR_KEYS.INDICADOR_PRESENCA.name(), StringUtils.isNotBlank(indPres) ? INDICADOR_PRESENCA.from(indPres).getValueString() : "");
		config.setProperty(ORDERPROCESSOR_KEYS.EMIT_XNOME.name(), txtRazaoSocial.getText());
		config.setProperty(ORDERPROCESSOR_KEYS.EMIT_XFANT.name(), txtNomeFant.getText());
		config.setProperty(ORDERPROCESSOR_KEYS.EMIT_ENDER_XLGR.name(), txtLogradouro.getText());
		config.setProperty(ORDERPROCESSOR_KEYS.EMIT_ENDER_XCPL.name(), txtComplemento.getText());
		config.setProperty(ORDERPROCESSOR_KEYS.EMIT_ENDER_XBAIRRO.name(), txtBairro.getText());
		config.setProperty(ORDERPROCESSOR_KEYS.EMIT_ENDER_NRO.name(), txtNumero.getText());
		config.setProperty(ORDERPROCESSOR_KEYS.EMIT_ENDER_CMUN.name(), txtCodigoMunIBGE.getText());
		config.setProperty(ORDERPROCESSOR_KEYS.EMIT_ENDER_XMUN.name(), txtMunicipio.getText());
		String uf = choiceBoxUF.getValue();
		config.setProperty(ORDERPROCESSOR_KEYS.EMIT_ENDER_SIGLA_UF.name(), StringUtils.isNotBlank(uf) ? uf : "");
		config.setProperty(ORDERPROCESSOR_KEYS.EMIT_ENDER_CEP.name(), txtCEP.getText());
		config.setProperty(ORDERPROCESSOR_KEYS.EMIT_ENDER_FONE.name(), txtFone.getText());
		String crt = choiceBoxCRT.getValue();
		config.setProperty(ORDERPROCESSOR_KEYS.EMIT_CRT.name(), StringUtils.isNotBlank(crt) ? CRT.from(crt).getValueString() : "");
		config.setProperty(ORDERPROCESSOR_KEYS.EMIT_IE.name(), txtInscEstadual.getText());
		config.setProperty(ORDERPROCESSOR_KEYS.EMIT_CNAE.name(), txtCNAE.getText());
		config.setProperty(ORDERPROCESSOR_KEYS.EMIT_IEST.name(), txtIEST.getText());
		config.setProperty(ORDERPROCESSOR_KEYS.EMIT_IM.name(), txtIM.getText());
		config.setProperty(ORDERPROCESSOR_KEYS.SERIE.name(), txtSerie.getText());
	}

	private void fazerReplaceTravessao(TextField txt) {
		txt.focusedProperty().addListener((observable, oldValue, newValue) -> {
			txt.setText(txt.getText().replace("—", "-"));
		});
	}

	private void fazerReplaceMeiaRisca(TextField txt) {
		txt.focusedProperty().addListener((observable, oldValue, newValue) -> {
			txt.setText(txt.getText().replace("–", "-"));
		});
	}

	/**
	 * Setting the text inside the listener fires it again with the cleaned value, which already
	 * matches, so the recursion ends after one extra pass. Example: pasting "01.310-100" into CEP
	 * becomes "01310100" (8 digits, within the limit of 8). Anything longer is cut to the first
	 * maxLength characters.
	 */
	private void criaListenerParaConstraintCaracteresNumericos(TextField txt, int maxLength) {
		txt.textProperty().addListener((observable, oldValue, newValue) -> {
			if(!newValue.matches("\\d*")) {
				txt.setText(newValue.replaceAll("[^\\d]", ""));
			}
			if(txt.getText().length() > maxLength) {
				txt.setText(txt.getText().substring(0, maxLength));
			}
		});
	}

	/**
	 * Same two-step filter as the numeric version, with the allowed set widened to ASCII letters
	 * and digits; for example, "123.456/ab" becomes "123456ab".
	 */
	private void criaListenerParaConstraintCaracteresAlfanumericos(TextField txt, int maxLength) {
		txt.textProperty().addListener((observable, oldValue, newValue) -> {
			if(!newValue.matches("[A-Za-z0-9]*")) {
				txt.setText(newValue.replaceAll("[^A-Za-z0-9]", ""));
			}
			if(txt.getText().length() > maxLength) {
				txt.setText(txt.getText().substring(0, maxLength));
			}
		});
	}

	/**
	 * Both bounds are inclusive: with 2..14, a length of 2 or 14 passes.
	 */
	private boolean validacaoComprimento(final String txt, int minLength, int maxLength) {
		return txt.length() >= minLength && txt.length() <= maxLength;
	}

	/**
	 * Lets Properties lookups for absent keys feed setText and StringUtils checks without null
	 * handling.
	 */
	private String emptyIfNull(String val) { return val == null ? "" : val; }

}
