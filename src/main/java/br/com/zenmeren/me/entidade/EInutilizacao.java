/*
 * Mutable holder for one request to void a range of document numbers, filled field by field
 * through setters. Fields stay null or zero until set. Two getters format values for the layouts:
 * getCnpjEmitString gives the unmasked CNPJ digits and getAnoString gives a two-digit year.
 */
package br.com.zenmeren.me.entidade;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

/**
 * Dados de um pedido de inutilizacao de numeracao (NF-e, NFC-e ou CT-e).
 */
public class EInutilizacao {

	private UCpfCnpj cnpjEmit;
	/**
	 * A full or two-digit year; only its last two digits reach getAnoString.
	 */
	private int ano;
	private MODELO_ME modelo;
	private UF uf;
	private TIPO_AMBIENTE tpAmb;
	private String versao;
	private String justificativa;
	private Integer serie;
	/**
	 * First and last numbers of the range to void, kept exactly as given; nothing here orders them
	 * or requires both to be set.
	 */
	private Integer nIni;
	private Integer nFim;

	public UCpfCnpj getCnpjEmit() {
		return cnpjEmit;
	}

	public void setCnpjEmit(UCpfCnpj cnpjEmit) {
		this.cnpjEmit = cnpjEmit;
	}

	/**
	 * Digitos do CNPJ, como vao no XML.
	 */
	public String getCnpjEmitString() {
		// Throws NullPointerException if setCnpjEmit was never called.
		return cnpjEmit.getNoMask();
	}

	public void setAno(int ano) {
		this.ano = ano;
	}

	/**
	 * O ano com dois digitos, como pedem os leiautes (2024 da "24").
	 */
	public String getAnoString() {
		// ano % 100 drops the century and %02d pads to two digits, so 2005 gives "05".
		return String.format("%02d", ano % 100);
	}

	public MODELO_ME getModelo() {
		return modelo;
	}

	public void setModelo(MODELO_ME modelo) {
		this.modelo = modelo;
	}

	public UF getUf() {
		return uf;
	}

	public void setUf(UF uf) {
		this.uf = uf;
	}

	public TIPO_AMBIENTE getTpAmb() {
		return tpAmb;
	}

	public void setTpAmb(TIPO_AMBIENTE tpAmb) {
		this.tpAmb = tpAmb;
	}

	public void setVersao(String versao) {
		this.versao = versao;
	}

	public String getJustificativa() {
		return justificativa;
	}

	public void setJustificativa(String justificativa) {
		this.justificativa = justificativa;
	}

	public Integer getSerie() {
		return serie;
	}

	public void setSerie(Integer serie) {
		this.serie = serie;
	}

	public Integer getNIni() {
		return nIni;
	}

	public void setNIni(Integer nIni) {
		this.nIni = nIni;
	}

	public Integer getNFim() {
		return nFim;
	}

	public void setNFim(Integer nFim) {
		this.nFim = nFim;
	}
}
