package br.com.zenmeren.util;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.PreferencesUtil;
import br.com.zenmeren.util.observables.ObservableFilial;

import javafx.beans.property.BooleanProperty;
import javafx.collections.ObservableList;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Interface que contem as informações chaves da aplicação principal
 * e que serão distribuídas aos Controllers para que tenham acesso
 * ao que foi carregado neste ponto.
 * 
 */
public interface MainContext {

    /**
     * O obj que contem as preferencias salvas da aplicacao
     */
    PreferencesUtil getPrefUtil();

    /**
     * O obj que contem as configurações para verificação e status da fila
     */
    Verificador getVerificadorConexao();

    /**
     * O obj responsável por executar as operações de sincronização
     */
    Sincronizador getSincronizador();

    /**
     * Obter o estado da propriedade que determina se é possível emitir NF-e
     *
     * @return Um WritableValue do valor de emissão de NF-e, contendo true se
     * estiver habilitada, ou falso se estiver desabilitada.
     */
    BooleanProperty getEmissaoNFE();

    /**
     * Obter o estado da propriedade que determina se é possível emitir NFC-e
     *
     * @return Um WritableValue do valor de emissão de NFC-e, contendo true se
     * estiver habilitada, ou falso se estiver desabilitada.
     */
    BooleanProperty getEmissaoNFCE();

    /**
     * Obter o estado da propriedade que determina se é possível emitir MDF-e
     *
     * @return Um WritableValue do valor de emissão de MDF-e, contendo true se
     * estiver habilitada, ou falso se estiver desabilitada.
     */
    BooleanProperty getEmissaoMDFE();
    
    /**
     * Obter o estado da propriedade que determina se é possível enviar
     * CF-e-SAT
     *
     * @return Um WritableValue do valor de emissão de CF-e-SAT, contendo true
     * se estiver habilitada, ou falso se estiver desabilitada.
     */
    BooleanProperty getEmissaoSAT();

    /**
     * Obter o estado da propriedade que determina se é possível importar
     * arquivos
     *
     * @return Um WritableValue do valor de armazenamento, contendo true, se
     * estiver habilitado, ou false.
     */
    BooleanProperty getArmazenamentoAtivo();

    /**
     * Obter o estado da propriedade que determina se é possível receber
     * arquivos
     *
     * @return Um WritableValue do valor de recebimento, contendo true, se
     * estiver habilitado, ou false.
     */
    BooleanProperty getRecebimentoAtivo();
    
    /**
     * Obter o estado da propriedade que determina se é possível emitir CT-e
     *
     * @return Um WritableValue do valor de emissão de CT-e, contendo true se
     * estiver habilitada, ou falso se estiver desabilitada.
     */
    BooleanProperty getEmissaoCTE();
    
    
    /**
     * Obter o estado da propriedade que determina se é possível emitir NFS-e
     *
     * @return Um WritableValue do valor de emissão de NFS-e, contendo true se
     * estiver habilitada, ou falso se estiver desabilitada.
     */
    BooleanProperty getEmissaoNFSE();
    
    /**
     * Obter o estado da propriedade que determina se há alguma contingência
     * ativada
     *
     * @return Um WritableValue contendo true se houver contingência ativada,
     * ou falso caso contrário.
     */
    BooleanProperty isContingenciaAtivada();

    /**
     * Obter o estado da propriedade que determina se o ambiente é de produção
     *
     * @return Um WritableValue contendo true se o ambiente for de produção,
     * ou falso caso contrário.
     */
    BooleanProperty getIsAmbienteProducao();
    
    /**
     * Implementations derive the value of isContingenciaAtivada from the given config; listeners
     * on that property run only when the value changes.
     */
    void setContingenciaAtivada(MTPConfig config);
    
    /**
     * The same live list is returned on every call, so additions are seen by everyone holding it.
     */
    ObservableList<ObservableFilial> getFiliais();

    /**
     * Realiza as configurações iniciais do verificador de conexões, incluindo
     * proxy, se estiver habilitado, e informações de conexão com a central.
     */
    void configuraVerificadorConexao();

    /**
     * The implementation defaults this to true unless set through its constructor.
     */
    boolean isAgendarVerificadorStatus();
    
    /**
     * Localiza a propriedade que determina estado da emissão do modelo desejado.
     * Até o momento, são NFE, NFCE, MDFE, SAT_CFE, CTE e NFSE.
     *
     * @return a propriedade mantida para o modelo desejado
     */
    default BooleanProperty getEmissaoFromModelo(MODELO_ME modelo) {
        // null is rejected with IllegalArgumentException instead of returning null.
        if (modelo != null) {
            // Each case returns the stored property itself, so a caller bound to it follows later
            // changes.
            switch (modelo) {
                case NFE:
                    return getEmissaoNFE();
                case NFCE:
                    return getEmissaoNFCE();
                case NFSE:
                    return getEmissaoNFSE();
                case SAT_CFE:
                    return getEmissaoSAT();
                case CTE:
                    return getEmissaoCTE();
                case MDFE:
                    return getEmissaoMDFE();
                // Any MODELO_ME value without a case here throws NotImplementedException; a new
                // model needs both a case and a property.
                default:
                    throw new NotImplementedException("Modelo nao implementado: " + modelo.getCodigoModelo());
            }
        } else {
            throw new IllegalArgumentException("Modelo obrigatorio, veio null");
        }
    }

}
