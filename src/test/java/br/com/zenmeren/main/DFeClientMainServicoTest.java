/*
 * Starts DFeClientMain with -serviceonly in a child JVM on a temporary data folder and waits until
 * it has created sistema.properties. It then starts a second process on the same folder. That
 * process must print the already-running message and exit with 0 while the first keeps running.
 * Both processes are force-killed in finally.
 */
package br.com.zenmeren.main;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Service start in real child JVMs: a second "-serviceonly" process exits while the first holds the instance lock.
 */
class DFeClientMainServicoTest {

	@TempDir
	Path pasta;

	@Test
	void segundaInstanciaTerminaEnquantoAPrimeiraTemOLock() throws Exception {
		File saidaPrimeira = pasta.resolve("primeira.log").toFile();
		Process primeira = iniciar(saidaPrimeira);
		Process segunda = null;
		try {
			// sistema.properties is created in the data folder only after the lock is taken.
			long limite = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
			// Polls every 200 ms and stops early if the first process dies, so a crash is reported
			// with its log instead of after the full 60 s.
			while (!Files.exists(pasta.resolve("dados/sistema.properties")) && primeira.isAlive() && System.nanoTime() < limite) {
				Thread.sleep(200);
			}
			assertTrue(primeira.isAlive(), () -> "a primeira instancia terminou: " + ler(saidaPrimeira));
			assertTrue(Files.exists(pasta.resolve("dados/sistema.properties")), () -> "sem lock em 60 s: " + ler(saidaPrimeira));

			File saidaSegunda = pasta.resolve("segunda.log").toFile();
			segunda = iniciar(saidaSegunda);

			assertTrue(segunda.waitFor(60, TimeUnit.SECONDS), () -> "a segunda instancia nao terminou: " + ler(saidaSegunda));
			// Exit code 0 means the second instance ends normally, not with an error status.
			assertEquals(0, segunda.exitValue());
			assertTrue(ler(saidaSegunda).contains("Já existe uma instância rodando"), () -> ler(saidaSegunda));
			assertTrue(primeira.isAlive(), () -> ler(saidaPrimeira));
		} finally {
			if (segunda != null) {
				segunda.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			}
			// The first instance is still running at this point, so it has to be killed; waitFor
			// caps the wait at 10 s so cleanup cannot hang.
			primeira.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
	}

	/** "java -serviceonly" with the javafx jars of the test classpath on the module path, output to the file given. */
	private Process iniciar(File saida) throws IOException {
		List<String> modulos = new ArrayList<>();
		List<String> classes = new ArrayList<>();
		for (String entrada : System.getProperty("java.class.path").split(File.pathSeparator)) {
			(new File(entrada).getName().startsWith("javafx-") ? modulos : classes).add(entrada);
		}
		List<String> comando = new ArrayList<>();
		comando.add(Path.of(System.getProperty("java.home"), "bin", "java").toString());
		comando.add("--module-path");
		comando.add(String.join(File.pathSeparator, modulos));
		comando.add("--add-modules");
		comando.add("javafx.controls,javafx.fxml");
		comando.add("-cp");
		comando.add(String.join(File.pathSeparator, classes));
		// The child's data folder is the dados subfolder of the temporary directory, and its
		// working directory is the temporary directory itself.
		comando.add("-Ddfeclient.dataDir=" + pasta.resolve("dados"));
		comando.add("-Djava.awt.headless=true");
		comando.add(DFeClientMain.class.getName());
		comando.add("-serviceonly");
		// stderr is merged into the log file, so ler shows both streams in the assertion messages.
		return new ProcessBuilder(comando).directory(pasta.toFile()).redirectErrorStream(true).redirectOutput(saida).start();
	}

	private static String ler(File arquivo) {
		try {
			return new String(Files.readAllBytes(arquivo.toPath()), StandardCharsets.UTF_8);
		} catch (IOException e) {
			// A read error becomes the returned text, so a failing assertion still shows a message
			// instead of throwing a second exception.
			return e.toString();
		}
	}
}
