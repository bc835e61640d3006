/*
 * Wraps an Impressora so that lists and combo boxes show it by name and treat wrappers with the
 * same name as equal, even when they hold different Impressora objects. getImpressoras wraps each
 * printer from Impressora.getImpressoras in the order given.
 */
package br.com.zenmeren.util;

import gov.sefaz.util.Impressora;

import java.util.ArrayList;
import java.util.List;

import javax.print.attribute.standard.MediaTray;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ImpressoraWrapper {

    public final Impressora value;

    public ImpressoraWrapper(Impressora impressora) {
        this.value = impressora;
    }

    public static List<ImpressoraWrapper> getImpressoras() {
        List<ImpressoraWrapper> impressoras = new ArrayList<>();
        for (Impressora impressora : Impressora.getImpressoras()) {
            impressoras.add(new ImpressoraWrapper(impressora));
        }
        return impressoras;
    }

    /**
     * Builds a fresh list on each call: "Padrão" first, then seven MediaTray names, eight entries
     * in all.
     */
    public static List<String> getBandejas() {
        List<String> bandejas = new ArrayList<>();
        bandejas.add("Padrão");
        bandejas.add(MediaTray.BOTTOM.toString());
        bandejas.add(MediaTray.MIDDLE.toString());
        bandejas.add(MediaTray.TOP.toString());
        bandejas.add(MediaTray.SIDE.toString());
        bandejas.add(MediaTray.ENVELOPE.toString());
        bandejas.add(MediaTray.LARGE_CAPACITY.toString());
        bandejas.add(MediaTray.MANUAL.toString());
        return bandejas;
    }

    @Override
    public String toString() {
        return value.getNome();
    }

    /**
     * equals and hashCode both use getNome alone, so the pair stays consistent for use in sets or
     * as map keys.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj instanceof ImpressoraWrapper) {
            ImpressoraWrapper other = (ImpressoraWrapper) obj;
            return new EqualsBuilder().append(value.getNome(), other.value.getNome()).isEquals();
        }

        return false;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(value.getNome()).build();
    }
}
