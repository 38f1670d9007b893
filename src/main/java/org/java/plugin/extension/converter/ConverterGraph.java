package org.java.plugin.extension.converter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Registered converters as edges between types. Where no converter goes directly from one type to
 * another, a chain along the shortest path of converters does.
 */
public class ConverterGraph {
	private final Map<Type, Map<Type, Converter>> edges = new LinkedHashMap<Type, Map<Type, Converter>>();

	/**
	 * Replaces any converter registered before for the same source and target.
	 */
	public void registerConverter(Type source, Type target, Converter converter) {
		Map<Type, Converter> targets = edges.get(source);
		if (targets == null) {
			targets = new LinkedHashMap<Type, Converter>();
			edges.put(source, targets);
		}
		targets.put(target, converter);
	}

	/**
	 * Returns null when no path leads from source to target.
	 */
	@SuppressWarnings("unchecked")
	public Converter getConverter(Type source, Type target) {
		Map<Type, Type> previous = paths(source);
		if (!previous.containsKey(target)) {
			return null;
		}
		final LinkedList<Converter> chain = new LinkedList<Converter>();
		Type to = target;
		do {
			Type from = previous.get(to);
			chain.addFirst(edges.get(from).get(to));
			to = from;
		} while (!to.equals(source));
		if (chain.size() == 1) {
			return chain.getFirst();
		}
		return new Converter() {
			public Object convert(Object value, ClassLoader loader) {
				for (Converter converter : chain) {
					value = converter.convert(value, loader);
				}
				return value;
			}
		};
	}

	/**
	 * Every type that some chain of converters reaches from source.
	 */
	public List<Type> getTargetTypes(Type source) {
		return new ArrayList<Type>(paths(source).keySet());
	}

	/**
	 * A new list of the target types of all registered converters.
	 */
	public List<Type> getTargetTypes() {
		List<Type> types = new ArrayList<Type>();
		for (Map<Type, Converter> targets : edges.values()) {
			for (Type target : targets.keySet()) {
				if (!types.contains(target)) {
					types.add(target);
				}
			}
		}
		return types;
	}

	/**
	 * Breadth-first search from source: each reached type maps to the type it is reached from.
	 */
	private Map<Type, Type> paths(Type source) {
		Map<Type, Type> previous = new LinkedHashMap<Type, Type>();
		LinkedList<Type> queue = new LinkedList<Type>();
		queue.add(source);
		while (!queue.isEmpty()) {
			Type from = queue.removeFirst();
			Map<Type, Converter> targets = edges.get(from);
			if (targets == null) {
				continue;
			}
			for (Type to : targets.keySet()) {
				if (!previous.containsKey(to)) {
					previous.put(to, from);
					queue.add(to);
				}
			}
		}
		return previous;
	}
}
