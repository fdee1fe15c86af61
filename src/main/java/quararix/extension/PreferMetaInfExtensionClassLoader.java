/*
 * Child-first class loader for an extension: classes the extension can define itself take
 * precedence over the parent's copies.
 */
package quararix.extension;

import java.net.URL;

/**
 * 先在扩展包的 META-INF/classes 和 lib 中找类，再找父加载器（java.* 总由父加载器加载）
 */
public class PreferMetaInfExtensionClassLoader extends ExtensionClassLoader {

	public PreferMetaInfExtensionClassLoader(Extension extension, URL[] urls, ClassLoader parent) {
		super(extension, urls, parent);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (name.startsWith("java."))
			return super.loadClass(name, resolve);
		// The per-name lock and the findLoadedClass check keep one class from being defined twice;
		// only when findClass fails does the usual parent-first lookup run.
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				try {
					c = findClass(name);
				} catch (ClassNotFoundException e) {
					return super.loadClass(name, resolve);
				}
			}
			if (resolve)
				resolveClass(c);
			return c;
		}
	}
}
