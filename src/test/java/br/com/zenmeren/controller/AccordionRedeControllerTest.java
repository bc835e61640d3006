/*
 * Tests the Rede section against a ServidorCentral started in-process once for the whole class, on
 * a free port and with the single account loja/segredo. Each test opens a fresh main window on its
 * own temporary folder, whose preferences point at port 1, so a test that needs a working
 * connection first types urlServidor. Saving goes through janela.salvar, which answers the
 * confirmation with Sim and returns the message that follows. Outcomes are checked three ways: the
 * file on disk, the connection checker of the context and the text of the dialogs.
 */
package br.com.zenmeren.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.TesteFx;
import br.com.zenmeren.me.util.MTPConfig;

import central.ServidorCentral;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Rede section of the main window: its fields load from preferencias-padrao.properties, Salvar validates and writes
 * them back, and Testar conexão asks the central-server stand-in (started in-process) and shows the result.
 */
class AccordionRedeControllerTest {

	@TempDir
	static Path pastaCentral;

	@TempDir
	Path pasta;

	private static HttpServer servidor;
	private static String urlServidor;

	private JanelaPrincipal janela;
	private AccordionRedeController rede;

	@BeforeAll
	static void iniciarServidor() throws Exception {
		// The server's only account, the same pair written below as HTTP_USUARIO and HTTP_SENHA,
		// so a check with these fields can succeed and one with another password cannot.
		Files.writeString(pastaCentral.resolve("usuarios.properties"), "loja=segredo\n");
		// Port 0 leaves the choice of port open, and the port actually bound is read back on the
		// next line to build the URL.
		servidor = ServidorCentral.iniciar(0, pastaCentral.toFile());
		urlServidor = "http://127.0.0.1:" + servidor.getAddress().getPort();
	}

	@AfterAll
	static void pararServidor() {
		// Stops at once, without waiting for open exchanges.
		servidor.stop(0);
	}

	@BeforeEach
	void abrir() throws Exception {
		janela = JanelaPrincipal.abrir(pasta, "ID_CLIENTE=Caixa 1\nURL_FILA_CENTRAL=http\\://127.0.0.1\\:1\n"
				+ "HTTP_USUARIO=loja\nHTTP_SENHA=segredo\n");
		rede = janela.controlador(AccordionRedeController.class);
	}

	@AfterEach
	void limpar() {
		// Clears the root that JanelaPrincipal set, so the next test resolves its own folder.
		MTPConfig.setPastaRaiz(null);
	}

	@Test
	void urlAlteradaESalva() throws Exception {
		assertEquals("http://127.0.0.1:1", rede.tfUrlServidor.getText());
		assertEquals("loja", rede.tfUsuario.getText());
		assertEquals("segredo", rede.tfSenha.getText());

		TesteFx.naFx(() -> {
			rede.tfUrlServidor.setText(urlServidor);
			return null;
		});

		// A list holding only the success text means validation passed and the file was written.
		assertEquals(List.of("As configurações foram salvas com sucesso!"), janela.salvar());
		assertEquals(urlServidor, janela.preferencias().getProperty("URL_FILA_CENTRAL"));
		// The status checker now asks the new address.
		assertTrue(janela.contexto.getVerificadorConexao().verificar(null));
	}

	@Test
	void proxyDesligadoDeixaDeSerUsado() throws Exception {
		TesteFx.naFx(() -> {
			rede.tfUrlServidor.setText(urlServidor);
			// Nothing listens on port 1.
			rede.cbUtilizarProxy.setSelected(true);
			rede.tfUrlServidorProxy.setText("127.0.0.1");
			rede.tfPortaProxy.setText("1");
			return null;
		});
		// With the proxy on port 1, where nothing listens, the check fails, which shows the saved
		// proxy is used.
		assertEquals(List.of("As configurações foram salvas com sucesso!"), janela.salvar());
		assertFalse(janela.contexto.getVerificadorConexao().verificar(null));

		TesteFx.naFx(() -> {
			rede.cbUtilizarProxy.setSelected(false);
			return null;
		});
		// The second save must be the one that turns the proxy off, after which the checker
		// reaches the server directly again.
		assertEquals(List.of("As configurações foram salvas com sucesso!"), janela.salvar());

		assertEquals("false", janela.preferencias().getProperty("USAR_PROXY"));
		assertTrue(janela.contexto.getVerificadorConexao().verificar(null));
	}

	@Test
	void usuarioEmBrancoFalhaValidacao() throws Exception {
		TesteFx.naFx(() -> {
			rede.tfUsuario.setText(" ");
			return null;
		});

		// A single space counts as blank, so validation stops the save with one message naming the
		// field.
		List<String> mensagens = janela.salvar();

		assertEquals(1, mensagens.size());
		assertTrue(mensagens.get(0).contains("Usuário"), mensagens.toString());
		// The file keeps the value loaded at opening, so nothing was written.
		assertEquals("loja", janela.preferencias().getProperty("HTTP_USUARIO"));
	}

	@Test
	void portaDoProxyForaDoIntervaloFalhaValidacao() throws Exception {
		TesteFx.naFx(() -> {
			rede.cbUtilizarProxy.setSelected(true);
			rede.tfUrlServidorProxy.setText("127.0.0.1");
			rede.tfPortaProxy.setText("70000");
			return null;
		});

		// 70000 lies above 65535; the message is compared word for word, spacing included.
		assertEquals(List.of("O Intervalo da porta do proxy deve ser de 1a 65535"), janela.salvar());
		// The loaded preferences had no USAR_PROXY key, so its absence proves the failed save
		// wrote nothing.
		assertFalse(janela.preferencias().containsKey("USAR_PROXY"));
	}

	@Test
	void testarConexaoMostraSucessoOuFalha() throws Exception {
		List<String> mensagens = new ArrayList<>();
		// Each click opens one dialog, so each gets its own responder call set up just before it
		// fires.
		TesteFx.naFx(() -> {
			rede.tfUrlServidor.setText(urlServidor);
			JanelaPrincipal.responder(mensagens, "OK");
			rede.btnTestarConexao.fire();
			// Only the password changes, so the second failure comes from the server refusing the
			// login.
			rede.tfSenha.setText("errada");
			JanelaPrincipal.responder(mensagens, "OK");
			rede.btnTestarConexao.fire();
			return null;
		});

		assertEquals(2, mensagens.size());
		assertEquals("Conexão estabelecida com sucesso.", mensagens.get(0));
		assertTrue(mensagens.get(1).startsWith("Não foi possível estabelecer conexão com o servidor"), mensagens.get(1));
	}
}
