/*
 * Instantiates controller classes by trying, in turn, a constructor taking MainContext, then one
 * taking PreferencesUtil filled from the context, then the no-argument constructor. It returns
 * null when none of them works.
 */
package br.com.zenmeren.util;

import br.com.zenmeren.me.util.PreferencesUtil;

import java.lang.reflect.InvocationTargetException;

import javafx.util.Callback;

import org.apache.log4j.Logger;

public class FXMLControllerFactory implements Callback<Class<?>, Object> {

	private static final Logger LOGGER = Logger.getLogger(FXMLControllerFactory.class);
	private final MainContext mainContext;

	public FXMLControllerFactory(MainContext mainContext) {
		this.mainContext = mainContext;
	}

	@Override
	public Object call(Class<?> controllerClass) {
		try {
			return controllerClass.getConstructor(MainContext.class).newInstance(mainContext);
		} catch (InvocationTargetException e) {
			// The constructor exists and failed: its cause is the error, not a missing constructor.
			throw new IllegalStateException(e.getCause());
		} catch (Exception e) {
			LOGGER.trace("Nao encontrado construtor com parametro MainContext em " + controllerClass.getName(), e);
			// Unlike the first attempt, any failure here, including an exception thrown by the
			// constructor itself, falls through to the no-argument attempt.
			try {
				return controllerClass.getConstructor(PreferencesUtil.class).newInstance(getPrefUtil());
			} catch (Exception e1) {
				LOGGER.trace("Nao encontrado construtor com parametro PreferencesUtil em " + controllerClass.getName(), e1);
				try {
					return controllerClass.newInstance();
				} catch (InstantiationException | IllegalAccessException e2) {
					LOGGER.error(e2.getMessage(), e2);
				}
			}
		}
		// Reached only when all three attempts fail; the last error has already been logged.
		return null;
	}

	public PreferencesUtil getPrefUtil() {
		return mainContext.getPrefUtil();
	}
}
