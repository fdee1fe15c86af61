/*
 * Wraps a resource bundle named after a class, loaded for the default locale.
 */
package quararix.util;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 读取与类同名的资源文件（如 ExtensionErrorCode.properties）中的文字
 */
public class MessageHelper {
	private final ResourceBundle bundle;

	private MessageHelper(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	public static MessageHelper getInstance(Class<?> clazz) {
		// Each call builds a new helper; getBundle throws if no bundle of that name exists.
		return new MessageHelper(ResourceBundle.getBundle(clazz.getName()));
	}

	public String getMessage(String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			// A missing key returns the key itself, so callers always get some text.
			return key;
		}
	}
}
