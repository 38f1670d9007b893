/*
 * Creates instances for plugin extensions through Guice, giving each extension a cached child
 * injector whose bindings come from the extension's parameters and from the String converters in
 * the converter graph. A lifecycle listener registered in the constructor reacts to each plugin
 * activation by building a new child of the current injector from the plugin's modules plus one
 * provider module per extension with a class, and storing it as the shared injector.
 * createFromExtension activates the declaring plugin if needed, fetches or creates the extension's
 * injector, loads the class through the plugin's class loader and asks that injector for an
 * instance. Converters are read when an extension injector is configured, so they must be
 * registered before that injector is first built.
 */
package org.java.plugin.extension;

import com.google.inject.AbstractModule;
import com.google.inject.Binder;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.matcher.Matcher;
import com.google.inject.name.Names;
import com.google.inject.util.Providers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.java.plugin.JpfException;
import org.java.plugin.Plugin;
import org.java.plugin.PluginController;
import org.java.plugin.PluginLifecycleException;
import org.java.plugin.extension.annotations.Nullable;
import org.java.plugin.extension.annotations.Nullables;
import org.java.plugin.extension.converter.Converter;
import org.java.plugin.extension.converter.ConverterGraph;
import org.java.plugin.extension.converter.ExtendedConverter;
import org.java.plugin.extension.converter.TypeConverter;
import org.java.plugin.extension.util.PluginTypeConverter;
import org.java.plugin.extension.util.TypeMatchers;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.ParameterMultiplicity;
import org.java.plugin.registry.PluginDescriptor;

@Singleton
public class InstanceFactory {
	private static final Provider NULL_PROVIDER = new Provider() {
		public Object get() {
			return null;
		}
	};
	/**
	 * Only the keys are consulted (containsKey); the Boolean values are never read.
	 */
	private static final Map<Class, Boolean> EXCLUDED_CONVERTERS = new HashMap<Class, Boolean>();
	/**
	 * Read by getInstance, which fails while this is still null.
	 */
	@Inject private static InstanceFactory instance;
	private final Log log = LogFactory.getLog(InstanceFactory.class);
	/**
	 * Not final: each plugin activation replaces it with a child carrying that plugin's bindings.
	 */
	private Injector injector;
	private final PluginController controller;
	private ConverterGraph converterGraph;
	/**
	 * Lazily filled by getInjector, one injector per extension; entries are never removed here.
	 */
	private final Map<Extension, Injector> childInjectors;
	/**
	 * Classes that already received an unannotated binding, so only the first extension declaring
	 * a class gets the plain key.
	 */
	private final Map<Class, Boolean> boundClasses;
	private boolean autoActivate = true;

    static {
		// Guice already converts constant strings to these types itself, so they are pruned from
		// the per-extension converter registrations in ExtensionModule.
		EXCLUDED_CONVERTERS.put(Boolean.class, false);
		EXCLUDED_CONVERTERS.put(Character.class, false);
		EXCLUDED_CONVERTERS.put(Byte.class, false);
		EXCLUDED_CONVERTERS.put(Short.class, false);
		EXCLUDED_CONVERTERS.put(Integer.class, false);
		EXCLUDED_CONVERTERS.put(Long.class, false);
		EXCLUDED_CONVERTERS.put(Float.class, false);
		EXCLUDED_CONVERTERS.put(Double.class, false);
		EXCLUDED_CONVERTERS.put(Class.class, false);
		EXCLUDED_CONVERTERS.put(Enum.class, false);
    }

	/**
	 * The activation listener is attached here, so only activations after construction rebuild the
	 * injector.
	 */
	@Inject
	public InstanceFactory(Injector injector, PluginController controller, ConverterGraph converterGraph) {
		this.injector = injector;
		this.controller = controller;
		this.converterGraph = converterGraph;

		this.childInjectors = new HashMap<Extension, Injector>();
		this.boundClasses = new HashMap<Class, Boolean>();

		this.controller.addPluginLifecycleListener(new ActivatePluginListener());
	}

	/**
	 * Reads the Converter extension point of plugin PluginSystem; an ExtendedConverter reports its
	 * own source and target, other converters take them from the extension's source and target
	 * parameters. One failing converter is logged and skipped, while failing to reach the plugin
	 * ends the whole load with a log entry.
	 */
	public void initiazlieFromController() {
		try {
			Plugin internal = this.controller.getPlugin("PluginSystem");
			ExtensionPoint converterPoint = internal.getExtensionPoint("Converter");
			for (Extension extension : converterPoint.getAvailableExtensions()) {
				try {
					Converter c = (Converter) extension.createInstance();

					if (c instanceof ExtendedConverter) {
						ExtendedConverter ex = (ExtendedConverter) c;
						converterGraph.registerConverter(ex.getSource(), ex.getTarget(), c);
					} else {
						Type source = TypeConverter.getType(extension.get("source"));
						Type target = TypeConverter.getType(extension.get("target"));
						converterGraph.registerConverter(source, target, c);
					}
				} catch (JpfException e) {
					log.error("Unable to create Converter from " + extension, e);
				}
			}
		} catch (PluginLifecycleException e) {
			log.error("Unable to initialize converter graph from extensions");
		}
	}

	/**
	 * Affects only extension injectors built afterwards, because ExtensionModule reads the graph
	 * when it is configured and the result is cached.
	 */
	public void registerTypeConverter(Type targetType, Converter<String, ?> converter) {
		converterGraph.registerConverter(String.class, targetType, converter);
	}

	/**
	 * The child's parent is whichever injector is current on the first request; later activations
	 * do not change an extension's cached injector.
	 */
	Injector getInjector(Extension extension) {
		Injector child = this.childInjectors.get(extension);
		if (child == null) {
			ExtensionModule em = new ExtensionModule(extension);
			child = this.injector.createChildInjector(em);
			childInjectors.put(extension, child);
		}
		return child;
	}

	/**
	 * Resolves from the current top injector, which includes the bindings of every plugin
	 * activated so far.
	 */
	public <T> T get(Class<? extends T> clazz) {
		return injector.getInstance(clazz);
	}

	/**
	 * Any failure, including a missing required parameter thrown while configuring
	 * ExtensionModule, is wrapped in InstanceFactoryException; an extension without a class
	 * parameter reaches the throw after the try.
	 */
	public Object createFromExtension(Extension extension) throws JpfException {
		try {
			if (extension.get("class") != null) {
				checkAndActivate(extension);
				Injector child = getInjector(extension);
				Class<?> c = loadClass(extension);
				return child.getInstance(c);
			}
		} catch (Exception e) {
			throw new InstanceFactoryException("Unable to create instance for extension " + extension, e);
		}
		throw new InstanceFactoryException("Extension " + extension.getUniqueId() + " does not provide a paramter " +
										   "named 'class' ! ", null);
	}

	/**
	 * Activates the declaring plugin first when autoActivate is on; a missing class parameter
	 * raises RuntimeException rather than ClassNotFoundException.
	 */
	public Class<?> loadClass(Extension extension) throws ClassNotFoundException {
		String className = extension.get("class");
		if (className != null) {
			checkAndActivate(extension);
			ClassLoader cl = getPluginClassLoader(extension);
			return cl.loadClass(className);
		} else {
			throw new RuntimeException("Extension " + extension.getUniqueId() +
									   " does not provide a paramter " +
									   "named 'class' ! ");
		}
	}

	public ClassLoader getPluginClassLoader(Extension extension) {
		return this.controller.getJPFManager().getPluginClassLoader(extension.getDeclaringPluginDescriptor());
	}

	/**
	 * Throws instead of returning null when the static field was never set.
	 */
	public static InstanceFactory getInstance() {
		if (instance == null) {
			throw new NullPointerException("InstanceFactory was not initialized properly !");
		}
		return instance;
	}

	/**
	 * The activating check keeps a plugin whose activation is in progress from being activated
	 * again; activation errors are only logged, so class loading is still attempted afterwards.
	 */
	private void checkAndActivate(Extension extension) {
		if (autoActivate) {
			PluginDescriptor desc = extension.getDeclaringPluginDescriptor();
			if (!this.controller.getJPFManager().isPluginActivated(desc) &&
				!this.controller.getJPFManager().isPluginActivating(desc)) {
				try {
					this.controller.activatePlugin(desc);
				} catch (PluginLifecycleException e) {
					log.error("Error while activating plugin...trying to continue!", e);
				}
			}
		}
	}

	public boolean isAutoActivate() {
		return autoActivate;
	}

	public void setAutoActivate(boolean autoActivate) {
		this.autoActivate = autoActivate;
	}

	/**
	 * Returns null when the graph has no converter for the source and target pair, and falls back
	 * to AllPluginsClassLoader when loader is null; the cast to T is unchecked, so a wrong T fails
	 * at the caller's assignment.
	 */
	public <T> T convert(Object value, Type source, Type target, ClassLoader loader) {
		Converter c = this.converterGraph.getConverter(source, target);
		if (c == null) {
			return null;
		}
		return (T) c.convert(value,
							 loader != null ? loader : AllPluginsClassLoader.getInstance());
	}

	private class ActivatePluginListener implements PluginLifecycleListener {
		/**
		 * Builds each extension's injector first, from the injector as it was before this
		 * activation, so those injectors do not see the modules added here.
		 */
		public void pluginActivated(Plugin plugin) {
			List<Module> modules = new ArrayList<Module>();

			List<Module> pluginModules = plugin.getModules();
			if (pluginModules != null) {
				modules.addAll(pluginModules);
			}

			for (Extension extension : plugin.getExtensions()) {
				getInjector(extension);
				if (extension.getParameter("class") != null) {
					modules.add(new ExtensionProviderModule(extension));
				}
			}
			// Skipping an empty module list keeps the injector chain from growing with empty
			// children.
			if (modules.size() > 0) {
				InstanceFactory.this.injector = InstanceFactory.this.injector.createChildInjector(modules);
			}
		}

		/**
		 * Deactivation, disabling and enabling leave the injector unchanged.
		 */
		public void pluginDeactivated(Plugin plugin) {
		}

		public void pluginDisabled(PluginDescriptor descriptor) {
		}

		public void pluginEnabled(PluginDescriptor descriptor) {
		}
	}

	class ExtensionModule implements Module {
		/**
		 * The anonymous subclass keeps the List<String> type argument, giving a distinct binding
		 * key for multi-valued parameters.
		 */
		private TypeLiteral<List<String>> stringListType = new TypeLiteral<List<String>>() {
		};
		private final Extension extension;

		public ExtensionModule(Extension extension) {
			this.extension = extension;
		}

		public void configure(Binder binder) {
			Map<String, String> props = new HashMap<String, String>();

			ExtensionPoint ep = InstanceFactory.this.controller.getJPFManager().getRegistry().getExtensionPoint(
					this.extension.getExtendedPluginId(), this.extension.getExtendedPointId());

			for (ExtensionPoint.ParameterDefinition definition : ep.getParameterDefinitions()) {
				// Single-valued parameters take the extension value, then the point's default; if
				// both are missing, ONE throws and NONE_OR_ONE records null.
				if (definition.getMultiplicity() == ParameterMultiplicity.ONE ||
					definition.getMultiplicity() == ParameterMultiplicity.NONE_OR_ONE) {
					if (this.extension.getParameter(definition.getId()) != null) {
						props.put(definition.getId(), this.extension.getParameter(definition.getId()).rawValue());
					} else if (definition.getDefaultValue() != null) {
						props.put(definition.getId(), definition.getDefaultValue());
					} else if (definition.getMultiplicity() == ParameterMultiplicity.ONE) {
						throw new RuntimeException("Parameter " + definition.getId() + " is not set in extension " +
												   this.extension + " and the ExtensionPoint does not provide " +
												   "a default value!");
					} else {
						props.put(definition.getId(), null);
					}
				} else {
					// Multi-valued parameters: ANY binds even an empty list, ONE_OR_MORE with no
					// values throws, and any other multiplicity with no values gets no list
					// binding.
					List<String> values = new ArrayList<String>();
					for (Extension.Parameter parameter : this.extension.getParameters(definition.getId())) {
						values.add(parameter.rawValue());
					}

					if (values.size() > 0 ||
						definition.getMultiplicity() == ParameterMultiplicity.ANY) {
						binder.bind(this.stringListType).annotatedWith(Names.named(definition.getId())).toInstance(
								values);
					} else if (definition.getMultiplicity() == ParameterMultiplicity.ONE_OR_MORE) {
						throw new RuntimeException("Parameter " + definition.getId() + " is not set in extension " +
												   this.extension + " and the ExtensionPoint does not provide " +
												   "a default value!");
					}

				}
			}

			// Every non-null raw value overrides the map, including parameters the extension point
			// does not declare, which adds keys for them.
			for (Extension.Parameter p : this.extension.getParameters()) {
				if (p.rawValue() != null) {
					props.put(p.getId(), p.rawValue());
				}
			}

			for (Map.Entry<String, String> entry : props.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				// Example: an unset NONE_OR_ONE parameter label with no default injects "" into
				// @Named("label") String and null into @Nullable("label") String.
				if (value != null) {
					binder.bind(Key.get(String.class, Names.named(key))).toInstance(value);
					binder.bind(String.class).annotatedWith(Nullables.nullable(key)).toInstance(value);
				} else {
					binder.bind(Key.get(String.class, Names.named(key))).toInstance("");
					binder.bind(String.class).annotatedWith(Nullables.nullable(key)).toProvider(Providers.of((String) null));
				}
			}

			// Collects every class the graph converts String to, plus its superclasses and the
			// interfaces each of them directly declares; for example Integer adds Number, Object
			// and their declared interfaces.
			List<Type> targetTypes = InstanceFactory.this.converterGraph.getTargetTypes(String.class);

			List<Class> classes = new ArrayList<Class>();

			for (Type targetType : targetTypes) {
				if (targetType instanceof Class) {
					Class c = (Class) targetType;
					if (!classes.contains(c)) {
						classes.add(c);
					}

					for (Class interfaceClass : c.getInterfaces()) {
						if (!classes.contains(interfaceClass)) {
							classes.add(interfaceClass);
						}
					}
					Class superClass = c.getSuperclass();
					while (superClass != null) {
						if (!classes.contains(superClass)) {
							classes.add(superClass);
						}
						for (Class interfaceClass : superClass.getInterfaces()) {
							if (!classes.contains(interfaceClass)) {
								classes.add(interfaceClass);
							}
						}
						superClass = superClass.getSuperclass();
					}
				}
			}

			for (Class type : classes) {
				binder.bind(type).annotatedWith(Nullable.class).toProvider(InstanceFactory.NULL_PROVIDER);
			}

			// Conversions for this extension resolve types through its own plugin's class loader.
			ClassLoader pluginLoader = InstanceFactory.this.getPluginClassLoader(this.extension);

			PluginTypeConverter converter = new PluginTypeConverter(pluginLoader, InstanceFactory.this.converterGraph);

			List<Type> types = InstanceFactory.this.converterGraph.getTargetTypes();

			List<Type> toRemove = new ArrayList<Type>();
			// Removes every other type that the matcher built from the current type accepts, and
			// any excluded class as soon as the list holds a second type; with types Integer and
			// Foo, Integer is dropped.
			for (Type type : types) {
				Matcher m = TypeMatchers.superclassesOf(TypeLiteral.get(type));
				for (Type t : types) {
					if (t != type) {
						if (m.matches(TypeLiteral.get(t))) {
							toRemove.add(t);
						} else {
							if (t instanceof Class && InstanceFactory.EXCLUDED_CONVERTERS.containsKey(t)) {
								toRemove.add(t);
							}
						}
					}
				}
			}

			// Duplicates in toRemove are harmless, since removeAll drops every occurrence.
			types.removeAll(toRemove);

			for (Type type : types) {
				TypeLiteral tl = TypeLiteral.get(type);
				// Guice then applies the converter when a constant String binding, such as the
				// @Named values above, is injected into a matching type.
				binder.convertToTypes(TypeMatchers.superclassesOf(tl), converter);
			}
		}
	}

	/**
	 * Binds the extension's class under a key named with the extension's unique id, plus an
	 * unannotated key for the first extension seen with that class.
	 */
	class ExtensionProviderModule extends AbstractModule {
		private final Extension extension;

		public ExtensionProviderModule(Extension extension) {
			this.extension = extension;
		}

		protected void configure() {
			try {
				final Class<?> c = InstanceFactory.this.loadClass(this.extension);


				Provider provider = new Provider() {
					public Object get() {
						// Resolved on each get through the extension's own injector, so the
						// instance sees that extension's parameter bindings.
						return InstanceFactory.this.getInjector(ExtensionProviderModule.this.extension).getProvider(c).get();
					}
				};
				Key<?> key = Key.get(c, Names.named(this.extension.getUniqueId()));
				bind(key).toProvider(provider);

				// Guice rejects a key that is already bound in a parent injector, and each
				// activation stacks a new child, so the plain key is bound only once across all
				// activations.
				if (!InstanceFactory.this.boundClasses.containsKey(c)) {
					bind(Key.get(c)).toProvider(provider);
					InstanceFactory.this.boundClasses.put(c, true);
				}

			} catch (ClassNotFoundException e) {
				// A missing class leaves this extension without bindings, while the plugin's
				// activation continues.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Thrown by createFromExtension for both creation failures and a missing class parameter.
	 */
	class InstanceFactoryException extends JpfException {
		protected InstanceFactoryException(String message, Throwable cause) {
			super(message, cause);
		}
	}
}
