package br.com.zenmeren.config.dto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Configuração de uma instalação (periférico) trocada com o servidor central; o Gson preenche os
 * campos pelos nomes. configs mapeia a chave de cada preferencias-&lt;chave&gt;.properties ao texto
 * do arquivo.
 */
public class PerifericoDTO {

	private String login;
	private String nome;
	private String idUnico;
	private boolean ativo;
	private Date dataConfig;
	private Map<String, String> configs = new HashMap<>();

	public void setLogin(String login) {
		this.login = login;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getIdUnico() {
		return idUnico;
	}

	public void setIdUnico(String idUnico) {
		this.idUnico = idUnico;
	}

	public boolean isAtivo() {
		return ativo;
	}

	public Date getDataConfig() {
		return dataConfig;
	}

	public Map<String, String> getConfigs() {
		return configs;
	}

}
