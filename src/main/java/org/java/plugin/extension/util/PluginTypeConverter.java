package org.java.plugin.extension.util;

import com.google.inject.TypeLiteral;
import com.google.inject.spi.TypeConverter;

import java.lang.reflect.Type;

import org.java.plugin.extension.converter.Converter;
import org.java.plugin.extension.converter.ConverterGraph;

/**
 * Converts extension parameter strings through the converter graph, with the plugin's class loader.
 */
public class PluginTypeConverter implements TypeConverter {
	private final ClassLoader loader;
	private final ConverterGraph converterGraph;

	public PluginTypeConverter(ClassLoader loader, ConverterGraph converterGraph) {
		this.loader = loader;
		this.converterGraph = converterGraph;
	}

	/**
	 * For a type that no converter targets, such as a supertype, a String target assignable to it
	 * is used.
	 */
	@SuppressWarnings("unchecked")
	public Object convert(String value, TypeLiteral<?> toType) {
		Converter converter = converterGraph.getConverter(String.class, toType.getType());
		if (converter == null) {
			for (Type target : converterGraph.getTargetTypes(String.class)) {
				if (toType.getRawType().isAssignableFrom(TypeLiteral.get(target).getRawType())) {
					converter = converterGraph.getConverter(String.class, target);
					break;
				}
			}
		}
		if (converter == null) {
			throw new IllegalArgumentException("No converter from String to " + toType);
		}
		return converter.convert(value, loader);
	}
}
