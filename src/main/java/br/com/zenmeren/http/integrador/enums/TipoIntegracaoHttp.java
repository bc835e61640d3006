package br.com.zenmeren.http.integrador.enums;

/**
 * Implementações do integrador HTTP; o nome da constante é o valor gravado em INTEGRADOR_HTTP_TIPO.
 */
public enum TipoIntegracaoHttp {
	PADRAO,
	SOVOS
}
