/*
 * Contract for a boolean check that accepts a Boolean callback, plus HttpAuthenticationAware.
 */
package br.com.zenmeren.util;

import java.util.function.Consumer;

public interface Verificador extends HttpAuthenticationAware {
	boolean verificar(Consumer<Boolean> loadingFn);
}
