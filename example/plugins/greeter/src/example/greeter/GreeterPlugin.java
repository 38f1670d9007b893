/*
 * Plugin class for the greeter plugin, whose PluginController comes in through its Guice
 * constructor; starting it prints whether that injection happened, and stopping does nothing.
 */
package example.greeter;

import com.google.inject.Inject;

import org.java.plugin.Plugin;
import org.java.plugin.PluginController;

public class GreeterPlugin extends Plugin {
	private final PluginController controller;

	@Inject
	public GreeterPlugin(PluginController controller) {
		this.controller = controller;
	}

	/**
	 * Plugin.start calls this only while the plugin is not marked as started.
	 */
	protected void doStart() {
		System.out.println("greeter plugin started; Guice injected its PluginController: " + (controller != null));
	}

	protected void doStop() {
	}
}
