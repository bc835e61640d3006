package br.com.zenmeren.model.xml.wrapper.support;

import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;

/**
 * Texto XML de documentos XMLBeans, com a declaracao XML e o namespace do documento como padrao
 * (sem prefixo).
 */
public final class XmlBeanUtil {

	private static final String DECLARACAO_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	private XmlBeanUtil() {

	}

	public static String xmlText(XmlObject documento) {
		XmlOptions opcoes = new XmlOptions();
		opcoes.setUseDefaultNamespace();
		opcoes.setSaveAggressiveNamespaces();
		return DECLARACAO_XML + documento.xmlText(opcoes);
	}
}
