package br.com.zenmeren.util;

import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;

/**
 * Formatação de datas.
 */
public final class Data {

	private static final DateTimeFormatter FORMATO_COM_TIMEZONE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");

	private Data() {
	}

	/**
	 * Data e hora atuais com o deslocamento do fuso local, por exemplo "2024-05-10T14:30:00-03:00".
	 */
	public static String formatarDataAtualWithTimezone() {
		return OffsetDateTime.now().format(FORMATO_COM_TIMEZONE);
	}

	public static String formatar(Date data, String padrao) {
		return new SimpleDateFormat(padrao).format(data);
	}

}
