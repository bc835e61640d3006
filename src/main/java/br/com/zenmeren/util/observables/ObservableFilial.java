/*
 * Holds a branch's name, CNPJ, environment code, local-certificate flag and configuration text.
 * Only the configuration is a JavaFX property, so the UI can observe changes to it. Equality and
 * hashing use the CNPJ alone. Both toString and getCnpjWithMask format it with UCpfCnpj.
 */
package br.com.zenmeren.util.observables;

import br.com.zenmeren.util.UCpfCnpj;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class ObservableFilial {

	/**
	 * Any other code, including 0 from the no-arg constructor, is shown as "Configuração Global".
	 */
	private static final int PRODUCAO = 1;
	private static final int HOMOLOGACAO = 2;
	
	private String nome;
	private String cnpj;
	private int ambiente;
	private boolean certificadoLocal;
	/**
	 * The property object is final and never replaced, so listeners attached through getConfig
	 * keep receiving the values passed to setConfig.
	 */
	private final StringProperty conteudoConfig = new SimpleStringProperty();

	public ObservableFilial() { }
	
	public ObservableFilial(String nome, String cnpj, int ambiente, String conteudoConfig) {
		this.nome = nome;
		this.cnpj = cnpj;
		this.ambiente = ambiente;
		
		this.conteudoConfig.set(conteudoConfig);
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getCnpj() {
		return cnpj;
	}

	public String getCnpjWithMask() {
		return UCpfCnpj.getWithMask(this.cnpj);
	}
	
	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	/**
	 * Returns a display label, not the int that setAmbiente stores.
	 */
	public String getAmbiente() {
		return this.nomeTipoAmbiente(ambiente);
	}

	public void setAmbiente(int ambiente) {
		this.ambiente = ambiente;
	}
	
	public void setConfig(String value) {
		this.conteudoConfig.set(value);
	}
	
	public ObservableValue<String> getConfig() {
	    return conteudoConfig;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		// Two instances whose CNPJs are both null also compare equal.
		if (obj instanceof ObservableFilial) {
			final ObservableFilial other = (ObservableFilial) obj;
			return new EqualsBuilder()
					.append(this.getCnpj(), other.getCnpj())
					.isEquals();
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// Hashes the same single field that equals compares, which keeps both methods consistent
		// in sets and maps.
		return new HashCodeBuilder().append(this.getCnpj()).build();
	}

	@Override
	public String toString() {
		// A blank CNPJ gives "" and is never passed to the mask.
		if(StringUtils.isNotBlank(cnpj)) {
			return UCpfCnpj.getWithMask(cnpj);	
		}
		return "";
	}
	
	/**
	 * For example, 2 gives "Homologação" and 7 falls through to "Configuração Global".
	 */
	public String nomeTipoAmbiente(int tipoAmbiente) {
		if (tipoAmbiente == PRODUCAO) {
			return "Produção";
		} else if (tipoAmbiente == HOMOLOGACAO) {
			return "Homologação";
		} else {
			return "Configuração Global";
		}
	}

	public boolean isCertificadoLocal() {
		return certificadoLocal;
	}

	public void setCertificadoLocal(boolean certificadoLocal) {
		this.certificadoLocal = certificadoLocal;
	}


	
}
