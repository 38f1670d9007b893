package org.java.plugin;

import java.util.Locale;

import org.java.plugin.util.ResourceManager;

/**
 * The project's own JpfException, which takes the place of the JPF 1.5 jar's class of this name:
 * it keeps every member of that class and adds a constructor that takes a plain message.
 */
public abstract class JpfException extends Exception {
	private final String packageName;
	private final String messageKey;
	private final Object data;

	protected JpfException(String packageName, String messageKey, Object data, Throwable cause) {
		super(ResourceManager.getMessage(packageName, messageKey, data), cause);
		this.packageName = packageName;
		this.messageKey = messageKey;
		this.data = data;
	}

	protected JpfException(String message, Throwable cause) {
		super(message, cause);
		this.packageName = null;
		this.messageKey = null;
		this.data = null;
	}

	/**
	 * A plain message is the same in every locale.
	 */
	public String getMessage(Locale locale) {
		if (messageKey == null) {
			return getMessage();
		}
		return ResourceManager.getMessage(packageName, messageKey, locale, data);
	}
}
