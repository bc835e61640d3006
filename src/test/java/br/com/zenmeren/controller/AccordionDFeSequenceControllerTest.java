package br.com.zenmeren.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.zenmeren.TesteFx;
import br.com.zenmeren.me.util.MTPConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The DF-e Sequence section of the main window: a row written through its form lands in the SQLite file of the data
 * folder, and a row picked in the table is replaced when the form is written again.
 */
class AccordionDFeSequenceControllerTest {

	@TempDir
	Path pasta;

	private AccordionDFeSequenceController sequence;

	@BeforeEach
	void abrir() throws Exception {
		Files.writeString(pasta.resolve("preferencias-11222333000181.properties"), "NOME=Loja Centro\nAMBIENTE=2\n",
				StandardCharsets.UTF_8);
		JanelaPrincipal janela = JanelaPrincipal.abrir(pasta, "ID_CLIENTE=Caixa 1\nMODULO_ATIVO_EMISSAO_NFE=true\n"
				+ "URL_FILA_CENTRAL=http\\://127.0.0.1\\:1\nHTTP_USUARIO=loja\nHTTP_SENHA=segredo\n");
		sequence = janela.controlador(AccordionDFeSequenceController.class);
	}

	@AfterEach
	void limpar() {
		MTPConfig.setPastaRaiz(null);
	}

	@Test
	void registroGravadoPeloFormularioFicaNoBanco() throws Exception {
		List<String> mensagens = gravar(() -> {
			sequence.cbCnpj.setValue("11.222.333/0001-81");
			sequence.tfSerie.setText("1");
			sequence.cbModelo.setValue("NF-e");
			sequence.cbAmbiente.setValue("Homologação");
			sequence.tfProxNumero.setText("100");
		});

		assertEquals(1, mensagens.size());
		assertEquals(List.of("11222333000181|55|1|2|100"), registrosNoBanco());
		assertEquals(1, sequence.tableDadosDFeSequence.getItems().size());
		assertEquals("", sequence.tfProxNumero.getText());

		// The next confirmation closed through its window, not with Sim: nothing is written.
		gravar("fechar pela janela", () -> {
			sequence.cbCnpj.setValue("11.222.333/0001-81");
			sequence.tfSerie.setText("2");
			sequence.cbModelo.setValue("NF-e");
			sequence.cbAmbiente.setValue("Homologação");
			sequence.tfProxNumero.setText("7");
		});
		assertEquals(List.of("11222333000181|55|1|2|100"), registrosNoBanco());
	}

	@Test
	void registroEscolhidoNaTabelaESubstituido() throws Exception {
		gravar(() -> {
			sequence.cbCnpj.setValue("11.222.333/0001-81");
			sequence.tfSerie.setText("1");
			sequence.cbModelo.setValue("NF-e");
			sequence.cbAmbiente.setValue("Homologação");
			sequence.tfProxNumero.setText("100");
		});

		gravar(() -> {
			// The edit button of a row selects it, which fills the form.
			sequence.tableDadosDFeSequence.getSelectionModel().select(0);
			assertEquals("100", sequence.tfProxNumero.getText());
			sequence.tfSerie.setText("2");
			sequence.tfProxNumero.setText("250");
		});

		assertEquals(List.of("11222333000181|55|2|2|250"), registrosNoBanco());
		assertEquals(1, sequence.tableDadosDFeSequence.getItems().size());
	}

	/** Fills the form on the FX thread and clicks Gravar, answering its confirmation with Sim. */
	private List<String> gravar(Runnable preencher) throws Exception {
		return gravar("Sim", preencher);
	}

	/** The same with the button given; a text no button has closes the dialog as its window's close does. */
	private List<String> gravar(String resposta, Runnable preencher) throws Exception {
		return TesteFx.naFx(() -> {
			preencher.run();
			List<String> mensagens = new ArrayList<>();
			JanelaPrincipal.responder(mensagens, resposta);
			sequence.btnNovoRegistroActionPerformed(new ActionEvent());
			return mensagens;
		});
	}

	private List<String> registrosNoBanco() throws Exception {
		List<String> registros = new ArrayList<>();
		try (Connection conexao = DriverManager.getConnection("jdbc:sqlite:" + pasta.resolve("dfeclient.db"));
				Statement statement = conexao.createStatement();
				ResultSet rs = statement.executeQuery(
						"SELECT cnpj, modelo, serie, tipo_ambiente, proximo_numero FROM dfe_sequence ORDER BY serie")) {
			while (rs.next()) {
				registros.add(rs.getString(1) + "|" + rs.getInt(2) + "|" + rs.getInt(3) + "|" + rs.getInt(4) + "|" + rs.getInt(5));
			}
		}
		return registros;
	}
}
