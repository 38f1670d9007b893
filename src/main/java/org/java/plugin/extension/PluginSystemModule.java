package org.java.plugin.extension;

import com.google.inject.AbstractModule;

import org.java.plugin.PathResolver;
import org.java.plugin.registry.PluginRegistry;
import org.java.plugin.registry.xml.PluginRegistryImpl;
import org.java.plugin.standard.PluginLifecycleHandler;
import org.java.plugin.standard.StandardPathResolver;

/**
 * The module a caller starts the plugin system with: it gives GuicyObjectFactory JPF's registry,
 * path resolver and a Guice lifecycle handler, and sets up InstanceFactory.getInstance().
 */
public class PluginSystemModule extends AbstractModule {
	protected void configure() {
		bind(PluginRegistry.class).to(PluginRegistryImpl.class);
		bind(PathResolver.class).to(StandardPathResolver.class);
		bind(PluginLifecycleHandler.class).to(GuicyLifecycleHandler.class);
		requestStaticInjection(InstanceFactory.class);
	}
}
