package org.java.plugin.extension.annotations;

import java.lang.annotation.Annotation;

/**
 * Makes Nullable instances for bindings, as Guice's Names does for Named.
 */
public class Nullables {
	private Nullables() {
	}

	/**
	 * Equal to, and with the same hash code as, {@code @Nullable(value)} written in code.
	 */
	public static Nullable nullable(final String value) {
		if (value == null) throw new NullPointerException("Nullable value must not be null");
		return new Nullable() {
			public String value() {
				return value;
			}

			public Class<? extends Annotation> annotationType() {
				return Nullable.class;
			}

			public int hashCode() {
				// As Annotation.hashCode specifies for a single member named "value".
				return (127 * "value".hashCode()) ^ value.hashCode();
			}

			public boolean equals(Object o) {
				return o instanceof Nullable && value.equals(((Nullable) o).value());
			}

			public String toString() {
				return "@" + Nullable.class.getName() + "(value=" + value + ")";
			}
		};
	}
}
