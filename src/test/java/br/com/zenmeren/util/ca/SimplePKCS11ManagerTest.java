package br.com.zenmeren.util.ca;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opens a SoftHSM2 token. SoftHSM2 finds its config only through the SOFTHSM2_CONF environment
 * variable, which a running JVM cannot set for itself, so the token is opened in a child JVM (main
 * below) started with that variable.
 */
class SimplePKCS11ManagerTest {

	private static final String[] BIBLIOTECAS = { "/usr/lib/softhsm/libsofthsm2.so",
			"/usr/lib/x86_64-linux-gnu/softhsm/libsofthsm2.so" };

	@TempDir
	Path pasta;

	/** Child JVM: args slot, PIN and library; exit 0 when the key store opens. */
	public static void main(String[] args) {
		try {
			SimplePKCS11Manager.getInstance().getPKCS11KeyStore(Integer.parseInt(args[0]), args[1], args[2], true);
			System.exit(0);
		} catch (Exception e) {
			for (Throwable t = e; t != null; t = t.getCause()) {
				System.out.println(t);
			}
			System.exit(1);
		}
	}

	@Test
	void abreComOPinCertoEFalhaComOErrado() throws Exception {
		String biblioteca = null;
		for (String caminho : BIBLIOTECAS) {
			if (biblioteca == null && new File(caminho).isFile()) {
				biblioteca = caminho;
			}
		}
		assertNotNull(biblioteca, "softhsm2 nao instalado");

		Path tokens = pasta.resolve("tokens");
		Path conf = pasta.resolve("softhsm2.conf");
		Files.writeString(conf, "directories.tokendir = " + tokens + "\nobjectstore.backend = file\nlog.level = ERROR\n");

		// SoftHSM2 numbers the slot from the random token serial; SunPKCS11 takes only int slots,
		// so the token is made again until its slot fits.
		long slot;
		do {
			FileUtils.deleteDirectory(tokens.toFile());
			Files.createDirectories(tokens);
			String saida = executar(0, conf, "softhsm2-util", "--init-token", "--free", "--label", "t", "--pin", "1234", "--so-pin", "1234");
			Matcher matcher = Pattern.compile("reassigned to slot (\\d+)").matcher(saida);
			assertTrue(matcher.find(), saida);
			slot = Long.parseLong(matcher.group(1));
		} while (slot > Integer.MAX_VALUE);

		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String classpath = System.getProperty("java.class.path");
		String classe = SimplePKCS11ManagerTest.class.getName();

		executar(0, conf, java, "-cp", classpath, classe, String.valueOf(slot), "1234", biblioteca);
		String erro = executar(1, conf, java, "-cp", classpath, classe, String.valueOf(slot), "4321", biblioteca);
		assertTrue(erro.contains("CKR_PIN_INCORRECT"), erro);
	}

	/** Runs with SOFTHSM2_CONF set, checks the exit code and returns the output. */
	private String executar(int codigoEsperado, Path conf, String... comando) throws IOException, InterruptedException {
		ProcessBuilder builder = new ProcessBuilder(comando).redirectErrorStream(true);
		builder.environment().put("SOFTHSM2_CONF", conf.toString());
		Process processo = builder.start();
		String saida = new String(processo.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(processo.waitFor(60, TimeUnit.SECONDS), saida);
		assertEquals(codigoEsperado, processo.exitValue(), saida);
		return saida;
	}
}
