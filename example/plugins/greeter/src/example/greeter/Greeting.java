/*
 * Extension class whose Guice constructor takes the extension's parameters by name, converted to
 * int, File and a list, and joins them into one text that toString returns; signature may be null
 * when left unset.
 */
package example.greeter;

import com.google.inject.Inject;
import com.google.inject.name.Named;

import java.io.File;
import java.util.List;

import org.java.plugin.extension.annotations.Nullable;

public class Greeting {
	private final String text;

	@Inject
	public Greeting(@Named("message") String message, @Named("times") int times, @Named("file") File file,
			@Named("names") List<String> names, @Nullable("signature") String signature) {
		this.text = "message=" + message + ", times=" + times + ", file=" + file + ", names=" + names
				+ ", signature=" + signature;
	}

	public String toString() {
		return text;
	}
}
