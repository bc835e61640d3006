package br.com.zenmeren.util;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;

@FunctionalInterface
public interface ModelosAtivos {


    /**
     * Retorna os modelos na qual os campos são disponiveis
     */
    MODELO_ME[] getModelosDisponiveis();

    /**
     * Verifica algum dos modelos estão habilitados
     */
    default boolean anyModeloMatch(MainContext config) {
        return FieldsUtil.isModeloAtivo(config, getModelosDisponiveis());
    }

    /**
     * True when some listed model is active, unless NFSe is the only emission enabled.
     */
    default boolean anyLessModeloMatchNfse(MainContext config) {
        return FieldsUtil.isModeloAtivo(config, getModelosDisponiveis()) && !somenteNfseAtivo(config);
    }

    /**
     * True only when NFSe is on and NFE, NFCE, CTE, MDFE and SAT are all off.
     */
    default boolean somenteNfseAtivo(MainContext config) {
        return !config.getEmissaoNFE().getValue() && !config.getEmissaoNFCE().getValue()
                && !config.getEmissaoCTE().getValue() && !config.getEmissaoMDFE().getValue()
                && !config.getEmissaoSAT().getValue() && config.getEmissaoNFSE().getValue();
    }

}
