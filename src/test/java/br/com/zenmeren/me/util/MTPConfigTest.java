/*
 * Before each test, points the data folder at a temporary directory, and clears it after. The
 * tests work on the default MTPConfig instance, and lerArquivoPadrao reads the file with plain
 * Properties to check what was actually written. Reads follow changes made to the file behind the
 * instance. Missing keys fall back to the MTP_KEYS default or the default given, and unknown keys
 * read as null.
 */
package br.com.zenmeren.me.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.TesteFx;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MTPConfig on a data folder of its own: write-through to preferencias-padrao.properties,
 * defaults, removal, boolean text and lists.
 */
class MTPConfigTest {

	@TempDir
	Path pasta;

	@BeforeEach
	void apontarPastaDeDados() {
		TesteFx.apontarPastaDados(pasta);
	}

	@AfterEach
	void restaurarPastaDeDados() {
		MTPConfig.setPastaRaiz(null);
	}

	@Test
	void setPropertyGravaNoArquivoELidoPorNovaInstancia(@TempDir Path outraPasta) throws IOException {
		MTPConfig config = new PreferencesUtil().getConfigPreferenciasPadrao();
		config.setProperty(MTP_KEYS.HTTP_USUARIO, "usuario1");
		config.setProperty("CHAVE_LIVRE", 42);

		Properties arquivo = lerArquivoPadrao();
		assertEquals("usuario1", arquivo.getProperty("HTTP_USUARIO"));
		assertEquals("42", arquivo.getProperty("CHAVE_LIVRE"));

		// An empty folder gives an empty user, so the read after switching back can only come from
		// the file in pasta; the assertNotSame shows a new instance is built.
		MTPConfig.setPastaRaiz(outraPasta.toFile());
		assertEquals("", MTPConfig.getInstancePadrao().getString(MTP_KEYS.HTTP_USUARIO));
		MTPConfig.setPastaRaiz(pasta.toFile());
		MTPConfig nova = MTPConfig.getInstancePadrao();
		assertNotSame(config, nova);
		assertEquals("usuario1", nova.getString(MTP_KEYS.HTTP_USUARIO));
		// The number written as 42 reads back as 42 because it was stored as its text.
		assertEquals(42, nova.getInt("CHAVE_LIVRE", 0));
	}

	@Test
	void leituraSegueOArquivoNoDisco() throws IOException {
		MTPConfig config = MTPConfig.getInstancePadrao();
		config.setProperty(MTP_KEYS.ID_CLIENTE, "antes");

		// The file is overwritten behind the instance. The setProperty that follows must not write
		// the old ID_CLIENTE back over it.
		FileUtils.write(new File(pasta.toFile(), "preferencias-padrao.properties"),
				"ID_CLIENTE=importado\nHTTP_USUARIO=outro\n", StandardCharsets.UTF_8);
		config.setProperty(MTP_KEYS.INSTANCIA_IDENTIFICACAO_UNICA, "id-1");

		// Both keys show the disk values, so reads reflect the current file rather than what the
		// instance held before.
		assertEquals("importado", config.getString(MTP_KEYS.ID_CLIENTE));
		assertEquals("outro", config.getString(MTP_KEYS.HTTP_USUARIO));
		assertEquals("id-1", config.getIdentificacaoUnica());
	}

	@Test
	void chaveAusenteLeOValorDefault() {
		MTPConfig config = MTPConfig.getInstancePadrao();

		assertEquals("", config.getString(MTP_KEYS.URL_FILA_CENTRAL));
		assertEquals("2", config.getString(MTP_KEYS.AMBIENTE));
		assertEquals(2, config.getInt(MTP_KEYS.AMBIENTE));
		assertEquals(Long.parseLong(MTP_KEYS.INTEGRADOR_HTTP_V2_TEMPO_ESPERA_MS.getValorDefault()),
				config.getLong(MTP_KEYS.INTEGRADOR_HTTP_V2_TEMPO_ESPERA_MS));
		assertFalse(config.getBoolean(MTP_KEYS.USAR_PROXY));
		assertTrue(config.getList(MTP_KEYS.IMPRESSAO_MULTIPLA_LISTA_OBSCONT).isEmpty());
		// A key outside MTP_KEYS with no default reads as null, unlike URL_FILA_CENTRAL, whose
		// default reads as empty text.
		assertNull(config.getString("CHAVE_INEXISTENTE"));
		assertEquals("3", config.getString("CHAVE_INEXISTENTE", "3"));
		assertEquals(1, config.getInt("CHAVE_INEXISTENTE", 1));
	}

	@Test
	void valorNuloRemoveAChave() throws IOException {
		MTPConfig config = MTPConfig.getInstancePadrao();
		config.setProperty(MTP_KEYS.FILA_HTTP_DELAY_IF_EMPTY, 1000);
		assertEquals("1000", lerArquivoPadrao().getProperty("FILA_HTTP_DELAY_IF_EMPTY"));

		// Null removes the entry from the file, and the getter then falls back to the key's
		// default.
		config.setProperty(MTP_KEYS.FILA_HTTP_DELAY_IF_EMPTY, null);

		assertFalse(lerArquivoPadrao().containsKey("FILA_HTTP_DELAY_IF_EMPTY"));
		assertEquals(MTP_KEYS.FILA_HTTP_DELAY_IF_EMPTY.getValorDefault(), config.getString(MTP_KEYS.FILA_HTTP_DELAY_IF_EMPTY));
	}

	@Test
	void booleanoGravadoComoTextoOuValor() {
		MTPConfig config = MTPConfig.getInstancePadrao();
		config.setProperty(MTP_KEYS.USAR_PROXY, String.valueOf(true));
		config.setProperty(MTP_KEYS.USAR_SSL, Boolean.TRUE);
		config.setProperty(MTP_KEYS.PROXY_NTLM, "false");

		assertTrue(config.getBoolean(MTP_KEYS.USAR_PROXY));
		assertTrue(config.getBoolean(MTP_KEYS.USAR_SSL));
		assertFalse(config.getBoolean(MTP_KEYS.PROXY_NTLM));
	}

	@Test
	void listaSeparaPorVirgulaNaoEscapada() {
		MTPConfig config = MTPConfig.getInstancePadrao();
		// The value in the file is a,b\,c,d, so the list has three items: a, then b,c with the
		// backslash dropped, then d.
		config.setProperty(MTP_KEYS.IMPRESSAO_MULTIPLA_LISTA_CNPJ_SERIE, "a,b\\,c,d");
		config.setProperty(MTP_KEYS.IMPRESSORA_NORMAL_CAMINHO_LOGO_CLIENTE_PERSONALIZADO, "1\\,2");

		assertEquals(Arrays.asList("a", "b,c", "d"), config.getList(MTP_KEYS.IMPRESSAO_MULTIPLA_LISTA_CNPJ_SERIE));
		// getString also drops the escaping backslash, so the stored 1\,2 reads as 1,2.
		assertEquals("1,2", config.getString(MTP_KEYS.IMPRESSORA_NORMAL_CAMINHO_LOGO_CLIENTE_PERSONALIZADO));
	}

	private Properties lerArquivoPadrao() throws IOException {
		Properties propriedades = new Properties();
		try (InputStream in = new FileInputStream(new File(pasta.toFile(), "preferencias-padrao.properties"))) {
			propriedades.load(in);
		}
		return propriedades;
	}
}
