/*
 * Enumerates six answer constants that carry no data.
 */
package br.com.zenmeren.enums;

public enum RESPOSTA {
	NO, YES, OK, CANCEL, TENTAR_NOVAVAMENTE, CONFIGURAR_PROXY
}
