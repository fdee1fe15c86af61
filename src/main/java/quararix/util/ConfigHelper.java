/*
 * Singleton holding a ServletContext set by its caller; it is separate from
 * FrameworkConfiguration's, so each must be set before use.
 */
package quararix.util;

import javax.servlet.ServletContext;

public class ConfigHelper {
	private static ConfigHelper instance = new ConfigHelper();
	private ServletContext context;

	public static ConfigHelper getInstance() {
		return instance;
	}

	public ServletContext getContext() {
		return context;
	}

	public void setContext(ServletContext context) {
		this.context = context;
	}
}
