/*
 * URLClassLoader over an extension's jars and classes that exposes, through getExtension, the
 * Extension that created it.
 */
package quararix.extension;

import java.net.URL;
import java.net.URLClassLoader;

public class ExtensionClassLoader extends URLClassLoader {
	private final Extension extension;

	public ExtensionClassLoader(Extension extension, URL[] urls, ClassLoader parent) {
		super(urls, parent);
		this.extension = extension;
	}

	public Extension getExtension() {
		return extension;
	}
}
