package org.java.plugin.extension.converter;

/**
 * Converts a value of type S to type T; the loader resolves any class names in the value.
 */
public interface Converter<S, T> {
	T convert(S value, ClassLoader loader);
}
