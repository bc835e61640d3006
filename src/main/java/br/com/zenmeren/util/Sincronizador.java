/*
 * Contract for synchronizing peripheral configurations: list them (optionally only active ones),
 * save one into a local directory, and build a PerifericoDTO from local preferences. It inherits
 * HttpAuthenticationAware.
 */
package br.com.zenmeren.util;

import br.com.zenmeren.config.dto.PerifericoDTO;
import br.com.zenmeren.me.util.PreferencesUtil;

import java.io.File;
import java.io.IOException;

public interface Sincronizador extends HttpAuthenticationAware  {

	PerifericoDTO[] listarConfiguracoes(boolean somenteAtivos) throws IOException;

	void salvarConfiguracaoLocal(File dirConfiguracoes, PerifericoDTO periferico) throws IOException;

	PerifericoDTO montarDTO(PreferencesUtil preferencesUtil) throws IOException;

}
