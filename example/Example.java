/*
 * Starts the plugin system the way a caller does and exercises it once. A Guice injector built
 * from PluginSystemModule yields the PluginController, whose constructor publishes the plugins
 * found on the class path. InstanceFactory is then taken from its static accessor, and
 * initiazlieFromController is called before the factory is used, as the tests also do in their
 * setup. The rest prints the published plugins, creates the greeter plugin's "hello" extension,
 * converts a string to a File, loads a greeter class by name and reads the "times" parameter.
 */
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.io.File;

import org.java.plugin.PluginController;
import org.java.plugin.extension.AllPluginsClassLoader;
import org.java.plugin.extension.InstanceFactory;
import org.java.plugin.extension.PluginSystemModule;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginRegistry;
import org.java.plugin.registry.xml.AnnotatedParameter;

/**
 * A caller of the library: it starts the plugin system and uses the two example plugins.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Injector injector = Guice.createInjector(new PluginSystemModule());
		// Getting the controller runs its constructor, and so publishes the plugins;
		// PluginController is a singleton, so later requests for it return this same instance.
		PluginController controller = injector.getInstance(PluginController.class);
		InstanceFactory factory = InstanceFactory.getInstance();
		factory.initiazlieFromController();

		PluginRegistry registry = controller.getJPFManager().getRegistry();
		for (PluginDescriptor plugin : registry.getPluginDescriptors()) {
			System.out.println("published: " + plugin.getId() + " from " + plugin.getLocation());
		}

		Extension hello = registry.getPluginDescriptor("greeter").getExtension("hello");
		System.out.println("extension instance: " + hello.createInstance());
		// The converter graph is asked for a String to File conversion; StringToFile in the files
		// plugin is a converter for this pair.
		System.out.println("convert: " + factory.convert("notes.txt", String.class, File.class, null));
		System.out.println("class through AllPluginsClassLoader: "
				+ AllPluginsClassLoader.getInstance().loadClass("example.greeter.Greeting"));
		AnnotatedParameter times = new AnnotatedParameter(hello, hello.getDeclaringPluginDescriptor(), null,
				"times", null, Number.class);
		System.out.println("annotated parameter 'times' (its default): " + times.valueAsNumber());
	}
}
