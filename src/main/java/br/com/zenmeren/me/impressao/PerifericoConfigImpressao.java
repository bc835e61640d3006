package br.com.zenmeren.me.impressao;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Arquivos de impressao de cada empresa sob a pasta raiz: os modelos Jasper personalizados em
 * dames/<cnpj>/ (com os nomes de DocumentoAuxiliar) e a logomarca em dames/<cnpj>/logo.jpg, que a
 * remocao da empresa apaga junto. Os arquivos recebidos sao copiados, pois quem chama os apaga em
 * seguida.
 */
public final class PerifericoConfigImpressao {

	private static final Logger LOGGER = Logger.getLogger(PerifericoConfigImpressao.class);

	private static final String PASTA_DAMES = "dames";
	private static final String EXTENSAO_JASPER = ".jasper";
	private static final String ARQUIVO_LOGO = "logo.jpg";

	private static final PerifericoConfigImpressao INSTANCE = new PerifericoConfigImpressao();

	private PerifericoConfigImpressao() {

	}

	public static PerifericoConfigImpressao getInstance() {
		return INSTANCE;
	}

	public void setDameFromModelo(UCpfCnpj cnpj, File dame, MODELO_ME modelo) {
		copiar(dame, arquivoDame(cnpj, modelo, true));
	}

	public void setSubdameFromModelo(UCpfCnpj cnpj, File subdame, MODELO_ME modelo) {
		copiar(subdame, arquivoDame(cnpj, modelo, false));
	}

	/**
	 * O modelo (principal true) ou submodelo guardado para a empresa, ou null se nao houver.
	 */
	public File getDameFromModelo(UCpfCnpj cnpj, MODELO_ME modelo, boolean principal) {
		File dame = arquivoDame(cnpj, modelo, principal);
		return dame != null && dame.isFile() ? dame : null;
	}

	/**
	 * Personalizado e o arquivo que esta na pasta de modelos da empresa com nome iniciado pelo
	 * prefixo.
	 */
	public boolean isDameCustomizado(String prefixo, UCpfCnpj cnpj, File dame) {
		return dame != null && dame.isFile() && pastaDames(cnpj).equals(dame.getAbsoluteFile().getParentFile())
				&& dame.getName().startsWith(prefixo);
	}

	public void setLogo(UCpfCnpj cnpj, File logo) {
		copiar(logo, arquivoLogo(cnpj));
	}

	public File getLogo(UCpfCnpj cnpj) {
		File logo = arquivoLogo(cnpj);
		return logo.isFile() ? logo : null;
	}

	private File pastaDames(UCpfCnpj cnpj) {
		return new File(new File(MTPConfig.getPastaRaiz(), PASTA_DAMES), cnpj.getNoMask()).getAbsoluteFile();
	}

	/**
	 * Null quando o modelo nao tem documento auxiliar ou nao tem esse modelo (principal ou sub).
	 */
	private File arquivoDame(UCpfCnpj cnpj, MODELO_ME modelo, boolean principal) {
		DocumentoAuxiliar documento = DocumentoAuxiliar.fromModelo(modelo);
		if (documento == null) {
			return null;
		}
		String nome = principal ? documento.getNomeDameCustom() : documento.getNomeSubdameCustom();
		return nome == null ? null : new File(pastaDames(cnpj), nome + EXTENSAO_JASPER);
	}

	private File arquivoLogo(UCpfCnpj cnpj) {
		return new File(pastaDames(cnpj), ARQUIVO_LOGO);
	}

	private void copiar(File origem, File destino) {
		if (destino == null) {
			LOGGER.warn("Modelo de impressao nao suportado; arquivo ignorado: " + origem);
			return;
		}
		try {
			FileUtils.copyFile(origem, destino);
		} catch (IOException e) {
			LOGGER.error("Falha ao copiar " + origem + " para " + destino, e);
		}
	}
}
