package org.java.plugin.registry;

import java.net.URL;
import java.util.Collection;
import java.util.Date;

import org.java.plugin.JpfException;
import org.java.plugin.PathResolver;
import org.java.plugin.extension.InstanceFactory;

/**
 * The project's own Extension, which takes the place of the JPF 1.5 jar's interface of this name:
 * it keeps every member of that interface and adds the raw value of a parameter and the creation of
 * the extension's instance.
 */
public interface Extension extends UniqueIdentity, PluginElement<Extension> {
	Collection<Parameter> getParameters();

	Parameter getParameter(String id);

	Collection<Parameter> getParameters(String id);

	String getExtendedPluginId();

	String getExtendedPointId();

	boolean isValid();

	/**
	 * The raw value of the parameter with this id, null when the extension has none.
	 */
	default String get(String id) {
		Parameter parameter = getParameter(id);
		return parameter != null ? parameter.rawValue() : null;
	}

	default Object createInstance() throws JpfException {
		return InstanceFactory.getInstance().createFromExtension(this);
	}

	interface Parameter extends PluginElement<Parameter> {
		String rawValue();

		Collection<Parameter> getSubParameters();

		Parameter getSubParameter(String id);

		Collection<Parameter> getSubParameters(String id);

		Extension getDeclaringExtension();

		ExtensionPoint.ParameterDefinition getDefinition();

		Parameter getSuperParameter();

		String valueAsString();

		Boolean valueAsBoolean();

		Number valueAsNumber();

		Date valueAsDate();

		PluginDescriptor valueAsPluginDescriptor();

		ExtensionPoint valueAsExtensionPoint();

		Extension valueAsExtension();

		URL valueAsUrl();

		URL valueAsUrl(PathResolver pathResolver);
	}
}
