package br.com.zenmeren.util.ca;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;

/**
 * Acesso a tokens e cartoes A3 pelo provedor SunPKCS11 do JDK. Guarda um provedor por biblioteca e
 * slot.
 */
public final class SimplePKCS11Manager {

	private static final SimplePKCS11Manager INSTANCE = new SimplePKCS11Manager();

	private final Map<String, Provider> providers = new HashMap<>();

	private SimplePKCS11Manager() {

	}

	public static SimplePKCS11Manager getInstance() {
		return INSTANCE;
	}

	/**
	 * Abre o KeyStore do token com o PIN. Com recarregar true o provedor e configurado de novo, e
	 * assim um token trocado ou reconectado e lido outra vez.
	 */
	public synchronized KeyStore getPKCS11KeyStore(int slot, String pin, String library, boolean recarregar)
			throws GeneralSecurityException, IOException {
		String config = "--name=DFeClient\nlibrary=" + library + "\nslot=" + slot;
		Provider provider = providers.get(config);
		if (provider == null || recarregar) {
			provider = Security.getProvider("SunPKCS11").configure(config);
			providers.put(config, provider);
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS11", provider);
		keyStore.load(null, pin.toCharArray());
		return keyStore;
	}
}
