package br.com.zenmeren.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.TesteFx;
import br.com.zenmeren.config.dto.PerifericoDTO;
import br.com.zenmeren.exceptions.BusRequestException;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;

import central.ServidorCentral;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.time.OffsetDateTime;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stand-in of the central server (stubs/central), started in-process on a free port of 127.0.0.1 with a data
 * folder filled here, answers the program's own clients: VerificadorConexao, ConfigSync and SatService. The program's
 * settings (URL_FILA_CENTRAL, HTTP_USUARIO, HTTP_SENHA) live in the data folder of dfeclient.dataDir.
 */
class ServidorCentralClienteTest {

	private static final String CNPJ = "11222333000181";
	private static final String FILIAL = "NOME=Loja Centro Comercio Ltda\nAMBIENTE=2\n";
	private static final String PADRAO_ATIVA = "ID_CLIENTE=Caixa 1\nMODULO_ATIVO_EMISSAO_NFCE=true\n";
	private static final String PADRAO_INATIVA = "ID_CLIENTE=Caixa antigo\n";

	@TempDir
	static Path pasta;

	private static HttpServer servidor;
	private static MTPConfig config;

	@BeforeAll
	static void iniciar() throws Exception {
		Path central = pasta.resolve("central");
		escrever(central.resolve("usuarios.properties"), "loja=segredo\nvazio=nada\n");
		Path ativa = central.resolve("configuracoes/loja/pdv-1");
		escrever(ativa.resolve("periferico.properties"), "nome=Caixa 1\nativo=true\ndataConfig=2026-01-15T09:30:00-03:00\n");
		escrever(ativa.resolve("preferencias-padrao.properties"), PADRAO_ATIVA);
		escrever(ativa.resolve("preferencias-" + CNPJ + ".properties"), FILIAL);
		Path inativa = central.resolve("configuracoes/loja/pdv-antigo");
		escrever(inativa.resolve("periferico.properties"), "nome=Caixa antigo\nativo=false\ndataConfig=2025-11-20T18:00:00Z\n");
		escrever(inativa.resolve("preferencias-padrao.properties"), PADRAO_INATIVA);
		servidor = ServidorCentral.iniciar(0, central.toFile());

		Path dados = pasta.resolve("dados");
		TesteFx.apontarPastaDados(dados);
		config = MTPConfig.getInstancePadrao();
		config.setProperty(MTP_KEYS.URL_FILA_CENTRAL, "http://127.0.0.1:" + servidor.getAddress().getPort());
		config.setProperty(MTP_KEYS.HTTP_USUARIO, "loja");
		config.setProperty(MTP_KEYS.HTTP_SENHA, "segredo");
	}

	@AfterAll
	static void parar() {
		servidor.stop(0);
		MTPConfig.setPastaRaiz(null);
	}

	@Test
	void verificadorConectaSoComUsuarioESenhaCertos() throws IOException {
		String url = config.getString(MTP_KEYS.URL_FILA_CENTRAL);
		assertTrue(verificador().verificar(null));
		assertFalse(new VerificadorConexao(url, "loja", "errada").verificar(null));
		assertFalse(new VerificadorConexao(url, "ninguem", "segredo").verificar(null));

		int portaLivre;
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			portaLivre = socket.getLocalPort();
		}
		assertFalse(new VerificadorConexao("http://127.0.0.1:" + portaLivre, "loja", "segredo").verificar(null));
	}

	@Test
	void listaAsConfiguracoesAtivasOuAsInativas() throws IOException {
		ConfigSync sync = new ConfigSync();
		sync.setInfo(verificador().getInfo());

		PerifericoDTO[] ativas = sync.listarConfiguracoes(false);
		assertEquals(1, ativas.length);
		assertEquals("pdv-1", ativas[0].getIdUnico());
		assertEquals("Caixa 1", ativas[0].getNome());
		assertTrue(ativas[0].isAtivo());
		assertEquals(data("2026-01-15T09:30:00-03:00"), ativas[0].getDataConfig());
		assertEquals(Map.of("padrao", PADRAO_ATIVA, CNPJ, FILIAL), ativas[0].getConfigs());

		PerifericoDTO[] inativas = sync.listarConfiguracoes(true);
		assertEquals(1, inativas.length);
		assertEquals("pdv-antigo", inativas[0].getIdUnico());
		assertFalse(inativas[0].isAtivo());
		assertEquals(data("2025-11-20T18:00:00Z"), inativas[0].getDataConfig());
		assertEquals(Map.of("padrao", PADRAO_INATIVA), inativas[0].getConfigs());
	}

	@Test
	void usuarioSemConfiguracoesRecebeListaVaziaEDesconhecidoFalha() throws IOException {
		String url = config.getString(MTP_KEYS.URL_FILA_CENTRAL);
		assertEquals(0, new ConfigSync(url, "vazio", "nada").listarConfiguracoes(true).length);

		IOException erro = assertThrows(IOException.class, () -> new ConfigSync(url, "ninguem", "segredo").listarConfiguracoes(false));
		assertTrue(erro.getMessage().contains("servidor retornou 401"), erro.getMessage());
	}

	@Test
	void chaveDeVinculoSatEAssinaturaDoCnpj() throws Exception {
		String chave = new SatService(config, new UCpfCnpj("11.222.333/0001-81")).buscaChaveVinculoSat();

		// The stand-in signs with the key it keeps in its folder; its public half checks the key against the CNPJ.
		byte[] chavePrivada = Files.readAllBytes(pasta.resolve("central/chave-vinculo-sat.der"));
		RSAPrivateCrtKey privada = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(chavePrivada));
		Signature assinatura = Signature.getInstance("SHA256withRSA");
		assinatura.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(privada.getModulus(), privada.getPublicExponent())));
		assinatura.update(CNPJ.getBytes(StandardCharsets.UTF_8));
		assertTrue(assinatura.verify(Base64.getDecoder().decode(chave)));
	}

	@Test
	void senhaErradaNaChaveSatTrazAMensagemDoServidor() {
		config.setProperty(MTP_KEYS.HTTP_SENHA, "errada");
		try {
			BusRequestException erro = assertThrows(BusRequestException.class, () -> new SatService(config, new UCpfCnpj(CNPJ)).buscaChaveVinculoSat());
			assertEquals("Usuário ou senha inválidos.", erro.getMessage());
		} finally {
			config.setProperty(MTP_KEYS.HTTP_SENHA, "segredo");
		}
	}

	/**
	 * Like MainContextImpl.configuraVerificadorConexao: url, user and password from the default settings.
	 */
	private static VerificadorConexao verificador() {
		VerificadorConexao verificador = new VerificadorConexao();
		verificador.setMainInfo(config.getString(MTP_KEYS.URL_FILA_CENTRAL), config.getString(MTP_KEYS.HTTP_USUARIO), config.getString(MTP_KEYS.HTTP_SENHA));
		return verificador;
	}

	private static Date data(String iso) {
		return Date.from(OffsetDateTime.parse(iso).toInstant());
	}

	private static void escrever(Path arquivo, String texto) throws IOException {
		Files.createDirectories(arquivo.getParent());
		Files.writeString(arquivo, texto);
	}
}
