package br.com.zenmeren.util;

import gov.sefaz.util.Impressora;

import java.util.ArrayList;
import java.util.List;

import javax.print.attribute.standard.MediaTray;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * Wraps Impressora so lists show the printer name and compare printers by that name.
 */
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
     * Fixed order: "Padrão" first, the only entry not taken from MediaTray, followed by the
     * MediaTray names.
     */
    public static List<String> getBandejas() {
        List<String> list = new ArrayList<>();
        list.add("Padrão");
        list.add(MediaTray.BOTTOM.toString());
        list.add(MediaTray.MIDDLE.toString());
        list.add(MediaTray.TOP.toString());
        list.add(MediaTray.SIDE.toString());
        list.add(MediaTray.ENVELOPE.toString());
        list.add(MediaTray.LARGE_CAPACITY.toString());
        list.add(MediaTray.MANUAL.toString());
        return list;
    }

    @Override
    public String toString() {
        return value.getNome();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality uses only the printer name, so two printers with the same name count as equal;
        // hashCode uses the same name to stay consistent.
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
