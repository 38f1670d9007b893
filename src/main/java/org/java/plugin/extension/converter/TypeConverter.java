package org.java.plugin.extension.converter;

import java.lang.reflect.Type;

import org.java.plugin.extension.AllPluginsClassLoader;

/**
 * Resolves the type names that converter extensions give as "source" and "target".
 */
public class TypeConverter {
	private TypeConverter() {
	}

	/**
	 * Loads the named class from any plugin, or else from the parent class loader.
	 */
	public static Type getType(String className) {
		try {
			return AllPluginsClassLoader.getInstance().loadClass(className);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Unknown type " + className, e);
		}
	}
}
