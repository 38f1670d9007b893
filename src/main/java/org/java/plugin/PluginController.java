/*
 * Wraps JPF's plugin manager as a Guice singleton. The constructor configures the injected
 * GuicyObjectFactory with a new ExtendedProperties, creates the manager from it, and then collects
 * every META-INF/plugin.xml visible to the current thread's context class loader and publishes
 * them all in one call. Each published identity that is a plugin descriptor gets its class loader
 * added to AllPluginsClassLoader, so that classes from any plugin can be loaded by name. The
 * remaining methods delegate to that manager.
 */
package org.java.plugin;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.java.plugin.extension.AllPluginsClassLoader;
import org.java.plugin.extension.GuicyObjectFactory;
import org.java.plugin.extension.InternalPluginLocation;
import org.java.plugin.extension.PluginLifecycleListener;
import org.java.plugin.registry.Identity;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.util.ExtendedProperties;

/**
 * Starts JPF's manager through the Guice object factory and publishes every META-INF/plugin.xml on
 * the class path. The class loader of each published plugin is registered with
 * AllPluginsClassLoader.
 */
@Singleton
public class PluginController {
	private final PluginManager manager;

	@Inject
	public PluginController(GuicyObjectFactory factory) throws IOException, JpfException {
		ObjectFactory objectFactory = factory;
		objectFactory.configure(new ExtendedProperties());
		this.manager = objectFactory.createManager();

		List<PluginManager.PluginLocation> locations = new ArrayList<PluginManager.PluginLocation>();
		// getResources gives one URL for each class path entry that holds the file, so each jar or
		// directory with a manifest becomes one location; when none is found, nothing is
		// published.
		Enumeration<URL> manifests = Thread.currentThread().getContextClassLoader().getResources("META-INF/plugin.xml");
		while (manifests.hasMoreElements()) {
			locations.add(new InternalPluginLocation(manifests.nextElement()));
		}
		// Only the descriptors among the published identities have class loaders, so any other
		// kind of identity is passed over here.
		for (Identity published : manager.publishPlugins(locations.toArray(new PluginManager.PluginLocation[0])).values()) {
			if (published instanceof PluginDescriptor) {
				AllPluginsClassLoader.getInstance().registerPluginLoader(
						manager.getPluginClassLoader((PluginDescriptor) published));
			}
		}
	}

	public PluginManager getJPFManager() {
		return manager;
	}

	public Plugin getPlugin(String id) throws PluginLifecycleException {
		return manager.getPlugin(id);
	}

	/**
	 * The manager looks the plugin up by the descriptor's id.
	 */
	public void activatePlugin(PluginDescriptor descriptor) throws PluginLifecycleException {
		manager.activatePlugin(descriptor.getId());
	}

	public void addPluginLifecycleListener(PluginLifecycleListener listener) {
		manager.registerListener(listener);
	}
}
