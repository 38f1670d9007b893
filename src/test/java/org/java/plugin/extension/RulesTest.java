/*
 * Unit tests of the rules the plugin system rests on, each test building its own objects:
 * ConverterGraph choosing the path with the fewest converters, TypeMatchers.superclassesOf,
 * PluginTypeConverter falling back to a target that is assignable to the requested type, and
 * Nullables.nullable matching an annotation written in code.
 */
package org.java.plugin.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matcher;

import java.io.File;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;

import org.java.plugin.extension.annotations.Nullable;
import org.java.plugin.extension.annotations.Nullables;
import org.java.plugin.extension.converter.Converter;
import org.java.plugin.extension.converter.ConverterGraph;
import org.java.plugin.extension.util.PluginTypeConverter;
import org.java.plugin.extension.util.TypeMatchers;
import org.junit.Test;

/**
 * The rules that the jobs rest on: converter paths, type matching and Nullable keys.
 */
public class RulesTest {
	/**
	 * Read back by reflection in nullableKeyEqualsTheWrittenAnnotation and compared with what
	 * Nullables.nullable builds.
	 */
	@Nullable("note")
	private String written;

	@Test
	public void converterGraphPrefersTheShortestPath() {
		ConverterGraph graph = new ConverterGraph();
		Converter<Object, String> append = (value, loader) -> value + "+";
		Converter<Object, String> direct = (value, loader) -> value + "!";
		graph.registerConverter(String.class, Integer.class, append);
		graph.registerConverter(Integer.class, Long.class, append);
		graph.registerConverter(Long.class, Double.class, append);
		graph.registerConverter(String.class, Long.class, direct);
		// Long is one step from String through direct, so the path is String to Long to Double:
		// "x" becomes "x!" and then "x!+", not "x+++" along the three-step path.
		assertEquals("x!+", graph.getConverter(String.class, Double.class).convert("x", null));
		// A path of one step returns the registered converter itself, not a wrapper around it.
		assertSame(direct, graph.getConverter(String.class, Long.class));
		// No edge leaves Double, so the search reaches nothing and the result is null.
		assertNull(graph.getConverter(Double.class, String.class));
		// String itself is not in the list, because no edge leads back to it.
		assertEquals(new HashSet<>(Arrays.asList(Integer.class, Long.class, Double.class)),
				new HashSet<>(graph.getTargetTypes(String.class)));
	}

	@Test
	public void superclassesOfMatchesTheTypeAndItsSupertypes() {
		Matcher<TypeLiteral<?>> matcher = TypeMatchers.superclassesOf(TypeLiteral.get(File.class));
		// File extends Object and implements Serializable and Comparable, so each of them matches,
		// while String is unrelated to File.
		for (Class<?> type : Arrays.asList(File.class, Object.class, Serializable.class, Comparable.class)) {
			assertTrue(type.getName(), matcher.matches(TypeLiteral.get(type)));
		}
		assertFalse(matcher.matches(TypeLiteral.get(String.class)));
	}

	@Test
	public void pluginTypeConverterConvertsToASupertypeOfATarget() {
		ConverterGraph graph = new ConverterGraph();
		graph.registerConverter(String.class, File.class, (Converter<String, File>) (value, loader) -> new File(value));
		// No converter targets Comparable, so PluginTypeConverter picks the File target, which is
		// assignable to Comparable, and returns new File("p").
		assertEquals(new File("p"), new PluginTypeConverter(null, graph).convert("p", TypeLiteral.get(Comparable.class)));
	}

	@Test
	public void nullableKeyEqualsTheWrittenAnnotation() throws Exception {
		Nullable annotation = getClass().getDeclaredField("written").getAnnotation(Nullable.class);
		// Equality holds both ways and the hash codes match, so a key built with Nullables finds a
		// binding written as @Nullable, and the reverse.
		assertEquals(annotation, Nullables.nullable("note"));
		assertEquals(Nullables.nullable("note"), annotation);
		assertEquals(annotation.hashCode(), Nullables.nullable("note").hashCode());
		assertNotEquals(annotation, Nullables.nullable("other"));
	}
}
