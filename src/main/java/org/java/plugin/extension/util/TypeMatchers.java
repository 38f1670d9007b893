package org.java.plugin.extension.util;

import com.google.inject.TypeLiteral;
import com.google.inject.matcher.AbstractMatcher;
import com.google.inject.matcher.Matcher;

/**
 * Matchers of types for Guice type converters.
 */
public class TypeMatchers {
	private TypeMatchers() {
	}

	/**
	 * Matches the given type and every class and interface that it extends or implements.
	 */
	public static Matcher<TypeLiteral<?>> superclassesOf(final TypeLiteral<?> type) {
		return new AbstractMatcher<TypeLiteral<?>>() {
			public boolean matches(TypeLiteral<?> candidate) {
				return candidate.getRawType().isAssignableFrom(type.getRawType());
			}

			public String toString() {
				return "superclassesOf(" + type + ")";
			}
		};
	}
}
