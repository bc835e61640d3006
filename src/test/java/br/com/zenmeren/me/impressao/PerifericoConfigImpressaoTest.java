/*
 * Points MTPConfig at a temporary root and stores a custom NFE model and a logo for one CNPJ, both
 * from temporary files. Checks that both are still found after the source files are deleted. Only
 * the dame name, not the subdame name, must count as customised. MTPConfig.removerDamesCustom must
 * remove both files.
 */
package br.com.zenmeren.me.impressao;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.zenmeren.dfeholder.enums.MODELO_ME;
import br.com.zenmeren.me.util.MTPConfig;
import br.com.zenmeren.util.UCpfCnpj;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PerifericoConfigImpressaoTest {

	@TempDir
	Path pasta;

	@AfterEach
	void restaurarPastaRaiz() {
		MTPConfig.setPastaRaiz(null);
	}

	@Test
	void modeloPersonalizadoELogoEncontradosERemovidos() throws Exception {
		MTPConfig.setPastaRaiz(pasta.toFile());
		UCpfCnpj cnpj = new UCpfCnpj("11.222.333/0001-81");
		PerifericoConfigImpressao config = PerifericoConfigImpressao.getInstance();

		File temporario = Files.writeString(pasta.resolve("tmp.jasper"), "modelo").toFile();
		config.setDameFromModelo(cnpj, temporario, MODELO_ME.NFE);
		// Deleting the source shows that the config keeps its own copy, not the path it was given.
		assertTrue(temporario.delete());
		File logo = Files.writeString(pasta.resolve("tmp.jpg"), "logo").toFile();
		config.setLogo(cnpj, logo);
		assertTrue(logo.delete());
		assertNotNull(config.getLogo(cnpj));

		// With true the stored custom model comes back; the same call with false returns null
		// below.
		File dame = config.getDameFromModelo(cnpj, MODELO_ME.NFE, true);
		assertNotNull(dame);
		assertEquals("modelo", Files.readString(dame.toPath(), StandardCharsets.UTF_8));
		assertTrue(config.isDameCustomizado(DocumentoAuxiliar.JASPER_DAME_OLD.getNomeDameCustom(), cnpj, dame));
		assertFalse(config.isDameCustomizado(DocumentoAuxiliar.JASPER_DAME_OLD.getNomeSubdameCustom(), cnpj, dame));
		assertNull(config.getDameFromModelo(cnpj, MODELO_ME.NFE, false));

		// Removal is keyed by the unmasked CNPJ, while the config calls above used a UCpfCnpj
		// built from the masked text, so both forms must reach the same files.
		MTPConfig.removerDamesCustom(cnpj.getNoMask());
		assertNull(config.getDameFromModelo(cnpj, MODELO_ME.NFE, true));
		assertFalse(dame.exists());
		assertNull(config.getLogo(cnpj));
	}
}
