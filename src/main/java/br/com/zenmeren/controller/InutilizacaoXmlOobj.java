/*
 * Turns a number-voiding request (EInutilizacao) into an XML document and saves it as a file in
 * the configured input folder. inutilizar is the entry point. It calls getInutilizacao, which
 * switches on the request's model and builds the XML: makeFileInutilizacaoCTe for CT-e, with its
 * Id from montarId, and makeFileInutilizacaoNFe for NF-e and NFC-e. getInutilizacao returns the
 * file name and content in a map under the NOME_ARQUIVO and CONTEUDO_ARQUIVO keys. inutilizar then
 * writes that content under that name and reports the outcome as a boolean.
 */
package br.com.zenmeren.controller;

import br.com.zenmeren.cte3_00.InutCTeDocument;
import br.com.zenmeren.cte3_00.TInutCTe;
import br.com.zenmeren.cte3_00.TModCTCargaOS;
import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.dfeholder.enums.VERSAO_ME;
import br.com.zenmeren.me.entidade.EInutilizacao;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.model.xml.wrapper.support.XmlBeanUtil;
import br.com.zenmeren.nfe.InutNFeDocument;
import br.com.zenmeren.nfe.TAmb;
import br.com.zenmeren.nfe.TCodUfIBGE;
import br.com.zenmeren.nfe.TInutNFe;
import br.com.zenmeren.util.Arquivo;
import br.com.zenmeren.util.Texto;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

public final class InutilizacaoXmlOobj {

	private static final Logger LOGGER = Logger.getLogger(InutilizacaoXmlOobj.class);
	
	private static final String NOME_ARQUIVO = "fileName";
	private static final String CONTEUDO_ARQUIVO = "fileContent";
	
	private InutilizacaoXmlOobj() {
		
	}

	/**
	 * Returns an empty map after logging when the model is not CTE, NFE or NFCE; a null model
	 * makes the switch itself throw NullPointerException.
	 */
	private static Map<String, String> getInutilizacao(EInutilizacao inut){

		Map<String, String> mapInut = new ConcurrentHashMap<>();
		String fileContent = null;
		
		MODELO_ME modelo = inut.getModelo();		

		switch(modelo){
			case CTE:
				fileContent = makeFileInutilizacaoCTe(inut);
				Integer nIni = inut.getNIni();
				// A missing end number means a single number, so the name repeats the start: nIni
				// 10 with nFim null gives "inutcte2-10-10.xml".
				Integer nFim = inut.getNFim() != null ? inut.getNFim() : inut.getNIni();
				mapInut.put(NOME_ARQUIVO, String.format("inutcte2-%s-%s.xml", nIni, nFim));
				mapInut.put(CONTEUDO_ARQUIVO, fileContent);
				break;

			case NFE:
				fileContent = makeFileInutilizacaoNFe(inut);
				// Only the start number goes into the NF-e and NFC-e names, so any request
				// starting at 10 is named "inut-10.xml" or "inutNfce-10.xml".
				mapInut.put(NOME_ARQUIVO, String.format("inut-%s.xml",  inut.getNIni()));
				mapInut.put(CONTEUDO_ARQUIVO, fileContent);
				break;

			case NFCE:
				fileContent = makeFileInutilizacaoNFe(inut);
				mapInut.put(NOME_ARQUIVO, String.format("inutNfce-%s.xml",  inut.getNIni()));
				mapInut.put(CONTEUDO_ARQUIVO, fileContent);
				break;
			default:
				LOGGER.error("Modelo nao suportado " + modelo.getValue());
				break;
		}
		return mapInut;
	}
	
	/**
	 * Serves both NF-e and NFC-e, filling only the infInut fields below, then serializes the whole
	 * document with XmlBeanUtil.xmlText.
	 */
	private static String makeFileInutilizacaoNFe(EInutilizacao inut) {

		InutNFeDocument inutNFe = InutNFeDocument.Factory.newInstance();
		TInutNFe.InfInut infInut = inutNFe.addNewInutNFe().addNewInfInut();

		if (inut.getTpAmb() != null) {
			// 1=producao 2=homologacao
			infInut.setTpAmb(TAmb.Enum.forString(inut.getTpAmb().getValueString()));
		}

		infInut.setCUF(TCodUfIBGE.Enum.forString(inut.getUf().getCodIbgeString()));
		infInut.setAno(inut.getAnoString());
		infInut.setCNPJ(inut.getCnpjEmitString());
		infInut.setSerie(inut.getSerie().toString());
		infInut.setNNFIni(inut.getNIni().toString());
		// para inutilizar um documento unico usa-se o mesmo numero
		// como numero final.
		if (inut.getNFim() != null) {
			infInut.setNNFFin(inut.getNFim().toString());
		} else {
			infInut.setNNFFin(inut.getNIni().toString());
		}
		infInut.setXJust(inut.getJustificativa());

		return XmlBeanUtil.xmlText(inutNFe);

	}

	/**
	 * Sets the version from VERSAO_ME.CTE_3_00, the Id from montarId, the service text
	 * "INUTILIZAR" and model 57 whatever the request's model; getInutilizacao calls it only for
	 * CTE.
	 */
	private static String makeFileInutilizacaoCTe(EInutilizacao inut) {

		InutCTeDocument inutCTeDocument = InutCTeDocument.Factory.newInstance();
		TInutCTe tInutCTe = inutCTeDocument.addNewInutCTe();
		tInutCTe.setVersao(VERSAO_ME.CTE_3_00.getVersao());
		TInutCTe.InfInut infInut = tInutCTe.addNewInfInut();

		infInut.setId(montarId(inut));
		if (inut.getTpAmb() != null) {
			// 1=producao 2=homologacao
			infInut.setTpAmb(br.com.zenmeren.cte3_00.TAmb.Enum.forString(inut.getTpAmb().getValueString()));
		}

		infInut.setXServ("INUTILIZAR");
		infInut.setCUF(br.com.zenmeren.cte3_00.TCodUfIBGE.Enum.forString(inut.getUf().getCodIbgeString()));
		// Short.valueOf throws NumberFormatException when the year string is not a number within
		// the short range, and that exception leaves through getInutilizacao.
		infInut.setAno(Short.valueOf(inut.getAnoString()));
		infInut.setCNPJ(inut.getCnpjEmitString());
		infInut.setMod(TModCTCargaOS.X_57);
		infInut.setSerie(inut.getSerie().toString());
		infInut.setNCTIni(inut.getNIni().toString());
		// para inutilizar um documento unico usa-se o mesmo numero
		// como numero final.
		if (inut.getNFim() != null) {
			infInut.setNCTFin(inut.getNFim().toString());
		} else {
			infInut.setNCTFin(inut.getNIni().toString());
		}
		infInut.setXJust(inut.getJustificativa());

		return XmlBeanUtil.xmlText(inutCTeDocument);

	}

	/**
	 * Concatenates, with no separators, "ID", the UF IBGE code, the unmasked emitter CNPJ and the
	 * model code. It then adds the series passed to Texto.alinhaDireitaTruncado with width 3, and
	 * the start and end numbers with width 9, all with fill "0". A null end repeats the start.
	 */
	private static String montarId(EInutilizacao inut) {
		StringBuilder vBuilder = new StringBuilder();
		vBuilder.append("ID");
		vBuilder.append(inut.getUf().getCodIbge());
		vBuilder.append(inut.getCnpjEmit().getNoMask());
		vBuilder.append(inut.getModelo().getCodigoModelo());
		vBuilder.append(Texto.alinhaDireitaTruncado(inut.getSerie().toString(), 3, "0"));
		vBuilder.append(Texto.alinhaDireitaTruncado(inut.getNIni().toString(), 9, "0"));
		if (inut.getNFim() != null) {
			vBuilder.append(Texto.alinhaDireitaTruncado(inut.getNFim().toString(), 9, "0"));
		} else {
			vBuilder.append(Texto.alinhaDireitaTruncado(inut.getNIni().toString(), 9, "0"));
		}
		
		return vBuilder.toString();
	}
	
	/**
	 *
	 * Gera o arquivo de inutilizacao na pasta do integrador para ser processado.
	 *
	 * @param inut
	 * @return false quando o arquivo não pôde ser gravado
	 */
	public static boolean inutilizar(EInutilizacao inut) {

		// Called before the try, so an exception while building the XML reaches the caller instead
		// of becoming false.
		Map<String, String> mapInut = InutilizacaoXmlOobj.getInutilizacao(inut);

		try {
			String arquivoIntegracao = mapInut.get(CONTEUDO_ARQUIVO);

			String nomeDiretorio = MTPConfig.getInstancePadrao().getString(MTPConfig.MTP_KEYS.PASTA_ENTRADA);
			final String nomeArquivo = mapInut.get(NOME_ARQUIVO);
			File arquivo = new File(nomeDiretorio, nomeArquivo);
			Arquivo.garantirNaoConflito(arquivo, "-");
			Arquivo.salvarArquivo(arquivo, arquivoIntegracao, "UTF-8");// salva o conteudo em um arquivo na pasta do integrador
			return true;
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			return false;
		}
	}
	
}
