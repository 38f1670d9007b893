/*
 * Creates plugin objects through a Guice injector, so plugin classes can receive injected
 * dependencies. getPluginClass resolves the descriptor's class name with the class loader the
 * plugin manager keeps for that plugin. createPluginInstance then asks the injector for an
 * instance and uses a plain no-argument constructor call if the injector returns null. Loading and
 * instantiation failures are wrapped in PluginLifecycleException with the standard plugin message
 * keys.
 */
package org.java.plugin.extension;

import com.google.inject.Inject;
import com.google.inject.Injector;

import org.java.plugin.Plugin;
import org.java.plugin.PluginLifecycleException;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.standard.StandardPluginLifecycleHandler;
import org.java.plugin.util.ExtendedProperties;

public class GuicyLifecycleHandler extends StandardPluginLifecycleHandler {

    private Injector injector;

    @Inject
    public GuicyLifecycleHandler (Injector injector) {
        this.injector = injector;
    }

    protected Plugin createPluginInstance(final PluginDescriptor descr)
            throws PluginLifecycleException {

        final Class pluginClass = getPluginClass(descr);

        // Asking by class relies on Guice's just-in-time binding when no explicit binding exists
        // for the plugin class.
        Plugin p = (Plugin)injector.getInstance(pluginClass);
        if ( p != null ) {
            return p;
        } else {
            try {
                // Needs an accessible no-argument constructor; otherwise the reflection error is
                // rethrown as a lifecycle exception carrying the plugin id.
                return (Plugin)pluginClass.newInstance();
            } catch (InstantiationException ie) {
                throw new PluginLifecycleException(
                        "org.java.plugin.standard",
                        "pluginClassInstantiationFailed",
                        descr.getId(),
                        ie);
            } catch (IllegalAccessException iae) {
                throw new PluginLifecycleException(
                        "org.java.plugin.standard",
                        "pluginClassInstantiationFailed",
                        descr.getId(),
                        iae);
            }
        }
    }


    public Class getPluginClass(final PluginDescriptor descr)
            throws PluginLifecycleException {

        String className = descr.getPluginClassName();

        try {
            // Resolving through the plugin's own loader means the class is found on that plugin's
            // classpath, not the caller's.
            return getPluginManager().getPluginClassLoader(descr)
                    .loadClass(className);
        } catch (ClassNotFoundException cnfe) {
            // The class name, not the plugin id, goes into this error.
            throw new PluginLifecycleException(
                    "org.java.plugin.standard",
                    "pluginClassNotFound",
                    className,
                    cnfe);
        }

    }

    public void configure(final ExtendedProperties config) {

        super.configure(config);

    }




}
