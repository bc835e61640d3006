/*
 * Printing rule tied to a contingency observation text. It stores a normalized key derived from
 * that text, used as its toString and in equals and hashCode. Both constructors pass null filial
 * and serie to RegraWrapper, which is why toString is overridden: the inherited one would
 * dereference filial.
 */
package br.com.zenmeren.util;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class RegraObsContWrapper extends RegraWrapper {
    private String obsCont;
    private String obsContKey;

    public RegraObsContWrapper(ImpressoraWrapper impressora, String nomeImpressora,
                               String bandeja, String tipo, Integer copias, String papel, String obsCont) {
        super(null, null, impressora, nomeImpressora, bandeja, tipo, copias, papel);
        this.setObsCont(obsCont);
    }

    public RegraObsContWrapper(String tipo, String nomeImpressora, String tipoComunicacao, String endereco, Integer copias, String obsCont) {
        super(null, null, tipo, nomeImpressora, tipoComunicacao, endereco, copias);
        this.setObsCont(obsCont);
    }

    public String getObsCont() {
        return obsCont;
    }

    /**
     * Recomputes the key on every set so the two fields stay in step. A null obsCont throws
     * NullPointerException from getObsContKey.
     */
    public void setObsCont(String obsCont) {
        this.obsCont = obsCont;

        this.obsContKey = getObsContKey(obsCont);
    }

    /**
     * Removes spaces, underscores, hyphens and dots, then upper-cases and prefixes the result. For
     * example, "via-loja 1" becomes "OBSCONT_VIALOJA1".
     */
    public static String getObsContKey(String obsCont) {
        return "OBSCONT_" + obsCont.replaceAll("[ _\\-.]", "").toUpperCase();
    }

    /**
     * Retorna a chave da propriedade de observação de contingência.
     */
    @Override
    public String toString() {
        return obsContKey;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        RegraObsContWrapper that = (RegraObsContWrapper) o;

        // Requires the superclass's equality plus matching normalized keys, not the raw obsCont
        // text.
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(this.obsContKey, that.obsContKey)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Built from the same parts as equals, super then the key, so equal objects hash equally.
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(this.obsContKey)
                .toHashCode();
    }
}
