package br.com.zenmeren.me.util;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.util.UF;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

/**
 * Token CSC de uma filial (QR Code da NFC-e). O texto de toString é
 * "UF;idToken;dataEmMilissegundos;AMBIENTE;token", e uma lista gravada com Arrays.deepToString
 * ("[a, b]") volta com parseList. O token fica por último e não pode conter ", ".
 */
public class TokenModel {

	private static final String SEPARADOR = ";";
	private static final String SEPARADOR_LISTA = ", ";

	private final UF uf;
	private final int cIdToken;
	private final String token;
	private final Date dataCadastro;
	private final TIPO_AMBIENTE ambiente;

	public TokenModel(UF uf, int cIdToken, String token, Date dataCadastro, TIPO_AMBIENTE ambiente) {
		this.uf = uf;
		this.cIdToken = cIdToken;
		this.token = token;
		this.dataCadastro = dataCadastro;
		this.ambiente = ambiente;
	}

	public UF getUf() {
		return uf;
	}

	public String getCIdToken() {
		return String.valueOf(cIdToken);
	}

	public String getToken() {
		return token;
	}

	public Date getDataCadastro() {
		return dataCadastro;
	}

	public TIPO_AMBIENTE getAmbiente() {
		return ambiente;
	}

	/**
	 * Lê o texto de Arrays.deepToString de uma lista de tokens; "[]" dá uma lista vazia.
	 */
	public static List<TokenModel> parseList(String texto) {
		List<TokenModel> tokens = new ArrayList<>();
		String conteudo = texto.trim().replaceAll("^\\[|\\]$", "");
		if (!conteudo.isEmpty()) {
			for (String item : conteudo.split(SEPARADOR_LISTA)) {
				String[] campos = item.split(SEPARADOR, 5);
				tokens.add(new TokenModel(UF.valueOf(campos[0]), Integer.parseInt(campos[1]), campos[4],
						new Date(Long.parseLong(campos[2])), TIPO_AMBIENTE.valueOf(campos[3])));
			}
		}
		return tokens;
	}

	@Override
	public String toString() {
		return String.join(SEPARADOR, uf.name(), getCIdToken(), String.valueOf(dataCadastro.getTime()), ambiente.name(), token);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof TokenModel)) {
			return false;
		}
		TokenModel outro = (TokenModel) obj;
		return uf == outro.uf && cIdToken == outro.cIdToken && Objects.equals(token, outro.token)
				&& Objects.equals(dataCadastro, outro.dataCadastro) && ambiente == outro.ambiente;
	}

	@Override
	public int hashCode() {
		return Objects.hash(uf, cIdToken, token, dataCadastro, ambiente);
	}

}
