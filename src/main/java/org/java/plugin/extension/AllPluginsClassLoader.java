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
	 * Plugin class loaders in registration order. Every lookup below asks them in this order and
	 * stops at the first hit.
	 */
	private Vector<ClassLoader> loader=new Vector<ClassLoader>();
	
	
	@Inject
	private AllPluginsClassLoader(ClassLoader parent) {
		super(parent);
	}

	/**
	 * The first plugin loader that has the resource wins. The parent is asked only when none of
	 * them has it.
	 */
	public URL getResource(String name) {
		URL c = null;
		// Iterating a snapshot lets registerPluginLoader run during a lookup without a
		// ConcurrentModificationException from the Vector's fail-fast iterator.
		List<ClassLoader> copy = new ArrayList<ClassLoader>(loader);
		for (ClassLoader loader : copy) {
			c = loader.getResource(name);

			if (c != null) {
				return c;
			}
		}
		return super.getResource(name);
	}
	
	
	public InputStream getResourceAsStream(String name) {
		InputStream c = null;
		List<ClassLoader> copy = new ArrayList<ClassLoader>(loader);
		for (ClassLoader loader : copy) {
			c = loader.getResourceAsStream(name);

			if (c != null) {
				return c;
			}
		}
		return super.getResourceAsStream(name);
	}
	
	
	public Enumeration<URL> getResources(String name) throws IOException {
		Enumeration<URL> c = null;
		List<ClassLoader> copy = new ArrayList<ClassLoader>(loader);
		for (ClassLoader loader : copy) {
			try {
				c = loader.getResources(name);

				// An empty enumeration counts as not found. Results are never merged across
				// loaders.
				if (c.hasMoreElements()) {
					return c;
				}
			} catch (IOException ex) {

			}
		}
		return super.getResources(name);
	}
	
	

    /**
     * Plugin loaders are asked before the parent. A loader that throws ClassNotFoundException is
     * skipped.
     */
    public Class<?> loadClass(final String name) throws ClassNotFoundException {
        
        
        Class<?> c=null;
        List<ClassLoader> copy = new ArrayList<ClassLoader>(loader);
        for (ClassLoader loader : copy) {
            
            try {
                c = loader.loadClass(name);

                if (c != null) {
                    return c;
                }
            } catch (ClassNotFoundException ex) {

            }
        }
        // Throws ClassNotFoundException when the parent also fails.
        return super.loadClass(name);
    }
    
    public void registerPluginLoader(PluginClassLoader loader) {
        this.loader.add(loader);
    }
    /**
     * Each URL appears once, in first-seen order: [a,b] and [b,c] give [a,b,c]. Loaders that are
     * not URLClassLoaders add nothing.
     */
    public URL[] getCurrentURLs() {
        ArrayList<URL> urls = new ArrayList<URL>();
        List<ClassLoader> copy = new ArrayList<ClassLoader>(loader);
        for (ClassLoader loader : copy) {
          if( loader instanceof URLClassLoader) {
              URL[] loaderURLs = ((URLClassLoader)loader).getURLs();
              for(URL url: loaderURLs) {
                  if(!urls.contains(url)) {
                      urls.add(url);
                  }
              }
          }
        }
        
        URL[] u = new URL[urls.size()];
        u=urls.toArray(u);
        return u;
    }
	
	private static AllPluginsClassLoader instance = null;
    
	/**
	 * Created on first call, with that caller's context class loader as parent, or the system
	 * loader if it has none.
	 */
	public static AllPluginsClassLoader getInstance() {
		if(instance==null)
		{
			ClassLoader parent = Thread.currentThread().getContextClassLoader();
			if (parent == null){
				parent = ClassLoader.getSystemClassLoader();
			}
			instance = new AllPluginsClassLoader(parent);
		}
		return instance;
	}
	
}
