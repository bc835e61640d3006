/*
 * Edits the network settings tab, which holds the server URL, HTTP credentials, proxy host and
 * port, proxy credentials and NTLM flags. The constructor takes the shared MTPConfig from
 * MainContext. initialize, run by FXMLLoader after the @FXML fields are injected, copies the
 * stored values into the controls and then registers listeners that keep the URL field in step
 * with the choice box and the SSL box, and that toggle the proxy panes. validar checks the input,
 * salvar writes it back into the same config object, and the test button checks a connection using
 * the values on screen without saving them.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.enums.UrlServidor;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;
import br.com.zenmeren.util.DialogServerConnectionConsumer;
import br.com.zenmeren.util.FieldsUtil;
import br.com.zenmeren.util.MainContext;
import br.com.zenmeren.util.MaskFieldUtil;
import br.com.zenmeren.util.Mensagem;
import br.com.zenmeren.util.VerificadorConexao;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;

import org.apache.commons.lang3.StringUtils;

public class AccordionRedeController implements TabConfig  {
	
	@FXML protected CheckBox cbUtilizarProxy, cbAutenticacaoProxy, cbUsarSSL;
	@FXML protected TextField tfUrlServidor, tfUsuario, tfUrlServidorProxy, tfPortaProxy, tfUsuarioProxy;
	@FXML protected PasswordField tfSenha, tfSenhaProxy;
	@FXML protected ChoiceBox<UrlServidor> choiceBoxUrlServidor;
	@FXML protected VBox vBoxProxy, vBoxUtilizarProxy, vBoxProxyAutenticacao;
	@FXML protected Button btnTestarConexao;
	@FXML protected CheckBox cbProxyNtlm, cbForcarHeader;
	@FXML protected VBox vBoxConfigsProxy, vBoxConfigNtlm, vBoxProxyNtlm;
	
	/**
	 * Inclusive bounds for the proxy port range check in validarProxy.
	 */
	private static final int NUMERO_MINIMO_PORTA = 1, NUMERO_MAXIMO_PORTA = 65535;
	/**
	 * The port field is limited to five characters, the length of 65535, so values such as 99999
	 * still get through and must be rejected by the range check.
	 */
	private static final  int TAMANHO_MAXIMO_PORTA = 5;
	
	private ObservableList<UrlServidor> urlServidores = FXCollections.observableList(UrlServidor.getAll());
	
	/**
	 * Shared preferences object: salvar writes into it directly and hasChanges compares the
	 * controls against it.
	 */
	private MTPConfig config;
	
	private MainContext mainContext;
	
	public AccordionRedeController(final MainContext mainContext) {
		this.mainContext = mainContext;
		this.config = this.mainContext.getPrefUtil().getConfigPreferenciasPadrao();
	}

	@FXML
	public void initialize(){
		
		// Restricts the port field before any text is set, so the stored port goes into a field
		// that is already masked.
		MaskFieldUtil.numericField(tfPortaProxy);
		MaskFieldUtil.maxField(tfPortaProxy,TAMANHO_MAXIMO_PORTA);

		// Fields are filled before listeners are registered, so setting the choice box during
		// filling does not fire the choice box listener, which would clear a stored custom URL.
		this.inicializarCampos();
		this.configurarEventos();
    }

	private void configurarEventos() {
		configurarEventoChoiceBoxUrlServidores(choiceBoxUrlServidor, cbUsarSSL, tfUrlServidor);
        configurarEventoCheckBoxUsarSSL(cbUsarSSL, choiceBoxUrlServidor, tfUrlServidor);
        configurarEventoCheckBoxUtilizarProxy();
        configurarEventoCheckBoxAutenticacaoProxy();
        configurarEventoCheckBoxProxyNtlm();
        configurarEventoButtonTestarConexao();
	}

	private void inicializarCampos() {
		choiceBoxUrlServidor.setItems(urlServidores);
        
        // Puts the stored URL and SSL flag into the choice box, URL field and SSL box together.
        preencherCamposRelacionadosUrlServidor(choiceBoxUrlServidor, tfUrlServidor, cbUsarSSL, config.getString(MTP_KEYS.URL_FILA_CENTRAL), config.getBoolean(MTP_KEYS.USAR_SSL));
        
        // Preenche campos relacionados à configuração com autenticação
		tfUsuario.setText(config.getString(MTP_KEYS.HTTP_USUARIO));
		tfSenha.setText(config.getString(MTP_KEYS.HTTP_SENHA));
        
        // Preenche campos relacionados à configuração do Proxy
        cbUtilizarProxy.setSelected(config.getBoolean(MTP_KEYS.USAR_PROXY));
        tfUrlServidorProxy.setText(config.getString(MTP_KEYS.PROXY_HOST));
        tfPortaProxy.setText(String.valueOf(config.getInt(MTP_KEYS.PROXY_PORT)));
        // Listeners are not registered yet, so the pane for the initial checkbox state is applied
        // by hand here and after the next two groups.
        exibirConfiguracaoProxy();
        
        // Preenche campos relacionados à configuração do Proxy com Autenticação
        cbAutenticacaoProxy.setSelected(config.getBoolean(MTP_KEYS.PROXY_REQUER_AUTENTICACAO));
        tfUsuarioProxy.setText(config.getString(MTP_KEYS.PROXY_USERNAME));
        tfSenhaProxy.setText(config.getString(MTP_KEYS.PROXY_PASSWORD));
        exibirConfiguracaoProxyAutenticacao();
        
        // Preenche campos relacionados à configuração do proxy pelo Processo NTLM
        cbProxyNtlm.setSelected(config.getBoolean(MTP_KEYS.PROXY_NTLM));
        cbForcarHeader.setSelected(config.getBoolean(MTP_KEYS.PROXY_FORCAR_HEADER));
        exibirConfiguracaoProxyNtlm();
	}

	/**
	 * On each selection change, a hom/prod entry fills the URL field with its full URL for the
	 * current SSL state, locks the field and shows the SSL box. Any other entry clears the field
	 * for manual input and hides the SSL box.
	 */
	static void configurarEventoChoiceBoxUrlServidores(ChoiceBox<UrlServidor> choiceBoxUrlServidor, CheckBox cbUsarSSL, TextField tfUrlServidor) {
		choiceBoxUrlServidor.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (choiceBoxUrlServidor.getValue().isHomOuProd()) {
				tfUrlServidor.setText(choiceBoxUrlServidor.getValue().getUrlCompleta(cbUsarSSL.isSelected()));
				tfUrlServidor.setDisable(true);
				cbUsarSSL.setVisible(true);
			} else {
				tfUrlServidor.clear();
				tfUrlServidor.setDisable(false);
				cbUsarSSL.setVisible(false);
			}
		});
	}
	
	/**
	 * Rebuilds the URL from the selected entry when SSL is toggled. The box is only visible for
	 * hom/prod entries, which are the ones getUrlCompleta serves.
	 */
	static void configurarEventoCheckBoxUsarSSL(CheckBox cbUsarSSL, ChoiceBox<UrlServidor> choiceBoxUrlServidor, TextField tfUrlServidor) {
        cbUsarSSL.selectedProperty().addListener((observable, oldValue, newValue) -> {
            tfUrlServidor.setText(choiceBoxUrlServidor.getValue().getUrlCompleta(cbUsarSSL.isSelected()));
        });
	}
	
	/**
	 * Passes the proxy pane to FieldsUtil.adicionarOuRemoverPane with the checkbox state on each
	 * toggle, the same call exibirConfiguracaoProxy makes at startup.
	 */
	private void configurarEventoCheckBoxUtilizarProxy() {
		cbUtilizarProxy.selectedProperty().addListener((observable, oldValue, newValue) -> {
            FieldsUtil.adicionarOuRemoverPane(vBoxProxy, vBoxUtilizarProxy, cbUtilizarProxy.isSelected());
        });
	}
	
	private void configurarEventoCheckBoxAutenticacaoProxy() {
		cbAutenticacaoProxy.selectedProperty().addListener((observable, oldValue, newValue) -> {
            FieldsUtil.adicionarOuRemoverPane(vBoxConfigsProxy, vBoxProxyAutenticacao, cbAutenticacaoProxy.isSelected());
        });
	}
	
	private void configurarEventoCheckBoxProxyNtlm() {
        cbProxyNtlm.selectedProperty().addListener((observable, oldValue, newValue) -> {
            FieldsUtil.adicionarOuRemoverPane(vBoxConfigNtlm, vBoxProxyNtlm, cbProxyNtlm.isSelected());
        });
	}
	
	/**
	 * Maps the stored URL to an entry with UrlServidor.fromUrl and keeps the stored text in the
	 * field even for hom/prod entries. SSL is selected only when the entry is hom/prod and the
	 * stored flag is true, so a custom URL stored with SSL true shows a hidden, unselected box.
	 */
	static void preencherCamposRelacionadosUrlServidor(ChoiceBox<UrlServidor> choiceBoxUrl, TextField tfUrl, CheckBox checkBoxUsarSsl, String url, boolean usarSsl) {
		UrlServidor urlEnum = UrlServidor.fromUrl(url);
		boolean isHomOuProd = urlEnum.isHomOuProd();
        tfUrl.setDisable(isHomOuProd);
        tfUrl.setText(url);
        choiceBoxUrl.setValue(urlEnum);
        checkBoxUsarSsl.setVisible(isHomOuProd);
        checkBoxUsarSsl.setSelected(isHomOuProd && usarSsl);
	}
	
	private void exibirConfiguracaoProxy() {
        FieldsUtil.adicionarOuRemoverPane(vBoxProxy, vBoxUtilizarProxy, cbUtilizarProxy.isSelected());
	}
	
	private void exibirConfiguracaoProxyAutenticacao() {
		FieldsUtil.adicionarOuRemoverPane(vBoxConfigsProxy, vBoxProxyAutenticacao, cbAutenticacaoProxy.isSelected());
	}
	
	private void exibirConfiguracaoProxyNtlm() {
		FieldsUtil.adicionarOuRemoverPane(vBoxConfigNtlm, vBoxProxyNtlm, cbProxyNtlm.isSelected());
	}
	
	/**
	 * Each clear handler empties one field and consumes the event so it does not propagate
	 * further.
	 */
	@FXML
	public void handleLimparUsuario(ActionEvent event) {
		tfUsuario.setText("");
		event.consume();
	}
	
	@FXML
	public void handleLimparSenha(ActionEvent event) {
		tfSenha.setText("");
		event.consume();
	}
	
	@FXML
	public void handleLimparServidorProxy(ActionEvent event) {
		tfUrlServidorProxy.setText("");
		event.consume();
	}
    
    @FXML
    public void handleLimparPortaProxy(ActionEvent event) {
    	tfPortaProxy.setText("");
    	event.consume();
    }
    
    @FXML
    public void handleLimparUsuarioProxy(ActionEvent event) {
    	tfUsuarioProxy.setText("");
    	event.consume();
    }
    
    @FXML
    public void handleLimparSenhaProxy(ActionEvent event) {
    	tfSenhaProxy.setText("");
    	event.consume();
    }
	
    /**
     * True as soon as any control differs from the stored value. The port is compared as text, so
     * a stored "8080" against a field holding "8080" counts as unchanged. The URL is compared with
     * the field text, which holds the derived URL for hom/prod entries.
     */
    private boolean hasChanges() {
    	return !this.config.getString(MTP_KEYS.URL_FILA_CENTRAL).equals(tfUrlServidor.getText())
    			|| ((this.config.getBoolean(MTP_KEYS.USAR_SSL) != cbUsarSSL.isSelected()))
    			|| ((!this.config.getString(MTP_KEYS.HTTP_USUARIO).equals(tfUsuario.getText())))
    			|| ((!this.config.getString(MTP_KEYS.HTTP_SENHA).equals(tfSenha.getText())))
    			|| (this.config.getBoolean(MTP_KEYS.USAR_PROXY) != cbUtilizarProxy.isSelected())
    			|| (!this.config.getString(MTP_KEYS.PROXY_HOST).equals(tfUrlServidorProxy.getText()))
    			|| (!this.config.getString(MTP_KEYS.PROXY_PORT).equals(tfPortaProxy.getText()))
    			|| (this.config.getBoolean(MTP_KEYS.PROXY_REQUER_AUTENTICACAO) != cbAutenticacaoProxy.isSelected())
    			|| (!this.config.getString(MTP_KEYS.PROXY_USERNAME).equals(tfUsuarioProxy.getText()))
    			|| (!this.config.getString(MTP_KEYS.PROXY_PASSWORD).equals(tfSenhaProxy.getText()))
    			|| (this.config.getBoolean(MTP_KEYS.PROXY_NTLM) != cbProxyNtlm.isSelected())
    			|| (this.config.getBoolean(MTP_KEYS.PROXY_FORCAR_HEADER) != cbForcarHeader.isSelected());
    }
	
	@Override
	public void salvar() {
    	// Must run before the writes below, because they overwrite the values it compares against.
    	boolean teveMudancas = hasChanges();
    	
		// Recomputes the URL from the choice box and SSL state, then writes it back to the field
		// so the screen matches what is stored.
		String urlServidor = getUrlServidor(tfUrlServidor, choiceBoxUrlServidor, cbUsarSSL);
		tfUrlServidor.setText(urlServidor);
		this.config.setProperty(MTP_KEYS.URL_FILA_CENTRAL, urlServidor);
		if (choiceBoxUrlServidor.getValue().isHomOuProd()) {
			this.config.setProperty(MTP_KEYS.USAR_SSL, cbUsarSSL.isSelected());
		} else {
			// A custom URL stores no SSL flag, since SSL is only offered for hom/prod entries.
			this.config.setProperty(MTP_KEYS.USAR_SSL, null);
		}
		
		this.config.setProperty(MTP_KEYS.HTTP_USUARIO,tfUsuario.getText());
		this.config.setProperty(MTP_KEYS.HTTP_SENHA, tfSenha.getText());
		
		// The proxy flags are stored as text "true"/"false", while USAR_SSL is stored as a
		// Boolean.
		this.config.setProperty(MTP_KEYS.USAR_PROXY, String.valueOf(cbUtilizarProxy.isSelected()));
		this.config.setProperty(MTP_KEYS.PROXY_HOST, tfUrlServidorProxy.getText());
		this.config.setProperty(MTP_KEYS.PROXY_PORT, tfPortaProxy.getText());
		
		this.config.setProperty(MTP_KEYS.PROXY_REQUER_AUTENTICACAO, String.valueOf(cbAutenticacaoProxy.isSelected()));
		this.config.setProperty(MTP_KEYS.PROXY_USERNAME, tfUsuarioProxy.getText());
		this.config.setProperty(MTP_KEYS.PROXY_PASSWORD, tfSenhaProxy.getText());
		
		this.config.setProperty(MTP_KEYS.PROXY_NTLM, String.valueOf(cbProxyNtlm.isSelected()));
		this.config.setProperty(MTP_KEYS.PROXY_FORCAR_HEADER, String.valueOf(cbForcarHeader.isSelected()));
		
		// Only when something changed does the context rebuild its connection checker and run it
		// with no consumer.
		if (teveMudancas) {
        	mainContext.configuraVerificadorConexao();
        	mainContext.getVerificadorConexao().verificar(null);
        }
	}
	
	/**
	 * For hom/prod entries the URL comes from the entry, built for the SSL state. For other
	 * entries it is the field text when not blank. A blank field shows a validation message and
	 * yields null, which callers treat as failure.
	 */
	static String getUrlServidor(TextField tfUrl, ChoiceBox<UrlServidor> choiceBoxUrl, CheckBox cbUsarSSL) {
		if (choiceBoxUrl.getValue().isHomOuProd()) {
			return choiceBoxUrl.getValue().getUrlCompleta(cbUsarSSL.isSelected());
		} else {
			if (StringUtils.isNotBlank(tfUrl.getText())) {
				return tfUrl.getText();
			} else {
				Mensagem.validacao(MaskFieldUtil.textEmptyField("URL do Servidor"), "Ops! Campo obrigatório não preenchido!");
				return null;
			}
		}
	}
	
	@Override
	public boolean validar() {
		if (getUrlServidor(tfUrlServidor, choiceBoxUrlServidor, cbUsarSSL) == null) {
			return false;
		}
		
		if (StringUtils.isBlank(tfUsuario.getText())) {
			Mensagem.validacao(MaskFieldUtil.textEmptyField("Usuário"), "Ops! Campo obrigatório não preenchido!");
			return false;
    	}
		
		if (StringUtils.isBlank(tfSenha.getText())) {
			Mensagem.validacao(MaskFieldUtil.textEmptyField("Senha"), "Ops! Campo obrigatório não preenchido!");
			return false;
    	}
		
		return validarProxy();
	}
	
	/**
	 * Runs every check instead of stopping at the first, so each missing proxy field gets its own
	 * message. Nothing is checked when the proxy is off.
	 */
	private boolean validarProxy() {
		boolean result = true;
		
		if (cbUtilizarProxy.isSelected()) {
	    	if (StringUtils.isBlank(tfUrlServidorProxy.getText())) {
				Mensagem.validacao(MaskFieldUtil.textEmptyField("Servidor do Proxy"), "Ops! Campo obrigatório não preenchido!");
				result = false;
	    	}
	    	
	    	if (StringUtils.isBlank(tfPortaProxy.getText())) {
				Mensagem.validacao(MaskFieldUtil.textEmptyField("Porta do Proxy"), "Ops! Campo obrigatório não preenchido!");
				result = false;
	    	} else if (Integer.parseInt(tfPortaProxy.getText()) < NUMERO_MINIMO_PORTA || Integer.parseInt(tfPortaProxy.getText()) > NUMERO_MAXIMO_PORTA){
				Mensagem.validacao("O Intervalo da porta do proxy deve ser de 1a 65535", "Porta Inválida!");
				result = false;
	    	}
	    	
	    	// Proxy credentials are required only when proxy authentication is checked.
	    	if (cbAutenticacaoProxy.isSelected()) {
	    		if (StringUtils.isBlank(tfUsuarioProxy.getText())) {
					Mensagem.validacao(MaskFieldUtil.textEmptyField("Usuário do Proxy"), "Ops! Campo obrigatório não preenchido!");
					result = false;
		    	}
		    	
		    	if (StringUtils.isBlank(tfSenhaProxy.getText())) {
					Mensagem.validacao(MaskFieldUtil.textEmptyField("Senha do Proxy"), "Ops! Campo obrigatório não preenchido!");
					result = false;
		    	}
	    	}
		}
		
		return result;
	}
	
	private void configurarEventoButtonTestarConexao() {
		// The handler is set in code rather than through FXML, and runs testConnection on each
		// click.
		btnTestarConexao.setOnAction(event -> {
			testConnection();
		});
	}
	
	/**
	 * Tests the values currently on screen, unsaved. Proxy host, port and credentials are passed
	 * only when the proxy box is checked, and the NTLM flags are not passed. The outcome goes to a
	 * DialogServerConnectionConsumer.
	 */
	private void testConnection() {
		String url = getUrlServidor(tfUrlServidor, choiceBoxUrlServidor, cbUsarSSL);
		// A blank custom URL has had its message; there is nothing to test.
		if (url == null) {
			return;
		}
		// Shows the derived URL in the field, as salvar does.
		tfUrlServidor.setText(url);
		VerificadorConexao vc;
		if (cbUtilizarProxy.isSelected()) {
			vc = new VerificadorConexao(url, tfUsuario.getText(), tfSenha.getText(), tfUrlServidorProxy.getText(), getProxyPort(), tfUsuarioProxy.getText(), tfSenhaProxy.getText());
		} else {
			vc = new VerificadorConexao(url, tfUsuario.getText(), tfSenha.getText());
		}
		vc.verificar(new DialogServerConnectionConsumer());
	}
	
	/**
	 * Yields 0 when the text is not all digits; commons-lang3 isNumeric is false for an empty
	 * string. For example "" gives 0 and "3128" gives 3128.
	 */
	private int getProxyPort() {
		int porta = 0;
		String portaStr = tfPortaProxy.getText();
		if (StringUtils.isNumeric(portaStr)) {
			porta = Integer.parseInt(portaStr);
		}
		
		return porta;
	}
}
