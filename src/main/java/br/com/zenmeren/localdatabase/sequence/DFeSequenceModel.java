/*
 * Immutable value for one row of the local dfe_sequence table, read and written by
 * DatabaseDFeSequenceCacheProvider. Identity covers only the four primary-key columns, so two
 * records with different next numbers or dates are equal and hash alike. This matches how the
 * table replaces or updates rows by that key.
 */
package br.com.zenmeren.localdatabase.sequence;

import java.util.Date;
import java.util.Objects;

/**
 * Registro do DFe Sequence: proximo numero de um CNPJ, modelo, serie e ambiente. Dois registros sao
 * iguais quando CNPJ, modelo, serie e ambiente coincidem.
 */
public class DFeSequenceModel {

	/**
	 * The next document number for this key; it and dataModificacao are the only non-key fields.
	 */
	private final int proximoNumero;
	private final int serie;
	private final Integer modelo;
	private final String cnpj;
	private final int tipoAmbiente;
	private final Date dataModificacao;

	public DFeSequenceModel(int proximoNumero, int serie, Integer modelo, String cnpj, int tipoAmbiente, Date dataModificacao) {
		this.proximoNumero = proximoNumero;
		this.serie = serie;
		this.modelo = modelo;
		this.cnpj = cnpj;
		this.tipoAmbiente = tipoAmbiente;
		this.dataModificacao = dataModificacao;
	}

	public int getProximoNumero() {
		return proximoNumero;
	}

	public int getSerie() {
		return serie;
	}

	public Integer getModelo() {
		return modelo;
	}

	public String getCnpj() {
		return cnpj;
	}

	public int getTipoAmbiente() {
		return tipoAmbiente;
	}

	public Date getDataModificacao() {
		return dataModificacao;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (!(obj instanceof DFeSequenceModel)) {
			return false;
		}
		DFeSequenceModel outro = (DFeSequenceModel) obj;
		return serie == outro.serie && tipoAmbiente == outro.tipoAmbiente && Objects.equals(modelo, outro.modelo)
				&& Objects.equals(cnpj, outro.cnpj);
	}

	@Override
	public int hashCode() {
		// Hashes the same four fields that equals compares, so records that are equal share a hash
		// in a HashSet or HashMap.
		return Objects.hash(cnpj, modelo, serie, tipoAmbiente);
	}
}
