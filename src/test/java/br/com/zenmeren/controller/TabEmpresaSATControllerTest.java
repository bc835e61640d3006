/*
 * Starts ServidorCentral on a free port over a temporary central folder with one user, points the
 * client's default preferences at it with SAT integration on, and writes two companies, one keyed
 * by a CNPJ and one by a CPF, both with AMBIENTE=1. abrirEBuscar opens the company modal by Nova
 * Empresa or by a row's Editar button, fires the key lookup, records the link code text and
 * cancels. The first test checks the code as a SHA256withRSA signature of the CNPJ, verified with
 * the key the server leaves in its folder.
 */
package br.com.zenmeren.controller;

import static br.com.zenmeren.controller.TelaGeralFx.botaoDoModal;
import static br.com.zenmeren.controller.TelaGeralFx.no;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.TesteFx;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.observables.ObservableFilial;

import central.ServidorCentral;

import com.sun.net.httpserver.HttpServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.TextArea;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * "Buscar chave de vinculação" of the SAT tab in the company modal, against the central-server stand-in started
 * in-process, for companies in production.
 */
class TabEmpresaSATControllerTest {

	private static final String CNPJ = "11222333000181";
	/**
	 * Kept as a company of its own; the server refuses it with its own message.
	 */
	private static final String CPF = "52998224725";

	@TempDir
	Path pasta;

	private HttpServer servidor;

	private TelaGeralFx tela;

	@BeforeEach
	void iniciar() throws Exception {
		Path central = pasta.resolve("central");
		Files.createDirectories(central);
		Files.writeString(central.resolve("usuarios.properties"), "loja=segredo\n");
		// Port 0 lets the system pick a free port, which is read back from getAddress to build the
		// URL.
		servidor = ServidorCentral.iniciar(0, central.toFile());

		Path dados = pasta.resolve("dados");
		Files.createDirectories(dados);
		TesteFx.iniciar(dados);
		// The colons are escaped because the file is read in properties format.
		Files.writeString(dados.resolve("preferencias-padrao.properties"), "URL_FILA_CENTRAL=http\\://127.0.0.1\\:"
				+ servidor.getAddress().getPort() + "\nHTTP_USUARIO=loja\nHTTP_SENHA=segredo\nHABILITAR_INTEGRACAO_SAT=true\n");
		// ANTIGA stands as the current value; the code shown after the lookup must verify as a
		// signature, so it has been replaced.
		Files.writeString(dados.resolve("preferencias-" + CNPJ + ".properties"), "NOME=LOJA\nAMBIENTE=1\nASSINATURA_CONTRIBUINTE_SAT=ANTIGA\n");
		Files.writeString(dados.resolve("preferencias-" + CPF + ".properties"), "NOME=JOAO\nAMBIENTE=1\n");
		TesteFx.naFx(() -> tela = new TelaGeralFx());
	}

	@AfterEach
	void parar() throws Exception {
		TesteFx.naFx(() -> {
			tela.fechar();
			return null;
		});
		servidor.stop(0);
		MTPConfig.setPastaRaiz(null);
	}

	@Test
	void buscarChavePreencheOCodigoENovaEmpresaNaoPedeAChaveDaAnterior() throws Exception {
		List<String> codigos = new ArrayList<>();
		List<String> mensagens = new ArrayList<>();
		// No dialog is expected when editing an existing company, hence null for mensagens.
		abrirEBuscar("Editar", CNPJ, codigos, null);
		// A new company has no CNPJ yet, so the lookup is refused with a dialog and its text area
		// keeps a different code.
		abrirEBuscar("Nova Empresa", null, codigos, mensagens);

		// The server stores its private key as PKCS#8 DER; the public key is rebuilt from the
		// modulus and public exponent of the CRT key.
		byte[] chavePrivada = Files.readAllBytes(pasta.resolve("central/chave-vinculo-sat.der"));
		RSAPrivateCrtKey privada = (RSAPrivateCrtKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(chavePrivada));
		Signature assinatura = Signature.getInstance("SHA256withRSA");
		assinatura.initVerify(KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(privada.getModulus(), privada.getPublicExponent())));
		assinatura.update(CNPJ.getBytes(StandardCharsets.UTF_8));
		// The first code is the Base64 signature over the CNPJ bytes in UTF-8.
		assertTrue(assinatura.verify(Base64.getDecoder().decode(codigos.get(0))));

		assertEquals(List.of("A filial deve ter a edição finalizada antes de solicitar a chave."), mensagens);
		assertNotEquals(codigos.get(0), codigos.get(1));
	}

	@Test
	void recusaDoServidorMostraSuaMensagem() throws Exception {
		List<String> mensagens = new ArrayList<>();
		abrirEBuscar("Editar", CPF, new ArrayList<>(), mensagens);

		// The server's refusal is shown word for word.
		assertEquals(List.of("CNPJ inválido: " + CPF), mensagens);
	}

	/**
	 * Opens the modal by "Nova Empresa" or by the edit button of the company's row, clicks the key button (answering
	 * its dialog when mensagens is given), keeps the link code shown and cancels.
	 */
	private void abrirEBuscar(String botao, String cnpj, List<String> codigos, List<String> mensagens) throws Exception {
		TesteFx.naFx(() -> {
			TelaGeralFx.noModal(() -> {
				// The answer is registered before the key button fires, and only when a dialog is
				// expected.
				if (mensagens != null) {
					TesteFx.responderDialogo("OK", mensagens);
				}
				((Button) no("btnBuscaChaveSat")).fire();
				codigos.add(((TextArea) no("taCodigoVinculacao")).getText());
				botaoDoModal("Cancelar").fire();
				return null;
			});
			if (cnpj == null) {
				tela.botao(botao).fire();
			} else {
				// The row is found with indexOf on an ObservableFilial carrying only the CNPJ, so
				// the lookup depends on how ObservableFilial.equals compares.
				tela.botaoDaLinha(botao, tela.tabela().getItems().indexOf(new ObservableFilial(null, cnpj, 0, null))).fire();
			}
			return null;
		});
		// Called after the FX call returns, before the caller asserts on codes and messages.
		TelaGeralFx.verificar();
	}
}
