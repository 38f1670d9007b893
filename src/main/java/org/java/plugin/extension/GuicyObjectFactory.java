/*
 * Builds the plugin framework's core objects through a Guice injector instead of by direct
 * construction. The registry, path resolver and lifecycle handler are each fetched from the
 * injector and configured from the inherited config before they are returned. The standard factory
 * is used whenever the injector yields null. createClassInstance does the same for classes named
 * by a string, trying several class loaders. createManager keeps the standard behaviour.
 */
package org.java.plugin.extension;

import com.google.inject.Inject;
import com.google.inject.Injector;

import org.java.plugin.PathResolver;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.PluginRegistry;
import org.java.plugin.standard.PluginLifecycleHandler;
import org.java.plugin.standard.StandardObjectFactory;
import org.java.plugin.standard.StandardPluginLifecycleHandler;

public class GuicyObjectFactory extends StandardObjectFactory{

    private Injector injector;

    @Inject
    public GuicyObjectFactory(Injector injector) {
        this.injector = injector;
    }



    /**
     * Tries the context, own and system class loaders in turn and lets the
     * injector supply the instance, falling back to the standard factory.
     */
     protected Object createClassInstance(final String className)
             throws InstantiationException,
                    IllegalAccessException,
                    ClassNotFoundException {

         // The context loader goes first, so classes visible to the calling thread win over this
         // library's own loader.
         ClassLoader cl = Thread.currentThread().getContextClassLoader();

         if ( cl != null ) {
             try {
                 Class clazz = cl.loadClass(className);
                 // Once any loader finds the class, later loaders are not tried, whatever the
                 // injector returns.
                 Object result = injector.getInstance(clazz);
                 if ( result != null ) {
                     return result;
                 } else {
                     // Falls back to the standard factory, which resolves the name again by its
                     // own rules.
                     return super.createClassInstance(className);
                 }

             } catch (ClassNotFoundException cnfe) {
             }
         }

         // Reached when there is no context loader or it could not find the class.
         cl = this.getClass().getClassLoader();
         if (cl != null) {
             try {
                 Class clazz = cl.loadClass(className);
                 Object result = injector.getInstance(clazz);
                 if ( result != null ) {
                     return result;
                 } else {
                     return super.createClassInstance(className);
                 }

             } catch (ClassNotFoundException cnfe) {
             }

         }

         // The system loader is last, and its ClassNotFoundException propagates to the caller.
         cl = ClassLoader.getSystemClassLoader();

         try {
             Class clazz = cl.loadClass(className);
             Object result = injector.getInstance(clazz);
             if ( result != null ) {
                 return result;
             } else {
                 return super.createClassInstance(className);
             }
         } catch (ClassNotFoundException cnfe) {
             // No loader finds the class.
             throw cnfe;
         }

     }


    public PluginRegistry createRegistry() {
        PluginRegistry registry = injector.getInstance(PluginRegistry.class);
        if ( registry != null ) {
            // The injected registry receives the whole configuration, just as the standard one
            // would.
            registry.configure(config);
            return registry;
        } else {
            return super.createRegistry();
        }
    }

    public PathResolver createPathResolver() {
        PathResolver resolver = injector.getInstance(PathResolver.class);
        if ( resolver != null ) {
            try {
                // configure may throw a checked exception this method cannot declare, so it is
                // rethrown as an Error naming the resolver.
                resolver.configure(config);
            } catch (Exception e) {

                throw new Error("failed configuring path resolver instance " + resolver, e);
            }
            return resolver;
        } else {
            return super.createPathResolver();
        }
    }

    protected PluginLifecycleHandler createLifecycleHandler() {
        // The bound implementation must be a StandardPluginLifecycleHandler; any other type fails
        // this cast with ClassCastException.
        StandardPluginLifecycleHandler lifecycleHandler = (StandardPluginLifecycleHandler)
                injector.getInstance(PluginLifecycleHandler.class);
        if ( lifecycleHandler != null ) {
            // Only properties under the standard lifecycle handler's prefix are passed to it.
            lifecycleHandler.configure(
                config.getSubset(
                        "org.java.plugin.standard.StandardPluginLifecycleHandler.")
                        );

            return lifecycleHandler;
        } else {
            return super.createLifecycleHandler();
        }
    }

    public PluginManager createManager(
            final PluginRegistry registry,
            final PathResolver pathResolver) {
        return super.createManager(registry,pathResolver);
    }


}
