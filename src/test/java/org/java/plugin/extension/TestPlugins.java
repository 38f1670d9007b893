/*
 * Supplies the test plugins' classes: a plugin class that Guice builds with the controller and
 * that contributes one module, an extension class filled from named parameters, and two
 * converters. One of the converters reports its own source and target types through
 * ExtendedConverter, while the other reports neither.
 */
package org.java.plugin.extension;

import com.google.inject.Inject;
import com.google.inject.Module;
import com.google.inject.name.Named;

import java.io.File;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.java.plugin.Plugin;
import org.java.plugin.PluginController;
import org.java.plugin.extension.annotations.Nullable;
import org.java.plugin.extension.converter.Converter;
import org.java.plugin.extension.converter.ExtendedConverter;

/**
 * The classes that the test plugins under src/test/plugins name.
 */
public class TestPlugins {
	public static class DemoPlugin extends Plugin {
		/**
		 * Left package-private so that PluginSystemTest can check Guice injected the singleton
		 * controller.
		 */
		final PluginController controller;

		@Inject
		public DemoPlugin(PluginController controller) {
			this.controller = controller;
		}

		public List<Module> getModules() {
			// Activating demo adds this module to the root injector, which binds CharSequence to
			// "from demo".
			return Collections.<Module>singletonList(binder -> binder.bind(CharSequence.class).toInstance("from demo"));
		}

		protected void doStart() {
		}

		protected void doStop() {
		}
	}

	public static class DemoService {
		final String name;
		final int count;
		final List<String> tags;
		final String note;
		final File path;

		/**
		 * Each argument is looked up by the parameter id in its annotation; note may be null
		 * wherever the extension leaves it unset.
		 */
		@Inject
		public DemoService(@Named("name") String name, @Named("count") int count, @Named("tags") List<String> tags,
				@Nullable("note") String note, @Named("path") File path) {
			this.name = name;
			this.count = count;
			this.tags = tags;
			this.note = note;
			this.path = path;
		}
	}

	/**
	 * Reports String and File through getSource and getTarget; FileToUri has no such methods, so
	 * its types come from the type names given in the converter extension.
	 */
	public static class StringToFile implements ExtendedConverter<String, File> {
		public File convert(String value, ClassLoader loader) {
			return new File(value);
		}

		public Type getSource() {
			return String.class;
		}

		public Type getTarget() {
			return File.class;
		}
	}

	public static class FileToUri implements Converter<File, URI> {
		public URI convert(File value, ClassLoader loader) {
			return value.toURI();
		}
	}
}
