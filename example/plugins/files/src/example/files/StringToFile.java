/*
 * Converts a path string to an absolute File and leaves the class loader unused.
 */
package example.files;

import java.io.File;

import org.java.plugin.extension.converter.Converter;

public class StringToFile implements Converter<String, File> {
	public File convert(String value, ClassLoader loader) {
		return new File(value).getAbsoluteFile();
	}
}
