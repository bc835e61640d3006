/*
 * Builds the application's shared context once and then hands the same objects to every caller.
 * The constructor creates the tray icon, the connection verifier, the preferences holder and a
 * ConfigSync synchronizer. inicializarValores then copies the default preferences into the module
 * switches, loads the filiais through the synchronizer, registers the contingency listener, and
 * only after that computes the initial contingency state. Because the listener is already in place
 * for that first computation, a contingency that is on at startup changes the tray icon and
 * notification. The constructor does not run configuraVerificadorConexao; a caller invokes it to
 * push connection and proxy settings into the verifier.
 */
package br.com.zenmeren.util;

import br.com.zenmeren.config.dto.PerifericoDTO;
import br.com.zenmeren.controller.DFeClientTrayIcon;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;
import br.com.zenmeren.me.util.PreferencesUtil;
import br.com.zenmeren.nfe.MEConfig.ME_KEYS;
import br.com.zenmeren.util.observables.ObservableFilial;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map.Entry;
import java.util.Properties;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Implementação da interface MainContext, cria todos os elementos
 * base da aplicação realiza o setup inicial e passa a referência
 * para que todos os demais elementos sejam inseridos.
 * 
 */
public class MainContextImpl implements MainContext {

    private static final Logger LOG = Logger.getLogger(MainContextImpl.class);
    /**
     * Created once in the constructor and returned by the final getters, so every caller of those
     * getters gets the same instances.
     */
    private final Verificador verificadorConexao;
    private final PreferencesUtil prefUtil;
    private final Sincronizador sincronizador;

    /**
     * All switches start false and are filled by inicializarValores; bindings keep seeing later
     * changes because the getters return these same property objects.
     */
    private final BooleanProperty emissaoNFE = new SimpleBooleanProperty();
    private final BooleanProperty emissaoNFCE = new SimpleBooleanProperty();
    private final BooleanProperty emissaoSAT = new SimpleBooleanProperty();
    private final BooleanProperty emissaoCTE = new SimpleBooleanProperty();
    private final BooleanProperty emissaoNFSE = new SimpleBooleanProperty();
    private final BooleanProperty emissaoMDFE = new SimpleBooleanProperty();
    private final BooleanProperty armazenamentoAtivo = new SimpleBooleanProperty();
    private final BooleanProperty recebimentoAtivo = new SimpleBooleanProperty();
    private final BooleanProperty contingenciaAtivada = new SimpleBooleanProperty();
    private final BooleanProperty isAmbienteProducao = new SimpleBooleanProperty();

    /**
     * Filled once during construction from the synchronizer's saved configs; nothing here reloads
     * it.
     */
    private final ObservableList<ObservableFilial> filiais = FXCollections.observableArrayList();
    /**
     * Stays true during construction, because the flag constructor overwrites it only after this()
     * returns.
     */
    private boolean agendarVerificadorStatus = true;
    
    /**
     * The tray icon is created before inicializarValores, which can fire the contingency listener
     * that changes the icon and its notification.
     */
    public MainContextImpl() throws IOException {
        //Prepara o ícone da TrayIcon
        DFeClientTrayIcon.createTrayIcon();

        this.verificadorConexao = new VerificadorConexao();
        this.prefUtil = new PreferencesUtil();
        this.sincronizador = new ConfigSync();

        LOG.debug("Verificador, preferencias e sincronizador criados. Setando valores iniciais...");

        inicializarValores();
    }


    /**
     * Runs the full initialization first; the argument affects only what
     * isAgendarVerificadorStatus reports afterwards.
     */
    public MainContextImpl(boolean agendarVerificadorStatus) throws IOException {
        this();
        this.agendarVerificadorStatus = agendarVerificadorStatus;
    }

    /**
     * Inicializa alguns dos valores iniciais importantes para a aplicação
     * ser iniciada corretamente.
     */
    private void inicializarValores() throws IOException {

        LOG.debug("Carregando preferencias padrões...");

        // Every switch below is read from this one default-preferences snapshot.
        MTPConfig config = this.prefUtil.getConfigPreferenciasPadrao();

        LOG.debug("A pasta raíz da configuração é: " + MTPConfig.getPastaRaiz().getCanonicalPath());

        this.getEmissaoNFE().set(config.getBoolean(MTP_KEYS.MODULO_ATIVO_EMISSAO_NFE));
        this.getEmissaoNFCE().set(config.getBoolean(MTP_KEYS.MODULO_ATIVO_EMISSAO_NFCE));
        // SAT is read from an ME_KEYS integration flag, unlike the other models, which use
        // MTP_KEYS module flags.
        this.getEmissaoSAT().set(config.getBoolean(ME_KEYS.HABILITAR_INTEGRACAO_SAT)); 
        this.getEmissaoCTE().set(config.getBoolean(MTP_KEYS.MODULO_ATIVO_EMISSAO_CTE));
        this.getEmissaoMDFE().set(config.getBoolean(MTP_KEYS.MODULO_ATIVO_EMISSAO_MDFE));
        this.getEmissaoNFSE().set(config.getBoolean(MTP_KEYS.MODULO_ATIVO_EMISSAO_NFSE));
        this.getArmazenamentoAtivo().set(config.getBoolean(MTP_KEYS.IMPORTACAO_FAZER_IMPORTACAO));
        this.getRecebimentoAtivo().set(config.getBoolean(MTP_KEYS.MODULO_ATIVO_RECEBIMENTO));
        // An IOException while loading the filiais propagates out of the constructor.
        obtemListaFiliais();

        //Configura alguns eventos para a verificação da contingência
        configurarEventosContingencia();

        //Determina se há alguma contingência ativada de inicio
        setContingenciaAtivada(config);
    }

    /**
     * Configura alguns eventos de acordo com a alteração da contingência, como a mudança
     * de ícone da TrayIcon e o envio de notificação.
     */
    private void configurarEventosContingencia() {

        // A JavaFX change listener runs only when the value actually changes, so setting false
        // over the initial false stays silent, while true at startup updates the tray.
        this.isContingenciaAtivada().addListener((observable, oldValue, newValue) -> {
            DFeClientTrayIcon.alterarIconeContingencia(newValue);
            DFeClientTrayIcon.alterarNotificacaoContingenciaAtivada(newValue);
        });
    }

    /**
     * Verifica se algum dos modelos NF-e, NFC-e, CT-e ou MDF-e está com o
     * tipo de emissão em contingência e então atualiza a propriedade
     * isContingenciaAtivada desta classe o que aciona os demais listeners.
     */
    @Override
    public void setContingenciaAtivada(MTPConfig config) {

        // NFSE and SAT_CFE do not count: for example, NFE normal with CTE in contingency gives
        // true, but no state of the two excluded models can make it true.
        boolean isAoMenosUmaContingenciaAtivada = config.getTipoEmissao(MODELO_ME.NFE).isContingencia()
                || config.getTipoEmissao(MODELO_ME.NFCE).isContingencia()
                || config.getTipoEmissao(MODELO_ME.CTE).isContingencia()
                || config.getTipoEmissao(MODELO_ME.MDFE).isContingencia();

        // Callers that change emission types pass the new config here; the tray updates only if
        // the combined result flips.
        this.isContingenciaAtivada().set(isAoMenosUmaContingenciaAtivada);
    }

    /**
     * Obter lista de filiais salvas
     *
     * @throws IOException
     */
    private void obtemListaFiliais() throws IOException {
        // obtem lista de filiais salvas
        PerifericoDTO dto = this.sincronizador.montarDTO(this.getPrefUtil());
        // Each config entry's value is parsed as properties text holding the filial's NOME and
        // AMBIENTE; only entries whose key is all digits become filiais.
        for (Entry<String, String> entry : dto.getConfigs().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            Properties properties = new Properties();
            properties.load(new StringReader(value));
            String nome = properties.getProperty("NOME");
            String tipoAmbiente = properties.getProperty(MTP_KEYS.AMBIENTE.name());
            // A missing or blank AMBIENTE defaults to 0, while non-numeric text makes
            // Integer.parseInt throw NumberFormatException, aborting construction.
            if (StringUtils.isBlank(tipoAmbiente)) {
                tipoAmbiente = "0";
            }

            // isDigits rejects the empty string and any sign or letter, so a key such as "12" is
            // kept and "-1" or "default" is skipped.
            if (NumberUtils.isDigits(key)) {
                this.getFiliais().add(new ObservableFilial(nome, key, Integer.parseInt(tipoAmbiente), value));
            }
        }
    }

    @Override
    public final Verificador getVerificadorConexao() {
        return verificadorConexao;
    }

    @Override
    public final PreferencesUtil getPrefUtil() {
        return prefUtil;
    }

    @Override
    public final Sincronizador getSincronizador() {
        return sincronizador;
    }

    @Override
    public final BooleanProperty getEmissaoNFE() {
        return emissaoNFE;
    }

    @Override
    public final BooleanProperty getEmissaoNFCE() {
        return emissaoNFCE;
    }

    @Override
    public BooleanProperty getEmissaoMDFE() {
        return emissaoMDFE;
    }
    
    @Override
    public BooleanProperty getEmissaoSAT() {
        return emissaoSAT;
    }

    @Override
    public final BooleanProperty getEmissaoCTE() {
        return this.emissaoCTE;
    }

    @Override
    public final BooleanProperty getEmissaoNFSE() {
        return this.emissaoNFSE;
    }
    
    @Override
    public final BooleanProperty getArmazenamentoAtivo() {
        return this.armazenamentoAtivo;
    }

    @Override
    public final BooleanProperty getRecebimentoAtivo() {
        return this.recebimentoAtivo;
    }

    @Override
    public final BooleanProperty isContingenciaAtivada() {
        return this.contingenciaAtivada;
    }

    @Override
    public final BooleanProperty getIsAmbienteProducao() {
        return this.isAmbienteProducao;
    }

    @Override
    public final ObservableList<ObservableFilial> getFiliais() {
        return this.filiais;
    }

    @Override
    public void configuraVerificadorConexao() {
        // Reads the preferences afresh on each call, so settings saved since construction take
        // effect.
        MTPConfig config = getPrefUtil().getConfigPreferenciasPadrao();
        String url = config.getString(MTP_KEYS.URL_FILA_CENTRAL);
        String usuario = config.getString(MTP_KEYS.HTTP_USUARIO);
        String senha = config.getString(MTP_KEYS.HTTP_SENHA);

        getVerificadorConexao().setMainInfo(url, usuario, senha);

        boolean usarProxy = config.getBoolean(MTP_KEYS.USAR_PROXY);
        // With USAR_PROXY off, the verifier's proxy is cleared.
        if (usarProxy) {
            String proxy = config.getString(MTP_KEYS.PROXY_HOST);
            // The port is read only when the proxy is enabled; when it is disabled the stored port
            // is ignored and 0 is passed.
            int proxyPort = config.getInt(MTP_KEYS.PROXY_PORT);
            String proxyUser = config.getString(MTP_KEYS.PROXY_USERNAME);
            String proxyPwd = config.getString(MTP_KEYS.PROXY_PASSWORD);

            getVerificadorConexao().setProxyInfo(proxy, proxyPort, proxyUser, proxyPwd);
        } else {
            getVerificadorConexao().setProxyInfo(null, 0, null, null);
        }
    }

    @Override
    public boolean isAgendarVerificadorStatus() {
        return this.agendarVerificadorStatus;
    }

}
