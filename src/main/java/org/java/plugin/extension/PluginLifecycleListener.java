/*
 * Marker listener type for plugin lifecycle events, adding no members.
 */
package org.java.plugin.extension;

import org.java.plugin.PluginManager;

public interface PluginLifecycleListener extends PluginManager.EventListener {
}
