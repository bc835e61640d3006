package br.com.zenmeren.dfeholder.enums;

/**
 * Operação com um documento fiscal, usada para escolher as versões de leiaute aplicáveis.
 */
public enum OPERACAO {
	ENVIO,
	INUTILIZACAO
}
