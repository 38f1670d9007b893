/*
 * Serves an extension parameter built from an id and value given directly rather than parsed from
 * a manifest. It has no documentation, super parameter or sub-parameters. Its definition is found
 * lazily by searching the extended plugin's extension points for the extended point id, then that
 * point's parameter definitions for this id, and the outcome is cached. The raw value is parsed
 * once, on the first isValid call, against that definition. Every valueAs method runs isValid
 * first, because that call fills the definition field the type checks read. Each valueAs method
 * checks the definition's type, then returns the parsed value or the definition's parsed default
 * when the value is null.
 */
package org.java.plugin.registry.xml;

import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.java.plugin.PathResolver;
import org.java.plugin.registry.Documentation;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.Identity;
import org.java.plugin.registry.ParameterType;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginFragment;
import org.java.plugin.registry.PluginRegistry;

/**
 * A synthetic plugin parameter.
 */
public class AnnotatedParameter implements Extension.Parameter {
	private Log log = LogFactory.getLog(getClass());
	/**
	 * Null until the first isValid call; afterwards it caches the parse outcome for this
	 * parameter.
	 */
	private ParameterValueParser valueParser;
	private ExtensionPoint.ParameterDefinition definition = null;
	/**
	 * Separates "not looked up yet" from "looked up and not found", since definition stays null in
	 * both cases.
	 */
	private boolean definitionDetected = false;
	
	private String id;
	private String value;
	private Class<?> type;

	private Extension extension;
	private PluginDescriptor plugin;
	private PluginFragment fragment;

	public AnnotatedParameter(Extension extension,
			PluginDescriptor plugin,
			PluginFragment fragment,
			String id,
			String value,
			Class<?> type)	{
		this.extension = extension;
		this.plugin = plugin;
		this.fragment = fragment;
		this.id = id;
		this.value = value;
		this.type = type;
	}
	 
	/**
	 * @see Parameter#getDeclaringExtension()
	 */
	public Extension getDeclaringExtension() {
		return extension;
	}

	/**
	 * @see Parameter#getDeclaringPluginDescriptor()
	 */
	public PluginDescriptor getDeclaringPluginDescriptor() {
		return plugin;
	}

	/**
	 * @see Parameter#getDeclaringPluginFragment()
	 */
	public PluginFragment getDeclaringPluginFragment() {
		return fragment;
	}

	/**
	 * @see Parameter#getDocsPath()
	 */
	public String getDocsPath() {
		//There is no documentation for Synthetic parameters
		return null;
	}

	/**
	 * @see Parameter#getDocumentation()
	 */
	public Documentation<Extension.Parameter> getDocumentation() {
		// There is no documentation for synthetic parameters
		return null;
	}

	/**
	 * @see Parameter#getDefinition()
	 */
	@SuppressWarnings("unchecked")
	public ExtensionPoint.ParameterDefinition getDefinition() {
		// Null when the extension point is missing or defines no parameter with this id.
		if (definitionDetected) {
			// Later calls return the cached result, including a cached null, without searching
			// again.
			return definition;
		}
		// Set before the search, so a missing extension point or definition is also remembered and
		// not searched again.
		definitionDetected = true;
		if (log.isDebugEnabled()) {
			log.debug("detecting definition for parameter "
					+ this);
		}
		// The definition lives on the point this extension extends, not on the declaring plugin.
		ExtensionPoint point = getExtensionPoint(
				getDeclaringExtension().getExtendedPluginId(),
				getDeclaringExtension().getExtendedPointId());
		if (point == null) {
			return null;
		}
		Collection<ExtensionPoint.ParameterDefinition> definitions = point
				.getParameterDefinitions();
		for (ExtensionPoint.ParameterDefinition def : definitions) {
			// The first definition with an equal id is taken.
			if (def.getId().equals(getId())) {
				definition = def;
				break;
			}
		}	
		if (log.isDebugEnabled()) {
			log.debug("definition detected - " + definition);
		}
		return definition;
	}

	/**
	 * Getter for declaring extension point.
	 * 
	 * @param pluginId
	 * @param pointId
	 * @return declaring extension point
	 */
	ExtensionPoint getExtensionPoint(String pluginId, String pointId) {
		PluginRegistry registry = getDeclaringPluginDescriptor().getRegistry();
		// An unknown plugin id yields null instead of a lookup in the registry.
		if (!registry.isPluginDescriptorAvailable(pluginId)) {
			return null;
		}
		for (ExtensionPoint point : registry.getPluginDescriptor(pluginId)
				.getExtensionPoints()) {
			// Extension points are matched by plain id equality within that one plugin.
			if (point.getId().equals(pointId)) {
				return point;
			}
		}
		return null;
	}

	/**
	 * @see Parameter#getSuperParameter()
	 */
	public Extension.Parameter getSuperParameter() {
		// Synthetic parameters are flat: no parent and no children.
		return null;
	}

	/**
	 * @see Parameter#getSubParameters()
	 */
	@SuppressWarnings("unchecked")
	public Collection<Extension.Parameter> getSubParameters() {
		return Collections.EMPTY_LIST;
	}

	/**
	 * @see Parameter#getSubParameter(String)
	 */
	public Extension.Parameter getSubParameter(String id) {
		return null;
	}

	/**
	 * @see Parameter#getSubParameters(String)
	 */
	@SuppressWarnings("unchecked")
	public Collection<Extension.Parameter> getSubParameters(String id) {
		return Collections.EMPTY_LIST;
	}

	/**
	 * @see Parameter#rawValue()
	 */
	public String rawValue() {
		// A missing value is reported as an empty string rather than null.
		return value != null ? value : "";
	}

	/**
	 * Checks if parameter value can be parsed according to parameter
	 * definition, from which the parameter type and other option were taken.
	 * 
	 * @return <code>true</code> if value is correct <code>false</code>
	 *         otherwise
	 */
	boolean isValid() {
		if (valueParser != null) {
			// A repeated call reuses the earlier outcome, so a parse failure is warned about only
			// once.
			return valueParser.isParsingSucceeds();
		}
		if (log.isDebugEnabled()) {
			log.debug("validating parameter " + this);
		}
		// getDefinition is called here, which fills the definition field the valueAs methods
		// compare against.
		valueParser = new ParameterValueParser(getDeclaringPluginDescriptor()
				.getRegistry(), getDefinition(), value);
		if (!valueParser.isParsingSucceeds()) {
			log.warn("parsing value for parameter " + this + " failed" +
					", message is: " + valueParser.getParsingMessage());
		}
		return valueParser.isParsingSucceeds();
	}

	/**
	 * @see Parameter#valueAsBoolean()
	 */
	public Boolean valueAsBoolean() {
		// This must run first: before isValid, definition may still be unset and the type check
		// below would see null.
		if (!isValid()) {
			throw new UnsupportedOperationException("parameter value is invalid");
		}
		// Asking for a different type than the definition declares fails even when the value is
		// valid.
		if (ParameterType.BOOLEAN != definition.getType()) {
			throw new UnsupportedOperationException("parameter type is not "
					+ ParameterType.BOOLEAN);
		}
		// A null parsed value, for example when no value was supplied, falls back to the
		// definition's default, which requires the definition to be a ParameterDefinitionImpl.
		if (valueParser.getValue() == null) {
			return (Boolean) ((ExtensionPointImpl.ParameterDefinitionImpl) getDefinition())
					.getValueParser().getValue();
		}
		return ((Boolean) valueParser.getValue());
	}

	/**
	 * @see Parameter#valueAsDate()
	 */
	public Date valueAsDate() {
		if (!isValid()) {
			throw new UnsupportedOperationException("parameter value is invalid");
		}
		// Any of the three temporal types is accepted and returned as a Date.
		if ((ParameterType.DATE != definition.getType())
				&& (ParameterType.DATE_TIME != definition.getType())
				&& (ParameterType.TIME != definition.getType())) {
			throw new UnsupportedOperationException("parameter type is not "
					+ ParameterType.DATE + " nor " + ParameterType.DATE_TIME
					+ " nor" + ParameterType.TIME);
		}
		if (valueParser.getValue() == null) {
			return (Date) ((ExtensionPointImpl.ParameterDefinitionImpl) getDefinition())
					.getValueParser().getValue();
		}
		return ((Date) valueParser.getValue());
	}

	/**
	 * @see Parameter#valueAsNumber()
	 */
	public Number valueAsNumber() {
		if (!isValid()) {
			throw new UnsupportedOperationException("parameter value is invalid");
		}
		if (ParameterType.NUMBER != definition.getType()) {
			throw new UnsupportedOperationException("parameter type is not "
					+ ParameterType.NUMBER);
		}
		if (valueParser.getValue() == null) {
			return (Number) ((ExtensionPointImpl.ParameterDefinitionImpl) getDefinition())
					.getValueParser().getValue();
		}
		return ((Number) valueParser.getValue());
	}

	/**
	 * @see Parameter#valueAsString()
	 */
	public String valueAsString() {
		if (!isValid()) {
			throw new UnsupportedOperationException("parameter value is invalid");
		}
		// FIXED values are also handed back as strings.
		if ((ParameterType.STRING != definition.getType())
				&& (ParameterType.FIXED != definition.getType())) {
			throw new UnsupportedOperationException("parameter type is not "
					+ ParameterType.STRING);
		}
		if (valueParser.getValue() == null) {
			return (String) ((ExtensionPointImpl.ParameterDefinitionImpl) getDefinition())
					.getValueParser().getValue();
		}
		return ((String) valueParser.getValue());
	}

	/**
	 * @see Parameter#valueAsExtension()
	 */
	public Extension valueAsExtension() {
		if (!isValid()) {
			throw new UnsupportedOperationException("parameter value is invalid");
		}
		if (ParameterType.EXTENSION_ID != definition.getType()) {
			throw new UnsupportedOperationException("parameter type is not "
					+ ParameterType.EXTENSION_ID);
		}
		if (valueParser.getValue() == null) {
			return (Extension) ((ExtensionPointImpl.ParameterDefinitionImpl) getDefinition())
					.getValueParser().getValue();
		}
		return ((Extension) valueParser.getValue());
	}

	/**
	 * @see Parameter#valueAsExtensionPoint()
	 */
	public ExtensionPoint valueAsExtensionPoint() {
		if (!isValid()) {
			throw new UnsupportedOperationException("parameter value is invalid");
		}
		if (ParameterType.EXTENSION_POINT_ID != definition.getType()) {
			throw new UnsupportedOperationException("parameter type is not "
					+ ParameterType.EXTENSION_POINT_ID);
		}
		if (valueParser.getValue() == null) {
			return (ExtensionPoint) ((ExtensionPointImpl.ParameterDefinitionImpl) getDefinition())
					.getValueParser().getValue();
		}
		return ((ExtensionPoint) valueParser.getValue());
	}

	/**
	 * @see Parameter#valueAsPluginDescriptor()
	 */
	public PluginDescriptor valueAsPluginDescriptor() {
		if (!isValid()) {
			throw new UnsupportedOperationException("parameter value is invalid");
		}
		if (ParameterType.PLUGIN_ID != definition.getType()) {
			throw new UnsupportedOperationException("parameter type is not "
					+ ParameterType.PLUGIN_ID);
		}
		if (valueParser.getValue() == null) {
			return (PluginDescriptor) ((ExtensionPointImpl.ParameterDefinitionImpl) getDefinition())
					.getValueParser().getValue();
		}
		return ((PluginDescriptor) valueParser.getValue());
	}

	/**
	 * @see Parameter#valueAsUrl()
	 */
	public URL valueAsUrl() {
		// Without a resolver, only values that parsed to absolute URLs come back; a relative path
		// yields null.
		return valueAsUrl(null);
	}

	/**
	 * @see Parameter#valueAsUrl(PathResolver)
	 */
	public URL valueAsUrl(PathResolver pathResolver) {
		if (!isValid()) {
			throw new UnsupportedOperationException("parameter value is invalid");
		}
		if (ParameterType.RESOURCE != definition.getType()) {
			throw new UnsupportedOperationException("parameter type is not "
					+ ParameterType.RESOURCE);
		}
		// The default applies only when there is neither a parsed nor a raw value, and it is
		// resolved against the extension point that declares it. Otherwise the raw value is
		// resolved against the declaring plugin.
		if ((valueParser.getValue() == null) && (value == null)) {
			return valueAsUrl(pathResolver, getDefinition()
					.getDeclaringExtensionPoint(),
					(URL)((ExtensionPointImpl.ParameterDefinitionImpl) getDefinition())
							.getValueParser().getValue(),
					getDefinition().getDefaultValue());
		}
		return valueAsUrl(pathResolver, getDeclaringPluginDescriptor(),
				(URL) valueParser.getValue(), rawValue());
	}

	/**
	 * Implementation of resource value "resolver".
	 * 
	 * @param pathResolver
	 * @param idt
	 * @param absoluteUrl
	 * @param relativeUrl
	 * @return resolved URL
	 */
	private URL valueAsUrl(PathResolver pathResolver, Identity idt,
			URL absoluteUrl, String relativeUrl) {
		// An absolute parsed URL always wins; the resolver is consulted only for a relative path.
		if ((pathResolver == null) || (absoluteUrl != null)) {
			return absoluteUrl;
		}
		if (relativeUrl == null) {
			return null;
		}
		// The identity decides the base: the declaring plugin for a given value, or the extension
		// point for a default.
		return pathResolver.resolvePath(idt, relativeUrl);
	}

	/**
	 * @see Object#toString()
	 */
	public String toString() {
		// Used in the debug and warning messages, so it must not depend on the definition or the
		// value.
		return "{PluginExtension.Parameter: extUid="
				+ getDeclaringExtension().getUniqueId() + "; id=" + getId()
				+ "}";
	}

	/**
	 * @return the id
	 */
	public String getId() {
		// Matched against parameter definition ids in getDefinition.
		return id;
	}

	

}
