/*
 * Before each test, opens the main window on a temporary data folder with preferences that set a
 * client and a central queue; the static folder is reset after each test. Each case sets controls
 * of the Integração tab on the FX thread, calls Salvar through JanelaPrincipal, and reads back the
 * messages and stored preferences. The cases are DLL for one PDV, local HTTP with a one-second
 * timeout, a switch from socket to file integration, and file integration with a blank return
 * folder.
 */
package br.com.zenmeren.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.TesteFx;
import br.com.zenmeren.me.util.MTPConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Integração tab of the main window: DLL integration for one PDV writes configuracaodll.properties and the payment
 * mapping into the data folder; file integration needs its folders.
 */
class TabIntegracaoControllerTest {

	@TempDir
	Path pasta;

	private JanelaPrincipal janela;
	private TabIntegracaoController integracao;

	@BeforeEach
	void abrir() throws Exception {
		// The text is in .properties syntax, so the colons of the URL are escaped with
		// backslashes.
		janela = JanelaPrincipal.abrir(pasta, "ID_CLIENTE=Caixa 1\nMODULO_ATIVO_EMISSAO_NFE=true\n"
				+ "URL_FILA_CENTRAL=http\\://127.0.0.1\\:1\nHTTP_USUARIO=loja\nHTTP_SENHA=segredo\n");
		integracao = janela.controlador(TabIntegracaoController.class);
	}

	@AfterEach
	void limpar() {
		MTPConfig.setPastaRaiz(null);
	}

	@Test
	void dllDeUmPdvGravaArquivosNaPastaDeDados() throws Exception {
		TesteFx.naFx(() -> {
			// fire() selects the radio button and also runs its action handler, as a click would;
			// setSelected alone would skip the handler.
			integracao.rbIntegracaoDLL.fire();
			integracao.rbConfigurarUmPDV.fire();
			integracao.tfCnpjEmitente.setText("11222333000181");
			integracao.tfIdPDV.setText("7");
			integracao.tfSerie.setText("3");
			integracao.taPagamento.setText("1=01\n2=03");
			return null;
		});

		assertEquals(List.of("As configurações foram salvas com sucesso!"), janela.salvar());

		Properties dll = JanelaPrincipal.ler(pasta.resolve("configuracaodll.properties").toFile());
		assertEquals("11222333000181", dll.getProperty("emitCpfCnpj"));
		assertEquals("7", dll.getProperty("idPDV"));
		assertEquals("3", dll.getProperty("serie"));
		// The mapping file is read as raw text, so the newline and the order of the area's lines
		// are checked exactly, not as parsed properties.
		assertEquals("1=01\n2=03", Files.readString(pasta.resolve("mapeamentopagamento.properties"), StandardCharsets.UTF_8));
		Properties preferencias = janela.preferencias();
		assertEquals("true", preferencias.getProperty("INTEGRADOR_ATIVO"));
		assertEquals("false", preferencias.getProperty("INTEGRADOR_HTTP_ATIVO"));
		assertEquals("true", preferencias.getProperty("CONFIGURACAO_MICROS_UM_PDV"));
	}

	@Test
	void httpLocalComTimeoutCurtoGravaUmaTentativa() throws Exception {
		TesteFx.naFx(() -> {
			integracao.rbIntegracaoHttpLocal.fire();
			// A timeout of 1 is expected to give one send attempt and one reply attempt, as the
			// two asserts below check.
			integracao.tfTimeOut.setText("1");
			return null;
		});

		assertEquals(List.of("As configurações foram salvas com sucesso!"), janela.salvar());

		Properties preferencias = janela.preferencias();
		assertEquals("1", preferencias.getProperty("INTEGRADOR_HTTP_V2_MAXIMO_TENTATIVAS_ENVIO"));
		assertEquals("1", preferencias.getProperty("INTEGRADOR_HTTP_V2_MAXIMO_TENTATIVAS_RESPOSTA"));
	}

	@Test
	void socketDesligadoAoSalvarOutraIntegracao() throws Exception {
		Path entrada = pasta.resolve("entrada");
		TesteFx.naFx(() -> {
			integracao.rbIntegracaoSocket.fire();
			return null;
		});
		assertEquals(List.of("As configurações foram salvas com sucesso!"), janela.salvar());
		// This first save must turn socket on; otherwise the final false would prove nothing about
		// switching it off.
		assertEquals("true", janela.preferencias().getProperty("INTEGRADOR_SOCKET_ATIVO"));

		TesteFx.naFx(() -> {
			integracao.rbIntegracaoArquivo.fire();
			integracao.tfDiretorioEntrada.setText(entrada.toString());
			// The same path is used as both the input and return folder, so one folder covers both
			// checks.
			integracao.tfDiretorioRetorno.setText(entrada.toString());
			return null;
		});
		assertEquals(List.of("As configurações foram salvas com sucesso!"), janela.salvar());

		Properties preferencias = janela.preferencias();
		assertEquals("true", preferencias.getProperty("ATIVAR_INTEGRACAO_VIA_ARQUIVO"));
		assertEquals("false", preferencias.getProperty("INTEGRADOR_SOCKET_ATIVO"));
	}

	@Test
	void integracaoPorArquivoSemPastaFalhaValidacao() throws Exception {
		Path entrada = pasta.resolve("entrada");
		TesteFx.naFx(() -> {
			integracao.rbIntegracaoArquivo.fire();
			integracao.tfDiretorioEntrada.setText(entrada.toString());
			integracao.tfDiretorioRetorno.setText("");
			return null;
		});

		assertEquals(List.of("Informe um diretório válido para a pasta de retorno"), janela.salvar());
		// The missing input folder is created; the blank one stops the save.
		assertTrue(Files.isDirectory(entrada));
		assertNull(janela.preferencias().getProperty("PASTA_ENTRADA"));
	}
}
