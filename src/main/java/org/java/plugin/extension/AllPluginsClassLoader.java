/*
 * Serves class and resource lookups from a list of plugin class loaders, asking each in
 * registration order and returning the first hit, then falling back to the standard parent-first
 * lookup. Loaders join through registerPluginLoader and are never removed. Each lookup iterates
 * over a snapshot of the list. getInstance lazily builds one shared instance whose parent is the
 * thread's context loader or the system loader. getCurrentURLs merges the search paths of the
 * registered URL-based loaders.
 */
package org.java.plugin.extension;

import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.java.plugin.PluginClassLoader;

/**
 * This ClassLoader finds classes in all plugin class loaders.
 */

public class AllPluginsClassLoader extends ClassLoader {
	
	/**
	 * Synchronized list; insertion order is search order, so an earlier-registered plugin shadows
	 * later ones that hold the same name.
	 */
	private Vector<ClassLoader> loaders=new Vector<ClassLoader>();
	
	
	@Inject
	private AllPluginsClassLoader(ClassLoader parent) {
		super(parent);
	}

	public URL getResource(String name) {
		URL url = null;
		// Iterating a copy keeps a concurrent registerPluginLoader from failing the fail-fast
		// Vector iterator mid-search.
		List<ClassLoader> copy = new ArrayList<ClassLoader>(loaders);
		for (ClassLoader loader : copy) {
			url = loader.getResource(name);

			if (url != null) {
				return url;
			}
		}
		// Reached only when no plugin loader has the resource; the parent chain is consulted last.
		return super.getResource(name);
	}
	
	
	public InputStream getResourceAsStream(String name) {
		InputStream stream = null;
		List<ClassLoader> copy = new ArrayList<ClassLoader>(loaders);
		for (ClassLoader loader : copy) {
			stream = loader.getResourceAsStream(name);

			if (stream != null) {
				return stream;
			}
		}
		return super.getResourceAsStream(name);
	}
	
	
	public Enumeration<URL> getResources(String name) throws IOException {
		Enumeration<URL> resources = null;
		List<ClassLoader> copy = new ArrayList<ClassLoader>(loaders);
		for (ClassLoader loader : copy) {
			try {
				resources = loader.getResources(name);

				// An empty enumeration counts as a miss, and only the first loader with matches is
				// returned, so results from several plugins are not merged.
				if (resources.hasMoreElements()) {
					return resources;
				}
			} catch (IOException ex) {

			}
		}
		return super.getResources(name);
	}
	
	

    public Class<?> loadClass(final String name) throws ClassNotFoundException {
        
        
        Class<?> c=null;
        List<ClassLoader> copy = new ArrayList<ClassLoader>(loaders);
        for (ClassLoader loader : copy) {
            
            try {
                // A loader that lacks the class throws, and the search moves on to the next one.
                c = loader.loadClass(name);

                if (c != null) {
                    return c;
                }
            } catch (ClassNotFoundException ex) {

            }
        }
        // Parent delegation, then findClass, which throws ClassNotFoundException when nothing is
        // found.
        return super.loadClass(name);
    }
    
    public void registerPluginLoader(PluginClassLoader loader) {
        this.loaders.add(loader);
    }
    public URL[] getCurrentURLs() {
        ArrayList<URL> urls = new ArrayList<URL>();
        List<ClassLoader> copy = new ArrayList<ClassLoader>(loaders);
        for (ClassLoader loader : copy) {
          // Loaders that are not URLClassLoader add nothing here.
          if( loader instanceof URLClassLoader) {
              URL[] loaderURLs = ((URLClassLoader)loader).getURLs();
              for(URL url: loaderURLs) {
                  // Keeps the order of first appearance and drops URLs shared by several loaders.
                  if(!urls.contains(url)) {
                      urls.add(url);
                  }
              }
          }
        }
        
        return urls.toArray(new URL[urls.size()]);
    }
	
	private static AllPluginsClassLoader instance = null;
    
	public static AllPluginsClassLoader getInstance() {
		if(instance==null)
		{
			// A thread may have no context loader, so the system loader is the fallback parent.
			ClassLoader parent = Thread.currentThread().getContextClassLoader();
			if (parent == null){
				parent = ClassLoader.getSystemClassLoader();
			}
			instance = new AllPluginsClassLoader(parent);
		}
		return instance;
	}
	
}
