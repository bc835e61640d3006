/*
 * Maps each selectable HTTP integrator implementation to a display label and to the name of a
 * TipoIntegracaoHttp constant. fromValue converts that stored name back and defaults to PADRAO.
 */
package br.com.zenmeren.enums;

import br.com.zenmeren.http.integrador.enums.TipoIntegracaoHttp;

import java.util.Arrays;

public enum ImplementacaoIntegradorHttpType {
    PADRAO("Padrão", TipoIntegracaoHttp.PADRAO.name()),
    /**
     * The stored value is "SOVOS", not this constant's own name.
     */
    SOVOS_V3("SOVOS V3", TipoIntegracaoHttp.SOVOS.name());

    private final String label;
    private final String tipoIntegracaoHttp;

    ImplementacaoIntegradorHttpType(String label, String tipoIntegracaoHttp) {
        this.label = label;
        this.tipoIntegracaoHttp = tipoIntegracaoHttp;
    }

    /**
     * Matches the stored type name. For example, "SOVOS" gives SOVOS_V3, while "SOVOS_V3", null or
     * anything unknown give PADRAO.
     */
    public static ImplementacaoIntegradorHttpType fromValue(String value) {
        return Arrays.stream(ImplementacaoIntegradorHttpType.values())
                .filter(item -> item.getTipoIntegracaoHttp().equals(value))
                .findFirst()
                .orElse(PADRAO);
    }

    public String getLabel() {
        return label;
    }

    public String getTipoIntegracaoHttp() {
        return tipoIntegracaoHttp;
    }

    @Override
    public String toString() {
        return label;
    }
}
