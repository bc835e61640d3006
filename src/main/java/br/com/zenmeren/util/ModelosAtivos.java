/*
 * Functional interface whose single method supplies the models a group of fields belongs to. The
 * default methods test those models against the emission flags held in MainContext, using
 * FieldsUtil.isModeloAtivo.
 */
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
    default boolean anyModeloMatch(MainContext mainContext) {
        return FieldsUtil.isModeloAtivo(mainContext, getModelosDisponiveis());
    }

    /**
     * True when at least one listed model is active and NFSe is not the only emission enabled.
     */
    default boolean anyLessModeloMatchNfse(MainContext mainContext) {
        return FieldsUtil.isModeloAtivo(mainContext, getModelosDisponiveis()) && !somenteNfseAtivo(mainContext);
    }

    /**
     * True only when the NFSE flag is set and the NFE, NFCE, CTE, MDFE and SAT flags are all
     * false.
     */
    default boolean somenteNfseAtivo(MainContext mainContext) {
        return !mainContext.getEmissaoNFE().getValue() && !mainContext.getEmissaoNFCE().getValue()
                && !mainContext.getEmissaoCTE().getValue() && !mainContext.getEmissaoMDFE().getValue()
                && !mainContext.getEmissaoSAT().getValue() && mainContext.getEmissaoNFSE().getValue();
    }

}
