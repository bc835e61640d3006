/*
 * Checks the inutilization request that InutilizacaoXmlOobj.inutilizar writes into PASTA_ENTRADA,
 * for NF-e and for CT-e. It points only the data folder at a temporary one, without starting
 * JavaFX, and sets PASTA_ENTRADA to an entrada subfolder. Each test reads the produced file by its
 * expected name and looks for each element the fields of the request should yield.
 */
package br.com.zenmeren.controller;

import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.TesteFx;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.TIPO_AMBIENTE;
import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;
import br.com.zenmeren.util.UF;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InutilizacaoXmlOobjTest {

	/**
	 * The same CNPJ is expected in the CNPJ element and, for CT-e, inside the Id.
	 */
	private static final String CNPJ = "11222333000181";

	@TempDir
	Path dados;

	private Path entrada;

	@BeforeEach
	void configurarPastaEntrada() throws Exception {
		TesteFx.apontarPastaDados(dados);
		entrada = Files.createDirectory(dados.resolve("entrada"));
		// inutilizar writes its file here, so each test reads from entrada.
		MTPConfig.getInstancePadrao().setProperty(MTPConfig.MTP_KEYS.PASTA_ENTRADA, entrada.toString());
	}

	/**
	 * Every field is fixed except the model and the final number, which may be null.
	 */
	private EInutilizacao pedido(MODELO_ME modelo, Integer nFim) {
		EInutilizacao inut = new EInutilizacao();
		inut.setCnpjEmit(new UCpfCnpj(CNPJ));
		inut.setAno(2024);
		inut.setModelo(modelo);
		inut.setUf(UF.SP);
		inut.setTpAmb(TIPO_AMBIENTE.HOMOLOGACAO);
		inut.setJustificativa("Numeracao pulada por falha no sistema");
		inut.setSerie(1);
		inut.setNIni(25);
		inut.setNFim(nFim);
		return inut;
	}

	@Test
	void inutilizacaoNFe() throws Exception {
		// The NF-e file is named after the initial number, 25, giving inut-25.xml.
		InutilizacaoXmlOobj.inutilizar(pedido(MODELO_ME.NFE, 30));

		String xml = Files.readString(entrada.resolve("inut-25.xml"), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<inutNFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">"), xml);
		// Year 2024 is written as 24, UF.SP as cUF 35 and HOMOLOGACAO as tpAmb 2.
		for (String elemento : new String[] { "<tpAmb>2</tpAmb>", "<cUF>35</cUF>", "<ano>24</ano>", "<CNPJ>" + CNPJ + "</CNPJ>",
				"<serie>1</serie>", "<nNFIni>25</nNFIni>", "<nNFFin>30</nNFFin>",
				"<xJust>Numeracao pulada por falha no sistema</xJust>" }) {
			assertTrue(xml.contains(elemento), elemento + " em " + xml);
		}
	}

	@Test
	void inutilizacaoCTeDeUmNumero() throws Exception {
		// With no final number the range is the single number 25, as the file name inutcte2-25-25
		// and nCTFin show.
		InutilizacaoXmlOobj.inutilizar(pedido(MODELO_ME.CTE, null));

		String xml = Files.readString(entrada.resolve("inutcte2-25-25.xml"), StandardCharsets.UTF_8);
		assertTrue(xml.contains("<inutCTe versao=\"3.00\" xmlns=\"http://www.portalfiscal.inf.br/cte\">"), xml);
		// ID, cUF, CNPJ, modelo, serie (3), numero inicial e final (9 cada)
		assertTrue(xml.contains("<infInut Id=\"ID35" + CNPJ + "57001000000025000000025\">"), xml);
		for (String elemento : new String[] { "<tpAmb>2</tpAmb>", "<xServ>INUTILIZAR</xServ>", "<cUF>35</cUF>", "<ano>24</ano>",
				"<CNPJ>" + CNPJ + "</CNPJ>", "<mod>57</mod>", "<serie>1</serie>", "<nCTIni>25</nCTIni>", "<nCTFin>25</nCTFin>",
				"<xJust>Numeracao pulada por falha no sistema</xJust>" }) {
			assertTrue(xml.contains(elemento), elemento + " em " + xml);
		}
	}
}
