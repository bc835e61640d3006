package br.com.zenmeren.me.util;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.enums.TIPO_EMISSAO;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.log4j.Logger;

/**
 * Settings of the installation, kept in preferencias-padrao.properties inside the root folder.
 * Every read follows the file on disk and every setProperty writes it through at once; a key
 * missing from the file reads as its default.
 */
public class MTPConfig {

	private static final Logger LOG = Logger.getLogger(MTPConfig.class);

	private static final String ARQUIVO_PREFERENCIAS_PADRAO = "preferencias-padrao.properties";
	private static final String VALOR_FALSO = "false";

	/** Shared by every instance, so reads and writes of the same file never interleave. */
	private static final Object LOCK = new Object();

	private static File pastaRaiz;
	private static MTPConfig instanciaPadrao;

	private final File arquivo;

	/** A configuration key: its name in the file and the value read when the file lacks it. */
	public interface Chave {

		String name();

		String getValorDefault();
	}

	public enum MTP_KEYS implements Chave {
		AMBIENTE("2"),
		ARQUITETURA_AMBIENTE_X64(VALOR_FALSO),
		ATIVAR_CONTINGENCIA_AUTOMATICAMENTE(VALOR_FALSO),
		ATIVAR_INTEGRACAO_VIA_ARQUIVO(VALOR_FALSO),
		CERTIFICADO_CAMINHO_DLL,
		CERTIFICADO_CAMINHO_OU_SLOT,
		CERTIFICADO_SENHA_OU_PIN,
		CERTIFICADO_TIPO,
		CONFIGURACAO_MICROS_UM_PDV(VALOR_FALSO),
		CONFIGURACAO_MICROS_VARIOS_PDVS(VALOR_FALSO),
		DIVISAO_PASTAS_POR_CNPJ_XML_OFF_NFCE(VALOR_FALSO),
		DIVISAO_PASTAS_RECEBIMENTO("padrao"),
		FILA_HTTP_DELAY_IF_EMPTY,
		FILA_HTTP_DELAY_IF_EMPTY_IDLE,
		FILA_HTTP_IDLE_TRIGGER_SEG,
		FUNCAO_ENVIAR_VENDA_COM_CONTEUDO_STRING(VALOR_FALSO),
		GERAR_DADFE_REDUZIDA(VALOR_FALSO),
		HTTP_SENHA,
		HTTP_USUARIO,
		ID_CLIENTE,
		IMPORTACAO_ENVIAR_DAME_EMAIL(VALOR_FALSO),
		IMPORTACAO_ENVIAR_EMAIL(VALOR_FALSO),
		IMPORTACAO_EXCLUIR_ARQUIVOS_PROCESSADOS(VALOR_FALSO),
		IMPORTACAO_FAZER_IMPORTACAO(VALOR_FALSO),
		IMPORTACAO_PASTA_ENTRADA,
		IMPRESSAO_DANFCE_CANCELADA(VALOR_FALSO),
		IMPRESSAO_MULTIPLAS_ATIVO_OBSCONT(VALOR_FALSO),
		IMPRESSAO_MULTIPLAS_POR_CNPJ_SERIE(VALOR_FALSO),
		IMPRESSAO_MULTIPLA_LISTA_CNPJ_SERIE,
		IMPRESSAO_MULTIPLA_LISTA_OBSCONT,
		IMPRESSORA_CONTINGENCIA_CAMINHO_LOGO_CLIENTE_PERSONALIZADO,
		IMPRESSORA_NORMAL_CAMINHO_LOGO_CLIENTE_PERSONALIZADO,
		IMPRIMIR_LOGO_FROM_IMPRESSORA(VALOR_FALSO),
		INSTANCIA_ARQUIVA_XML_OFF_NFCE(VALOR_FALSO),
		INSTANCIA_FAZ_IMPRESSAO(VALOR_FALSO),
		INSTANCIA_FAZ_RECEBIMENTO(VALOR_FALSO),
		INSTANCIA_GRAVA_DADFE_RECEBIMENTO(VALOR_FALSO),
		INSTANCIA_GRAVA_PDF_AUTORIZADOS(VALOR_FALSO),
		INSTANCIA_IDENTIFICACAO_UNICA,
		INTEGRACAO_CODIFICACAO("UTF-8"),
		INTEGRADOR_ATIVO(VALOR_FALSO),
		INTEGRADOR_HTTP_ATIVO(VALOR_FALSO),
		INTEGRADOR_HTTP_TIPO("PADRAO"),
		INTEGRADOR_HTTP_V2_AUTH_HEADER("Authorization"),
		INTEGRADOR_HTTP_V2_AUTH_HEADER_VALUE,
		INTEGRADOR_HTTP_V2_INTERVALO_ENTRE_TENTATIVAS_MS("1000"),
		INTEGRADOR_HTTP_V2_MAXIMO_TENTATIVAS_ENVIO("13"),
		INTEGRADOR_HTTP_V2_MAXIMO_TENTATIVAS_RESPOSTA("13"),
		INTEGRADOR_HTTP_V2_TEMPO_ESPERA_MS("2000"),
		INTEGRADOR_PORTA("8080"),
		INTEGRADOR_SOCKET_ATIVO(VALOR_FALSO),
		INTEGRADOR_SOCKET_PORTA("9090"),
		INTEGRADOR_SOCKET_TIMEOUT("30"),
		INTEGRADOR_THREADS_PASTA("4"),
		INTEGRADOR_THREADS_REST("4"),
		INTEGRADOR_TIMEOUT("30"),
		INTEGRADOR_UTILIZA_HTTPS(VALOR_FALSO),
		MINUTOS_NOTIFICAR_CONTINGENCIA_ATIVADA("30"),
		MODULO_ATIVO_EMISSAO_CTE(VALOR_FALSO),
		MODULO_ATIVO_EMISSAO_MDFE(VALOR_FALSO),
		MODULO_ATIVO_EMISSAO_NFCE(VALOR_FALSO),
		MODULO_ATIVO_EMISSAO_NFE(VALOR_FALSO),
		MODULO_ATIVO_EMISSAO_NFSE(VALOR_FALSO),
		MODULO_ATIVO_RECEBIMENTO(VALOR_FALSO),
		PASTA_ARQUIVACAO_XML_OFF_NFCE,
		PASTA_BASE_GRAVA_DADFE_RECEBIMENTO,
		PASTA_BASE_RECEBIMENTO,
		PASTA_DAME,
		PASTA_ENTRADA,
		PASTA_ENTRADA_INTERVALO_MS("1000"),
		PASTA_ENTRADA_LER_RECURSIVAMENTE(VALOR_FALSO),
		PASTA_SAIDA,
		PROXY_FORCAR_HEADER(VALOR_FALSO),
		PROXY_HOST,
		PROXY_NTLM(VALOR_FALSO),
		PROXY_PASSWORD,
		PROXY_PORT("0"),
		PROXY_REQUER_AUTENTICACAO(VALOR_FALSO),
		PROXY_USERNAME,
		REPROCESSAR_FALHA_ASSINATURA(VALOR_FALSO),
		TOKENS_QRCODE,
		URL_FILA_CENTRAL,
		USAR_PROXY(VALOR_FALSO),
		USAR_SPOOLER_IMPRESSORA("true"),
		USAR_SSL(VALOR_FALSO);

		private final String valorDefault;

		MTP_KEYS() {
			this("");
		}

		MTP_KEYS(String valorDefault) {
			this.valorDefault = valorDefault;
		}

		@Override
		public String getValorDefault() {
			return valorDefault;
		}
	}

	private MTPConfig(File arquivo) {
		this.arquivo = arquivo;
	}

	/** The folder given by setPastaRaiz or, before any, the data folder of PreferencesUtil. */
	public static File getPastaRaiz() {
		synchronized (LOCK) {
			return pastaRaiz != null ? pastaRaiz : PreferencesUtil.getDataDir();
		}
	}

	public static void setPastaRaiz(File pasta) {
		synchronized (LOCK) {
			pastaRaiz = pasta;
		}
	}

	/** The default preferences of the current root folder (a new instance when the folder changed). */
	public static MTPConfig getInstancePadrao() {
		synchronized (LOCK) {
			File arquivoPadrao = new File(getPastaRaiz(), ARQUIVO_PREFERENCIAS_PADRAO);
			if (instanciaPadrao == null || !instanciaPadrao.arquivo.equals(arquivoPadrao)) {
				instanciaPadrao = new MTPConfig(arquivoPadrao);
			}
			return instanciaPadrao;
		}
	}

	public static String criarIdentificacaoUnica() {
		return UUID.randomUUID().toString();
	}

	/** Keeps a non-blank current identification and makes a fresh one otherwise. */
	public static String criarIdentificacaoUnica(String identificacaoAtual) {
		return StringUtils.isNotBlank(identificacaoAtual) ? identificacaoAtual : criarIdentificacaoUnica();
	}

	/** Deletes the company's preferencias-<cnpj>.properties from the root folder. */
	public static void deleteConfig(String cnpj) throws IOException {
		Files.deleteIfExists(new File(getPastaRaiz(), "preferencias-" + cnpj + ".properties").toPath());
	}

	/** Deletes the company's custom print templates (folder dames/<cnpj> in the root folder). */
	public static void removerDamesCustom(String cnpj) throws IOException {
		FileUtils.deleteDirectory(new File(getPastaRaiz(), "dames" + File.separator + cnpj));
	}

	public String getIdentificacaoUnica() {
		return getString(MTP_KEYS.INSTANCIA_IDENTIFICACAO_UNICA);
	}

	public TIPO_EMISSAO getTipoEmissao(MODELO_ME modelo) {
		MOTOR_KEYS chave;
		switch (modelo) {
			case NFE:
				chave = MOTOR_KEYS.TIPO_EMISSAO_ATIVO;
				break;
			case NFCE:
				chave = MOTOR_KEYS.TIPO_EMISSAO_ATIVO_NFCE;
				break;
			case CTE:
				chave = MOTOR_KEYS.TIPO_EMISSAO_ATIVO_CTE;
				break;
			case MDFE:
				chave = MOTOR_KEYS.TIPO_EMISSAO_ATIVO_MDFE;
				break;
			default:
				// Models without a contingency setting always emit normally.
				return TIPO_EMISSAO.SEFAZ_NORMAL;
		}
		return TIPO_EMISSAO.valueOf(getString(chave));
	}

	public TIPO_AMBIENTE getAmbiente() {
		return TIPO_AMBIENTE.fromValue(getInt(MTP_KEYS.AMBIENTE));
	}

	public String getString(Chave chave) {
		return desescapar(ler(chave.name(), chave.getValorDefault()));
	}

	/** The stored text, or null when the key is absent. */
	public String getString(String chave) {
		return desescapar(ler(chave, null));
	}

	public String getString(String chave, String valorDefault) {
		return desescapar(ler(chave, valorDefault));
	}

	public Boolean getBoolean(Chave chave) {
		return Boolean.valueOf(StringUtils.trim(getString(chave)));
	}

	/** Blank or non-numeric text reads as the key's default (0 if that is not numeric either). */
	public int getInt(Chave chave) {
		return NumberUtils.toInt(StringUtils.trim(getString(chave)), NumberUtils.toInt(chave.getValorDefault()));
	}

	public int getInt(String chave, int valorDefault) {
		return NumberUtils.toInt(StringUtils.trim(getString(chave)), valorDefault);
	}

	/** Blank or non-numeric text reads as the key's default (0 if that is not numeric either). */
	public long getLong(Chave chave) {
		return NumberUtils.toLong(StringUtils.trim(getString(chave)), NumberUtils.toLong(chave.getValorDefault()));
	}

	/** The value split on commas not preceded by a backslash ("\," stays a comma); never null. */
	public List<String> getList(Chave chave) {
		List<String> lista = new ArrayList<>();
		String texto = ler(chave.name(), chave.getValorDefault());
		if (StringUtils.isBlank(texto)) {
			return lista;
		}
		for (String item : texto.split("(?<!\\\\),")) {
			item = desescapar(item).trim();
			if (!item.isEmpty()) {
				lista.add(item);
			}
		}
		return lista;
	}

	public void setProperty(Chave chave, Object valor) {
		setProperty(chave.name(), valor);
	}

	/** Writes the value as text (an enum by its name) to the file at once; null removes the key. */
	public void setProperty(String chave, Object valor) {
		String texto = valor == null ? null : valor instanceof Enum ? ((Enum<?>) valor).name() : String.valueOf(valor);
		synchronized (LOCK) {
			Properties propriedades = carregar();
			if (Objects.equals(propriedades.getProperty(chave), texto)) {
				return;
			}
			if (texto == null) {
				propriedades.remove(chave);
			} else {
				propriedades.setProperty(chave, texto);
			}
			try (Writer writer = new OutputStreamWriter(FileUtils.openOutputStream(arquivo), StandardCharsets.UTF_8)) {
				propriedades.store(writer, null);
			} catch (IOException e) {
				throw new UncheckedIOException("Não foi possível gravar " + arquivo.getAbsolutePath(), e);
			}
		}
	}

	private String ler(String chave, String valorDefault) {
		synchronized (LOCK) {
			return carregar().getProperty(chave, valorDefault);
		}
	}

	/** Reads the file as it is on disk now; a missing file holds no keys. */
	private Properties carregar() {
		Properties propriedades = new Properties();
		try (Reader reader = new InputStreamReader(new FileInputStream(arquivo), StandardCharsets.UTF_8)) {
			propriedades.load(reader);
		} catch (FileNotFoundException e) {
			LOG.trace("Arquivo de preferencias ainda nao existe: " + arquivo.getAbsolutePath());
		} catch (IOException e) {
			throw new UncheckedIOException("Não foi possível ler " + arquivo.getAbsolutePath(), e);
		}
		return propriedades;
	}

	private static String desescapar(String texto) {
		return texto == null ? null : texto.replace("\\,", ",");
	}
}
