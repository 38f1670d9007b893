package org.java.plugin;

import com.google.inject.Module;

import java.util.Collection;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.PluginDescriptor;

/**
 * The project's own Plugin, which takes the place of the JPF 1.5 jar's class of this name: it keeps
 * every member of that class, which the plugin manager calls, and adds the Guice modules of a
 * plugin and access to its extensions and extension points.
 */
public abstract class Plugin {
	protected final Log log = LogFactory.getLog(getClass());
	private PluginManager manager;
	private PluginDescriptor descriptor;
	private boolean started;

	public final PluginDescriptor getDescriptor() {
		return descriptor;
	}

	final void setDescriptor(PluginDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	public final PluginManager getManager() {
		return manager;
	}

	final void setManager(PluginManager manager) {
		this.manager = manager;
	}

	final void start() throws Exception {
		if (!started) {
			doStart();
			started = true;
		}
	}

	final void stop() throws Exception {
		if (started) {
			doStop();
			started = false;
		}
	}

	public final boolean isActive() {
		return started;
	}

	protected abstract void doStart() throws Exception;

	protected abstract void doStop() throws Exception;

	/**
	 * Modules added to the root injector when this plugin activates; a plugin class overrides this.
	 */
	public List<Module> getModules() {
		return null;
	}

	public Collection<Extension> getExtensions() {
		return descriptor.getExtensions();
	}

	public ExtensionPoint getExtensionPoint(String id) {
		return descriptor.getExtensionPoint(id);
	}

	public String toString() {
		return "{" + getClass().getName() + ": manager=" + manager + ", descriptor=" + descriptor + "}";
	}
}
