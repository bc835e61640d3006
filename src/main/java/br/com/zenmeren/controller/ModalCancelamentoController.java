/*
 * Backs the cancellation form. initialize fills the environment choice box with production
 * preselected, applies MaskFieldUtil limits of 44 characters to the access key and 255 to the
 * justification, and keeps a remaining-character counter current. handleGerarCancelamento runs
 * validarCampos and picks the file name by the key's model. It then builds a semicolon-separated
 * event text with gerarConteudo and saves it in the configured input folder. After a successful
 * save it hides the stage given through setStage, so setStage must be called first.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.dfeholder.util.ChaveAcesso;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Data;
import br.com.zenmeren.util.MaskFieldUtil;
import br.com.zenmeren.util.Mensagem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class ModalCancelamentoController {

	private static final Logger				   LOGGER 							 = Logger.getLogger(ModalCancelamentoController.class);

	@FXML
	protected ChoiceBox<String>                choiceBoxTpAmb;

	@FXML
	protected TextField                        tfChaveAcesso;
	
	@FXML
	protected TextArea                         taJustificativaCancelamento;

	@FXML
	protected Label                            caracteresRestantes;

	private static final String ERRO_GERAR_CANCELAMENTO			 = "Erro ao gerar arquivo de cancelamento";
	/**
	 * Serves both as the justification's field limit and as the counter's starting value.
	 */
	private static final Integer TAMANHO_MAXIMO_JUSTIFICATIVA = 255;
	/**
	 * Compared with getLength, which counts whitespace, so fifteen spaces pass this check even
	 * though the isBlank check already rejects them.
	 */
	private static final int TAMANHO_MINIMO_JUSTIFICATIVA = 15;

	private static final int TAMANHO_CHAVE_ACESSO = 44;

	private static final String MENSAGEM_SUCESSO = "Pedido de Cancelamento gerado com sucesso! \nAcompanhe o resultado do Cancelamento no Painel de Gestão.";

	private Stage stage;
	
	/**
	 * Initialized when FXMLLoader creates the controller, before initialize runs; entries follow
	 * TIPO_AMBIENTE declaration order.
	 */
	private ObservableList<String> cmbTipoAmbiente = FXCollections.observableList(getTiposAmbiente());

	@FXML
	public void initialize() {
		
		 // Carrega os Tipos de Ambiente no combo.
	    choiceBoxTpAmb.setItems(cmbTipoAmbiente);
	    // gerarConteudo later passes the selected text to TIPO_AMBIENTE.fromValue to get the value
	    // it writes to the file.
	    choiceBoxTpAmb.setValue(TIPO_AMBIENTE.PRODUCAO.getTexto());

	    // Configura o tamanho máximo dos campos de texto
	    MaskFieldUtil.numericField(tfChaveAcesso);
	    MaskFieldUtil.maxField(tfChaveAcesso, TAMANHO_CHAVE_ACESSO);
	    MaskFieldUtil.maxField(taJustificativaCancelamento, TAMANHO_MAXIMO_JUSTIFICATIVA);

	    // Atualiza a quantidade de caracteres restantes
	    caracteresRestantes.setText(TAMANHO_MAXIMO_JUSTIFICATIVA.toString());
	    imprimeCaracteresRestantes();
	}


	/**
	 * After each key release the label shows 255 minus the current length: 40 characters typed
	 * shows 215.
	 */
	private void imprimeCaracteresRestantes() {
	  taJustificativaCancelamento.setOnKeyReleased((KeyEvent e) -> {
	    int caracteresDigitados = taJustificativaCancelamento.getLength();
	    int caractRestantes = TAMANHO_MAXIMO_JUSTIFICATIVA - caracteresDigitados;
	    caracteresRestantes.setText(Integer.toString(caractRestantes));
	  });
	}

	/** Gera a lista com os textos dos tipos de ambiente */
	private List<String> getTiposAmbiente(){
		    
		    List<String> tiposAmbiente = new ArrayList<>();
		    for (TIPO_AMBIENTE tipoAmbiente : TIPO_AMBIENTE.values()) {
		      tiposAmbiente.add(tipoAmbiente.getTexto());
		    }
		    return tiposAmbiente;
	  }

	 /** Gera o arquivo de pedido de cancelamento na pasta de entrada. */
	@FXML
	public void handleGerarCancelamento(ActionEvent event) {
		// An invalid form writes nothing; validarCampos has already shown its messages.
		if (validarCampos()) {
			String vPastaEntrada = MTPConfig.getInstancePadrao().getString(MTPConfig.MTP_KEYS.PASTA_ENTRADA);
			String chave = tfChaveAcesso.getText().trim();
			ChaveAcesso chaveAcesso = new ChaveAcesso(chave);
			File dest;
			// The destination name comes from the access key, so documents that share a number get
			// files of their own. NF-e and NFC-e share the "-ped-evt.txt" suffix, while CT-e uses
			// "-ped-evt-cte.txt".
			if(chaveAcesso.getModelo().isNfeNfce()) {
				dest = new File(vPastaEntrada, chave + "-ped-evt.txt");
			} else if (chaveAcesso.getModelo().isCte()) {
				dest = new File(vPastaEntrada, chave + "-ped-evt-cte.txt");
			} else {
				// This return also skips event.consume() at the end of the method.
				Mensagem.erro("Modelo de DFe não existente ou não implementado.");
				return;
			}
			String conteudoCanc = gerarConteudo(chaveAcesso);
			try {
				Arquivo.salvarArquivo(dest, conteudoCanc);
				Mensagem.sucesso(MENSAGEM_SUCESSO);
				// The form closes only after the file is written; on IOException it stays open and
				// shows an error message.
				stage.hide();
			} catch (IOException e) {
				LOGGER.error(ERRO_GERAR_CANCELAMENTO + ": " + e.getMessage(), e);
				Mensagem.erro(ERRO_GERAR_CANCELAMENTO);
			}
		}
		event.consume();
	}


	/**
	 * Runs every check without stopping at the first failure, so several dialogs can appear. With
	 * both fields blank, the combined message, each single-field message and the minimum-length
	 * message are all shown.
	 */
	private boolean validarCampos() {
		boolean result = true;

		if (StringUtils.isBlank(tfChaveAcesso.getText())
				  && StringUtils.isBlank(taJustificativaCancelamento.getText())) {
				    Mensagem.validacao(
				      MaskFieldUtil.textEmptyField("Chave de Acesso", "Justificativa"),
				      "Ops! Campo obrigatório não preenchido!");
				    result = false;
		}
		
		if (StringUtils.isBlank(tfChaveAcesso.getText())) {
	        Mensagem.validacao(MaskFieldUtil.textEmptyField("Chave de Acesso"), "Ops! Campo obrigatório não preenchido!");
	        result = false;
	      }
		
		if (!ChaveAcesso.isValidChaveAcesso(tfChaveAcesso.getText())) {
	        Mensagem.validacao("A Chave de Acesso informada é inválida", "Chave de Acesso Inválida!");
	        result = false;
	      }
		
		if (StringUtils.isBlank(taJustificativaCancelamento.getText())) {
		    Mensagem.validacao(MaskFieldUtil.textEmptyField("Justificativa"), "Ops! Campo obrigatório não preenchido!");
		    result = false;
		  }
		
		if (taJustificativaCancelamento.getLength() < TAMANHO_MINIMO_JUSTIFICATIVA) {
		    Mensagem.validacao("A Justificativa deve conter pelo menos " + TAMANHO_MINIMO_JUSTIFICATIVA + " caracteres.",
		        "Justificativa Inválida");
		    result = false;
		  }

		return result;
	}


	/**
	 * Builds CRLF-terminated records with semicolon-separated fields, using event type 110111 for
	 * both models. NF-e and NFC-e use version 1.00 with records 0000, 1000, 2000, 2100 and 3100
	 * and a closing "Fim". CT-e uses 3.00 with records 0000, 1000 and 2000 and no closing line. In
	 * both, the event fields come in the same order: Id, UF IBGE code, environment, emitter CNPJ,
	 * key, current date and time with timezone, then event type.
	 */
	private String gerarConteudo(ChaveAcesso chaveAcesso) {
		StringBuilder builder = new StringBuilder();
		String cnpjEmissor = chaveAcesso.getCnpjEmitente().getNoMask();
		String tipoEvento = "110111";
		// Semicolons and line breaks separate fields and records, so the justification carries
		// none: each run of them becomes one space.
		String justificativa = taJustificativaCancelamento.getText().replaceAll("[;\\r\\n]+", " ");

		switch(chaveAcesso.getModelo()) {
		case NFCE: case NFE:
			String versaoEvento = "1.00";
			builder.append("0000;").append(versaoEvento).append(";EVENTO\r\n");
			builder.append("1000;1\r\n");
			builder.append("2000;").append(versaoEvento).append("\r\n");
			// The NF-e Id embeds chaveAcesso.toString() while the CT-e Id uses getNoMask(); both
			// models write toString() in the key field.
			builder.append("2100;ID").append(tipoEvento).append(chaveAcesso.toString()).append("01;");
			builder.append(chaveAcesso.getUfEmitente().getCodIbge()).append(";").append(TIPO_AMBIENTE.fromValue(choiceBoxTpAmb.getValue()).getValue()).append(";")
					.append(cnpjEmissor).append(";").append(chaveAcesso.toString()).append(";").append(Data.formatarDataAtualWithTimezone()).append(";")
					.append(tipoEvento).append(";1;").append(versaoEvento).append("\r\n");
			builder.append("3100;").append(versaoEvento).append(";Cancelamento;;").append(justificativa).append("\r\n");
			builder.append("Fim\r\n");
			break;

		case CTE:
			String versaoEventoCTe = "3.00";
			builder.append("0000;").append(versaoEventoCTe).append(";EVENTO\r\n");
			builder.append("1000;ID").append(tipoEvento).append(chaveAcesso.getNoMask()).append("01;").append(chaveAcesso.getUfEmitente().getCodIbge()).append(";");
			builder.append(TIPO_AMBIENTE.fromValue(choiceBoxTpAmb.getValue()).getValue()).append(";").append(cnpjEmissor).append(";").append(chaveAcesso.toString()).append(";");
			builder.append(Data.formatarDataAtualWithTimezone()).append(";").append(tipoEvento).append(";1\r\n");
			builder.append("2000;").append(versaoEventoCTe).append(";").append("Cancelamento").append(";;").append(justificativa).append("\r\n");
			break;
		
		// An unhandled model leaves the builder empty, so an empty string is returned.
		default:
			LOGGER.error("Modelo nao suportado " + chaveAcesso.getModelo().toString());
			break;
	}


		return builder.toString();
	}

	/**
	 * ModalCancelamento calls this right after loading the form; handleGerarCancelamento needs it
	 * to hide the window.
	 */
	public void setStage(Stage stage) {
		this.stage = stage;		
	}
}
