package org.java.plugin.extension.converter;

import java.lang.reflect.Type;

/**
 * A converter that names its own source and target types.
 */
public interface ExtendedConverter<S, T> extends Converter<S, T> {
	Type getSource();

	Type getTarget();
}
