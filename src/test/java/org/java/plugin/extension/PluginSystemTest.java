/*
 * JUnit tests of the plugin system as a caller wires it. One injector, one controller and one
 * InstanceFactory are built once in the class setup, and every test works on these shared objects
 * and on the test plugins published from the class path. The tests cover publishing, Guice-built
 * plugin classes, converter extensions, extension instances and how they fail, activation
 * bindings, AllPluginsClassLoader and AnnotatedParameter. Changes to the shared state carry over
 * between tests: autoActivate is restored in a finally block, while the activation of demo and the
 * added Pattern converter stay in effect.
 */
package org.java.plugin.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Pattern;

import org.java.plugin.JpfException;
import org.java.plugin.PluginController;
import org.java.plugin.PluginLifecycleException;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.xml.AnnotatedParameter;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The jobs through the wiring a caller uses, with the test plugins of src/test/plugins.
 */
public class PluginSystemTest {
	private static Injector injector;
	private static PluginController controller;
	private static InstanceFactory factory;

	/**
	 * Runs once for the whole class, in the same order as Example.main.
	 */
	@BeforeClass
	public static void start() {
		injector = Guice.createInjector(new PluginSystemModule());
		controller = injector.getInstance(PluginController.class);
		factory = InstanceFactory.getInstance();
		factory.initiazlieFromController();
	}

	private static Extension extension(String pluginId, String id) {
		return controller.getJPFManager().getRegistry().getPluginDescriptor(pluginId).getExtension(id);
	}

	@Test
	public void startPublishesEveryManifestOnTheClassPath() throws Exception {
		// "broken" is published as well, even though its plugin class cannot be loaded.
		for (String id : Arrays.asList("PluginSystem", "converters", "demo", "broken")) {
			assertTrue(id, controller.getJPFManager().getRegistry().isPluginDescriptorAvailable(id));
		}
		// The static instance and the one Guice hands out are the same object, because
		// PluginSystemModule sets up InstanceFactory by static injection.
		assertSame(injector.getInstance(InstanceFactory.class), factory);
		// A manifest's context location is the root of its jar, with META-INF/plugin.xml dropped
		// from the URL, which here leaves jar:file:/a.jar!/.
		assertEquals(new URL("jar:file:/a.jar!/"),
				new InternalPluginLocation(new URL("jar:file:/a.jar!/META-INF/plugin.xml")).getContextLocation());
	}

	@Test
	public void pluginClassIsBuiltByGuice() throws Exception {
		// The cast succeeds and the field holds this same controller, which shows the plugin
		// object was built by Guice and given the singleton.
		TestPlugins.DemoPlugin plugin = (TestPlugins.DemoPlugin) controller.getPlugin("demo");
		assertSame(controller, plugin.controller);
		try {
			// "broken" names a plugin class that cannot be found, and getPlugin reports this as a
			// PluginLifecycleException.
			controller.getPlugin("broken");
			fail("unknown plugin class");
		} catch (PluginLifecycleException expected) {
		}
	}

	@Test
	public void converterExtensionsAreRegisteredAndAFailingOneSkipped() {
		// new File("x") stays relative, so the String to File converter in effect here does not
		// make the path absolute.
		assertEquals(new File("x"), factory.convert("x", String.class, File.class, null));
		assertEquals(new File("x").toURI(), factory.convert(new File("x"), File.class, URI.class, null));
	}

	@Test
	public void extensionInstanceGetsItsParameters() throws Exception {
		// createInstance goes through InstanceFactory.getInstance().createFromExtension, which
		// builds DemoService from the parameters of "main".
		TestPlugins.DemoService service = (TestPlugins.DemoService) extension("demo", "main").createInstance();
		assertEquals("alpha", service.name);
		assertEquals(3, service.count);
		assertEquals(Arrays.asList("a", "b"), service.tags);
		// note is marked @Nullable and "main" leaves it unset, so it is injected as null rather
		// than failing the build.
		assertNull(service.note);
		assertEquals(new File("data/in.txt"), service.path);
	}

	@Test
	public void extensionWithoutClassOrRequiredParameterFails() {
		// Without auto-activation the failure comes from the extension itself, not from its plugin.
		factory.setAutoActivate(false);
		try {
			assertFails(extension("demo", "noClass"), "does not provide a paramter named 'class'");
			assertFails(extension("broken", "incomplete"), "Parameter name is not set");
		} finally {
			factory.setAutoActivate(true);
		}
	}

	/**
	 * Walks the cause chain down from the thrown exception and joins every message, so the
	 * expected text may sit at any depth; if the call returns normally, the test fails with the
	 * extension's unique id.
	 */
	private static void assertFails(Extension extension, String message) {
		try {
			factory.createFromExtension(extension);
			fail(extension.getUniqueId());
		} catch (JpfException expected) {
			String messages = "";
			for (Throwable t = expected; t != null; t = t.getCause()) {
				messages += t.getMessage();
			}
			assertTrue(messages, messages.contains(message));
		}
	}

	@Test
	public void activationBindsModulesAndExtensionClasses() throws Exception {
		// Activating demo adds the bindings from its getModules, so CharSequence resolves to "from
		// demo", and binds its extension classes, so DemoService is built with the "main"
		// parameters.
		controller.activatePlugin(controller.getJPFManager().getRegistry().getPluginDescriptor("demo"));
		assertEquals("from demo", factory.get(CharSequence.class));
		assertEquals("alpha", factory.<TestPlugins.DemoService>get(TestPlugins.DemoService.class).name);
		assertEquals("alpha", factory.get(NamedUser.class).service.name);
	}

	static class NamedUser {
		/**
		 * Extension instances can also be injected by the key pluginId@extensionId, which
		 * activation binds.
		 */
		@Inject @Named("demo@main") TestPlugins.DemoService service;
	}

	@Test
	public void convertChainsConvertersAndTakesRegisteredOnes() {
		// The result equals new File("y").toURI(), which is what String to File followed by File
		// to URI gives.
		assertEquals(new File("y").toURI(), factory.convert("y", String.class, URI.class, null));
		// No path of converters leads from URI to String, and convert then returns null instead of
		// throwing.
		assertNull(factory.convert(URI.create("y"), URI.class, String.class, null));
		// The lambda becomes the String to Pattern converter; it stays registered on the shared
		// factory for the tests that run after this one.
		factory.registerTypeConverter(Pattern.class, (value, loader) -> Pattern.compile(value));
		assertEquals("a+", factory.<Pattern>convert("a+", String.class, Pattern.class, null).pattern());
	}

	@Test
	public void allPluginsClassLoaderAsksThePluginLoaders() throws Exception {
		AllPluginsClassLoader all = AllPluginsClassLoader.getInstance();
		// demo-note.txt can be found through the plugin loaders but not through the test's own
		// class loader, so the lookup has to come from a plugin.
		assertNotNull(all.getResource("demo-note.txt"));
		assertNull(getClass().getClassLoader().getResource("demo-note.txt"));
		URL[] urls = all.getCurrentURLs();
		// Each URL is listed only once: the set built from the array has as many entries as the
		// array itself.
		assertEquals(urls.length, new HashSet<URL>(Arrays.asList(urls)).size());
		Extension main = extension("demo", "main");
		// The factory finds an extension's class loader through its declaring plugin, and it is
		// the same object the manager gives out.
		assertSame(controller.getJPFManager().getPluginClassLoader(main.getDeclaringPluginDescriptor()),
				factory.getPluginClassLoader(main));
		assertSame(TestPlugins.DemoService.class, factory.loadClass(main));
	}

	@Test
	public void annotatedParameterParsesByItsDefinition() throws Exception {
		Extension main = extension("demo", "main");
		// With a null value the result is 3, the same count that DemoService gets from "main".
		assertEquals(3, parameter(main, "count", null).valueAsNumber().intValue());
		assertEquals("beta", parameter(main, "name", "beta").valueAsString());
		// The icon is resolved with the manager's path resolver and ends up under the demo
		// plugin's location.
		URL icon = parameter(main, "icon", null).valueAsUrl(controller.getJPFManager().getPathResolver());
		assertTrue(icon.toString(), icon.toString().endsWith("/demo/icon.png"));
		// valueAsNumber throws UnsupportedOperationException both for name, which is not a number,
		// and for count when it is given "many".
		for (AnnotatedParameter wrong : Arrays.asList(parameter(main, "name", "beta"), parameter(main, "count", "many"))) {
			try {
				wrong.valueAsNumber();
				fail(wrong.toString());
			} catch (UnsupportedOperationException expected) {
			}
		}
	}

	private static AnnotatedParameter parameter(Extension extension, String id, String value) {
		// Every parameter is made with String.class and a null third argument; count still reads
		// as a number, as the assertions above show.
		return new AnnotatedParameter(extension, extension.getDeclaringPluginDescriptor(), null, id, value, String.class);
	}
}
