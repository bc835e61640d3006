package br.com.zenmeren.afp;

/**
 * Fábrica simples: cria instâncias pelo construtor sem argumentos da classe.
 */
public final class FactoryUtil {

	private static final FactoryUtil FACTORY = new FactoryUtil();

	private FactoryUtil() {
	}

	public static FactoryUtil getFactory() {
		return FACTORY;
	}

	/**
	 * Falhas de criação viram IllegalStateException.
	 */
	public Object get(Class<?> classe) {
		try {
			return classe.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Não foi possível criar " + classe.getName(), e);
		}
	}

}
