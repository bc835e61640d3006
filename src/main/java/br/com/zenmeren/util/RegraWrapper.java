/*
 * Mutable holder for a printing rule: branch, series, document type, printer name and either tray,
 * paper and copies or communication type and address. The two constructors fill those two shapes,
 * and fields not passed stay null. The static helpers build property names such as
 * IMPRESSORA_<TIPO>_<PROP>_<suffixes>, joined with underscores. Equality and hashing use
 * reflection over the fields, excluding impressora.
 */
package br.com.zenmeren.util;

import br.com.zenmeren.util.observables.ObservableFilial;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.assertj.core.util.Arrays;

public class RegraWrapper {
    public static final int TAMANHO_MAXIMO_SERIE = 3;
    public static final int TAMANHO_MAXIMO_COPIAS = 1;

    public static final String UNDERLINE = "_";
    public static final String IMPRESSAO_NORMAL = "NORMAL";
    public static final String IMPRESSAO_CONTINGENCIA = "CONTINGENCIA";

    /**
     * Fragments placed after the IMPRESSORA_<TIPO> part by concatWithProImpAndSuffix.
     */
    private static final String PROP_IMPRESSORA = "IMPRESSORA";
    private static final String PROP_COPIAS = "COPIAS";
    private static final String PROP_BANDEJA = "BANDEJA";
    private static final String PROP_PAPEL = "PAPEL";
    private static final String PROP_MARCA = "MARCA";
    private static final String PROP_TIPO_COMUNICACAO = "TIPO_COMUNICACAO";
    private static final String PROP_ENDERECO_PERSONALIZADO = "ENDERECO_PERSONALIZADO";
    private static final String PROP_LOGO_PERSONALIZADO = "CAMINHO_LOGO_CLIENTE_PERSONALIZADO";

    private ObservableFilial filial;
    private Integer serie;
    private String tipo;
    private String nomeImpressora;
    private ImpressoraWrapper impressora;
    private String tipoComunicacao;
    private String endereco;
    private String bandeja;
    private Integer copias;
    private String papel;

    public RegraWrapper(ObservableFilial filial, Integer serie, ImpressoraWrapper impressora,
                        String nomeImpressora, String bandeja, String tipo, Integer copias, String papel) {
        this.filial = filial;
        this.serie = serie;
        this.impressora = impressora;
        this.nomeImpressora = nomeImpressora;
        this.bandeja = bandeja;
        this.tipo = tipo;
        this.copias = copias;
        this.papel = papel;
    }

    /**
     * This shape leaves impressora, bandeja and papel null.
     */
    public RegraWrapper(ObservableFilial filial, Integer serie, String tipo, String nomeImpressora,
                        String tipoComunicacao, String endereco, Integer copias) {
        this.filial = filial;
        this.serie = serie;
        this.tipo = tipo;
        this.nomeImpressora = nomeImpressora;
        this.tipoComunicacao = tipoComunicacao;
        this.endereco = endereco;
        this.copias = copias;
    }

    public ObservableFilial getFilial() {
        return filial;
    }

    public void setFilial(ObservableFilial filial) {
        this.filial = filial;
    }

    public Integer getSerie() {
        return serie;
    }

    public void setSerie(Integer serie) {
        this.serie = serie;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getNomeImpressora() {
        return nomeImpressora;
    }

    public void setNomeImpressora(String nomeImpressora) {
        this.nomeImpressora = nomeImpressora;
    }

    public ImpressoraWrapper getImpressora() {
        return impressora;
    }

    public void setImpressora(ImpressoraWrapper impressora) {
        this.impressora = impressora;
    }

    public String getTipoComunicacao() {
        return tipoComunicacao;
    }

    public void setTipoComunicacao(String tipoComunicacao) {
        this.tipoComunicacao = tipoComunicacao;
    }

    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }

    public String getBandeja() {
        return bandeja;
    }

    public void setBandeja(String bandeja) {
        this.bandeja = bandeja;
    }

    public Integer getCopias() {
        return copias;
    }

    public void setCopias(Integer copias) {
        this.copias = copias;
    }

    public String getPapel() {
        return papel;
    }

    public void setPapel(String papel) {
        this.papel = papel;
    }

    @Override
    public boolean equals(Object obj) {
        // Reflection compares the fields other than impressora, so two rules referencing different
        // ImpressoraWrapper objects but with equal names and settings are equal. hashCode excludes
        // the same field to stay consistent.
        return EqualsBuilder.reflectionEquals(this, obj, "impressora");
    }

    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this, "impressora");
    }

    @Override
    public String toString() {
        // Formats "<cnpj>_<serie>", for example serie 2 gives "..._2". A null serie prints "null",
        // and a null filial throws NullPointerException.
        return String.format("%s_%d", filial.getCnpj(), serie);
    }

    public static String getPropriedadeImpressora(String tipo, String... suffix) {
        // Replaces "ê" with "e" before upper-casing. For example, ("nfce", "NORMAL") gives
        // "IMPRESSORA_NFCE_NORMAL". A null tipo throws on replace.
        return PROP_IMPRESSORA + UNDERLINE + StringUtils.upperCase(tipo.replace("ê", "e")) + concatWithSuffix(suffix);
    }

    public static String getPropriedadeImpressoraCopias(String tipo, String... suffix) {
        return concatWithProImpAndSuffix(PROP_COPIAS, tipo, suffix);
    }

    public static String getPropriedadeImpressoraBandeja(String tipo, String... suffix) {
        return concatWithProImpAndSuffix(PROP_BANDEJA, tipo, suffix);
    }

    public static String getPropriedadeImpressoraPapel(String tipo, String... suffix) {
        return concatWithProImpAndSuffix(PROP_PAPEL, tipo, suffix);
    }

    public static String getPropriedadeImpressoraMarca(String tipo, String... suffix) {
        return concatWithProImpAndSuffix(PROP_MARCA, tipo, suffix);
    }

    public static String getPropriedadeImpressoraTipoComunicacao(String tipo, String... suffix) {
        return concatWithProImpAndSuffix(PROP_TIPO_COMUNICACAO, tipo, suffix);
    }

    public static String getPropriedadeImpressoraEndereco(String tipo, String... suffix) {
        return concatWithProImpAndSuffix(PROP_ENDERECO_PERSONALIZADO, tipo, suffix);
    }

    public static String getPropriedadeImpressoraLogo(String tipo, String... suffix) {
        return concatWithProImpAndSuffix(PROP_LOGO_PERSONALIZADO, tipo, suffix);
    }

    /**
     * The base is built without the suffixes, so the property name sits between type and suffixes:
     * getPropriedadeImpressoraCopias("nfce", "CONTINGENCIA") gives
     * "IMPRESSORA_NFCE_COPIAS_CONTINGENCIA".
     */
    private static String concatWithProImpAndSuffix(String prop, String tipo, String[] suffix) {
        return getPropriedadeImpressora(tipo) + UNDERLINE + prop + concatWithSuffix(suffix);
    }

    /**
     * A null or empty array gives "", so no trailing underscore is added. removeEnd drops one
     * trailing underscore, which appears when the last suffix is empty: ("A", "") becomes "_A_"
     * and then "_A".
     */
    private static String concatWithSuffix(String[] suffix) {
        String endSuffix = "";
        if (!Arrays.isNullOrEmpty(suffix)) {
            endSuffix = UNDERLINE + String.join(UNDERLINE, suffix);
        }

        return StringUtils.removeEnd(endSuffix, UNDERLINE);
    }
}
