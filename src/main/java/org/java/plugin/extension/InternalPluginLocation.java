/*
 * Plugin location built from a manifest URL; the context URL is derived from it once in the
 * constructor, and both stay fixed afterwards.
 */
package org.java.plugin.extension;

import java.net.MalformedURLException;
import java.net.URL;

import org.java.plugin.PluginManager;

public class InternalPluginLocation implements PluginManager.PluginLocation {
	private URL pluginXML;
	private URL contextURL;

	public InternalPluginLocation(URL pluginXML) {
		if (pluginXML == null) throw new NullPointerException("Null PLugin location is not allowed!");
		this.pluginXML = pluginXML;
		try {
			String urlString = convertToContext(pluginXML.toExternalForm());
			contextURL = new URL(urlString);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Unable to create context location for " + pluginXML);
		}
	}

	public URL getManifestLocation() {
		return pluginXML;
	}

	public URL getContextLocation() {
		return contextURL;
	}

	/**
	 * Cuts before the last META-INF, otherwise keeps up to the last slash:
	 * jar:file:/a.jar!/META-INF/plugin.xml gives jar:file:/a.jar!/, and file:/p/plugin.xml gives
	 * file:/p/.
	 */
	protected String convertToContext(String urlString) {
		if (urlString.contains("META-INF")) {
			return urlString.substring(0, urlString.lastIndexOf("META-INF"));
		} else {
			return urlString.substring(0, urlString.lastIndexOf("/") + 1);
		}
	}
}
