// Stand-in for the maker's framework resource bundle, written from its callers: the product's
// texts from its own resource file on the class path, with {0}-style arguments filled in.
package com.calvodex.ads.fw.i18n;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;

public class ADSResourceBundle extends ResourceBundle {

	public static final String BUNDLE = "O365Resources";

	private final ResourceBundle bundle;

	public ADSResourceBundle(Locale locale) {
		bundle = ResourceBundle.getBundle(BUNDLE, locale);
	}

	/**
	 * A key with no text gives the key itself, so a missing text shows up instead of failing.
	 */
	@Override
	public Object handleGetObject(String key) {
		return bundle.containsKey(key) ? bundle.getString(key) : key;
	}

	public String handleGetObject(String key, String[] args) {
		return MessageFormat.format(handleGetObject(key).toString(), (Object[]) args);
	}

	@Override
	public boolean containsKey(String key) {
		return bundle.containsKey(key);
	}

	@Override
	public Enumeration<String> getKeys() {
		return bundle.getKeys();
	}
}
