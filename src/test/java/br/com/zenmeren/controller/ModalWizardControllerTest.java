package br.com.zenmeren.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import br.com.zenmeren.TesteFx;
import br.com.zenmeren.enums.UrlServidor;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.me.util.MTPConfig.MTP_KEYS;
import br.com.zenmeren.util.Dialog;
import br.com.zenmeren.util.MainContextImpl;
import br.com.zenmeren.util.MaskFieldUtil;
import br.com.zenmeren.view.ModalWizard;

import central.ServidorCentral;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The first-run wizard as DFeClientMain opens it (ModalWizard on a MainContextImpl), on a data folder of the test,
 * filled in page by page as a user does against the central-server stand-in started in-process. Avançar runs each
 * page's check on a background thread, so the test waits (bounded) for the page or dialog that follows.
 */
class ModalWizardControllerTest {

	private static final String CNPJ = "11222333000181";
	private static final String ID_ANTERIOR = "id-anterior";

	@TempDir
	Path pasta;

	private Path dados;
	private HttpServer central;
	private String url;
	private String usuario = "loja";
	private ModalWizard wizard;
	private final List<String> mensagens = new ArrayList<>();

	@BeforeEach
	void abrirWizard() throws Exception {
		Path dadosCentral = pasta.resolve("central");
		escrever(dadosCentral.resolve("usuarios.properties"), "loja=segredo\n");
		Path ativa = dadosCentral.resolve("configuracoes/loja/pdv-1");
		escrever(ativa.resolve("periferico.properties"), "nome=Caixa 1\nativo=true\n");
		escrever(ativa.resolve("preferencias-padrao.properties"), "ID_CLIENTE=Caixa 1\nATIVAR_INTEGRACAO_VIA_ARQUIVO=true\nPASTA_ENTRADA="
				+ pasta.resolve("integracao/entrada") + "\nPASTA_SAIDA=" + pasta.resolve("integracao/saida") + "\n");
		escrever(ativa.resolve("preferencias-" + CNPJ + ".properties"), "NOME=Loja Centro\n");
		central = ServidorCentral.iniciar(0, dadosCentral.toFile());
		url = "http://127.0.0.1:" + central.getAddress().getPort();

		// DFeClientMain writes the installation id into the empty data folder before it opens the wizard.
		dados = pasta.resolve("dados");
		escrever(dados.resolve("preferencias-padrao.properties"), "INSTANCIA_IDENTIFICACAO_UNICA=" + ID_ANTERIOR + "\n");
		TesteFx.iniciar(dados);
		wizard = TesteFx.naFx(() -> {
			ModalWizard modal = new ModalWizard(null, new MainContextImpl(false));
			modal.show();
			return modal;
		});
	}

	@AfterEach
	void fechar() throws Exception {
		TesteFx.naFx(() -> {
			wizard.close();
			return null;
		});
		central.stop(0);
		MTPConfig.setPastaRaiz(null);
	}

	@Test
	void novaInstalacaoGravaServidorUsuarioSenhaEUmIdNovo() throws Exception {
		identificar("segredo");
		esperarPagina("tabTipoInstalacao");
		avancar();
		esperarPagina("tabConfirmacao");
		concluir();

		MTPConfig config = MTPConfig.getInstancePadrao();
		assertEquals(url, config.getString(MTP_KEYS.URL_FILA_CENTRAL));
		assertEquals("loja", config.getString(MTP_KEYS.HTTP_USUARIO));
		assertEquals("segredo", config.getString(MTP_KEYS.HTTP_SENHA));
		assertEquals("false", config.getString(MTP_KEYS.USAR_PROXY));
		assertIdNovo(config.getIdentificacaoUnica());
	}

	@Test
	void importacaoTrocaOsArquivosDaPastaDeDadosEGuardaOsAntigos() throws Exception {
		identificar("segredo");
		esperarPagina("tabTipoInstalacao");
		TableView<?> tabela = listarConfiguracoes("#rdbImportConfig");

		// With no row selected the page refuses to go on.
		avancar();
		responder("OK");
		assertEquals(List.of("Selecione uma configuração da tabela."), mensagens);
		assertEquals("tabTipoInstalacao", TesteFx.naFx(this::paginaVisivel));

		concluirComAPrimeiraLinha(tabela);

		MTPConfig config = MTPConfig.getInstancePadrao();
		assertEquals("Caixa 1", config.getString(MTP_KEYS.ID_CLIENTE));
		assertIdNovo(config.getIdentificacaoUnica());
		assertNotEquals("pdv-1", config.getIdentificacaoUnica());
		assertEquals("NOME=Loja Centro\n", Files.readString(dados.resolve("preferencias-" + CNPJ + ".properties")));
		assertTrue(Files.isDirectory(pasta.resolve("integracao/entrada")));
		assertTrue(Files.isDirectory(pasta.resolve("integracao/saida")));

		List<Path> backups;
		try (Stream<Path> arquivos = Files.list(pasta)) {
			backups = arquivos.filter(p -> p.getFileName().toString().startsWith("bkp_")).collect(Collectors.toList());
		}
		assertEquals(1, backups.size());
		String antigo = Files.readString(backups.get(0).resolve("preferencias-padrao.properties"));
		assertTrue(antigo.contains("INSTANCIA_IDENTIFICACAO_UNICA=" + ID_ANTERIOR) && antigo.contains("HTTP_USUARIO=loja"), antigo);
	}

	@Test
	void reinstalacaoDoExemploDoServidorCentralMantemOIdListado() throws Exception {
		central.stop(0);
		File exemplo = pasta.resolve("exemplo").toFile();
		FileUtils.copyDirectory(new File("stubs/central/exemplo"), exemplo);
		central = ServidorCentral.iniciar(0, exemplo);
		url = "http://127.0.0.1:" + central.getAddress().getPort();
		usuario = "demo";
		identificar("demo123");
		esperarPagina("tabTipoInstalacao");
		concluirComAPrimeiraLinha(listarConfiguracoes("#rdbReinstall"));

		MTPConfig config = MTPConfig.getInstancePadrao();
		assertEquals("Caixa antigo", config.getString(MTP_KEYS.ID_CLIENTE));
		assertEquals("pdv-antigo", config.getIdentificacaoUnica());
	}

	@Test
	void urlEmBrancoPedeOCampoENaoAvanca() throws Exception {
		url = "";
		identificar("segredo");
		responder("OK");
		// The step is over once Avançar is enabled again, and it asked nothing more.
		esperar(() -> !no("#btnAvancar").isDisabled());

		assertEquals(List.of(MaskFieldUtil.textEmptyField("URL do Servidor")), mensagens);
		assertNull(TesteFx.naFx(Dialog::getDialog));
		assertEquals("tabIdentificacao", TesteFx.naFx(this::paginaVisivel));
	}

	@Test
	void segundoCliqueEmAvancarDuranteAVerificacaoNaoPulaPagina() throws Exception {
		preencherIdentificacao("segredo");
		TesteFx.naFx(() -> {
			((ButtonBase) no("#btnAvancar")).fire();
			((ButtonBase) no("#btnAvancar")).fire();
			return null;
		});
		esperarPagina("tabTipoInstalacao");
		avancar();
		esperarPagina("tabConfirmacao");
	}

	@Test
	void senhaErradaNaoAvanca() throws Exception {
		identificar("errada");
		responder("Cancelar");

		assertEquals(1, mensagens.size());
		assertTrue(mensagens.get(0).startsWith("Não foi possível conectar ao servidor."), mensagens.get(0));
		assertEquals("tabIdentificacao", TesteFx.naFx(this::paginaVisivel));
	}

	@Test
	void escolhaDaPaginaDeProxyGravadaEmUsarProxy() throws Exception {
		// Nothing answers on the address typed, so the check fails and the user opens the proxy page. A proxy gets the
		// whole URL in the request line and the stand-in answers by its path, so the stand-in serves as the proxy.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			url = "http://127.0.0.1:" + socket.getLocalPort();
		}
		identificar("segredo");
		responder("Configurar Proxy");
		esperarPagina("tabProxy");
		TesteFx.naFx(() -> {
			((CheckBox) no("#chkUsarProxy")).fire();
			((TextField) no("#txtProxy")).setText("127.0.0.1");
			((TextField) no("#txtPort")).setText(String.valueOf(central.getAddress().getPort()));
			// Credentials typed, then authentication unticked: they are neither sent nor saved.
			((CheckBox) no("#chkUsarAutenticacao")).fire();
			((TextField) no("#txtUsuarioProxy")).setText("px");
			((TextField) no("#txtPasswordProxy")).setText("py");
			((CheckBox) no("#chkUsarAutenticacao")).fire();
			// Unticked, the proxy is not used: the address typed still answers nothing.
			((CheckBox) no("#chkUsarProxy")).fire();
			return null;
		});
		avancar();
		responder("Cancelar");
		assertTrue(mensagens.get(1).startsWith("Não foi possível conectar ao servidor."), mensagens.toString());
		assertEquals("tabProxy", TesteFx.naFx(this::paginaVisivel));

		// Ticked again, the proxy typed before is used.
		TesteFx.naFx(() -> {
			((CheckBox) no("#chkUsarProxy")).fire();
			return null;
		});
		avancar();
		esperarPagina("tabTipoInstalacao");
		avancar();
		esperarPagina("tabConfirmacao");
		concluir();

		MTPConfig config = MTPConfig.getInstancePadrao();
		assertEquals("true", config.getString(MTP_KEYS.USAR_PROXY));
		assertEquals("127.0.0.1", config.getString(MTP_KEYS.PROXY_HOST));
		assertEquals(String.valueOf(central.getAddress().getPort()), config.getString(MTP_KEYS.PROXY_PORT));
		assertEquals("", config.getString(MTP_KEYS.PROXY_USERNAME));
		assertEquals("", config.getString(MTP_KEYS.PROXY_PASSWORD));
	}

	/** Identification page: the custom URL entry, the address, user and password, then Avançar. */
	private void identificar(String senha) throws Exception {
		preencherIdentificacao(senha);
		avancar();
	}

	@SuppressWarnings("unchecked")
	private void preencherIdentificacao(String senha) throws Exception {
		TesteFx.naFx(() -> {
			((ChoiceBox<UrlServidor>) no("#choiceBoxUrlServidor")).setValue(UrlServidor.OUTRO);
			((TextField) no("#tfUrlServidor")).setText(url);
			((TextField) no("#txtUsuario")).setText(usuario);
			((TextField) no("#txtSenha")).setText(senha);
			return null;
		});
	}

	private void avancar() throws Exception {
		TesteFx.naFx(() -> {
			((ButtonBase) no("#btnAvancar")).fire();
			return null;
		});
	}

	/** Tipo de Instalação: picks import or reinstall and waits for the one configuration the stand-in lists. */
	private TableView<?> listarConfiguracoes(String opcao) throws Exception {
		TesteFx.naFx(() -> {
			((ButtonBase) no(opcao)).fire();
			return null;
		});
		TableView<?> tabela = (TableView<?>) no("#tblConfigs");
		esperar(() -> tabela.getItems().size() == 1);
		return tabela;
	}

	/** Selects the listed configuration, Avançar to the confirmation page, then Concluir. */
	private void concluirComAPrimeiraLinha(TableView<?> tabela) throws Exception {
		TesteFx.naFx(() -> {
			tabela.getSelectionModel().select(0);
			return null;
		});
		avancar();
		esperarPagina("tabConfirmacao");
		concluir();
	}

	/** Concluir saves synchronously and closes the wizard. */
	private void concluir() throws Exception {
		assertEquals("Concluir", TesteFx.naFx(() -> ((ButtonBase) no("#btnAvancar")).getText()));
		avancar();
		assertFalse(TesteFx.naFx(wizard::isShowing));
	}

	/** Waits for the dialog that the background step opens and clicks the button given. */
	private void responder(String botao) throws Exception {
		esperar(() -> Dialog.getDialog() != null);
		TesteFx.naFx(() -> {
			TesteFx.responderDialogo(botao, mensagens);
			return null;
		});
		esperar(() -> Dialog.getDialog() == null);
	}

	private void esperarPagina(String pagina) throws Exception {
		esperar(() -> pagina.equals(paginaVisivel()));
	}

	/** The page in front of the wizard's stack (the pages are fx:include nodes with the fx:id of the page). */
	private String paginaVisivel() {
		List<Node> paginas = wizard.getStackPane().getChildren();
		return paginas.get(paginas.size() - 1).getId();
	}

	private Node no(String seletor) {
		return wizard.getScene().lookup(seletor);
	}

	private static void esperar(Callable<Boolean> condicao) throws Exception {
		long limite = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		while (!TesteFx.naFx(condicao)) {
			if (System.nanoTime() > limite) {
				fail("Tempo esgotado esperando o assistente.");
			}
			Thread.sleep(50);
		}
	}

	private static void assertIdNovo(String id) {
		assertNotEquals(ID_ANTERIOR, id);
		assertEquals(id, UUID.fromString(id).toString());
	}

	private static void escrever(Path arquivo, String texto) throws IOException {
		Files.createDirectories(arquivo.getParent());
		Files.writeString(arquivo, texto);
	}
}
