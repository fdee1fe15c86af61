/*
 * Process-wide singleton holding the web application's ServletContext, which stays null until
 * setContext is called, and the map of licensed modules.
 */
package quararix.framework;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

public class FrameworkConfiguration {
	private static FrameworkConfiguration instance = new FrameworkConfiguration();
	private ServletContext context;
	// 已授权的模块（按模块 id）；本程序不读取任何许可，故为空
	private Map<Integer, String> licenseMap = new HashMap<Integer, String>();

	public static FrameworkConfiguration getInstance() {
		return instance;
	}

	public ServletContext getContext() {
		return context;
	}

	public void setContext(ServletContext context) {
		this.context = context;
	}

	/**
	 * Returns the live map, so changes made by one caller are seen by all.
	 */
	public Map<Integer, String> getLicenseMap() {
		return licenseMap;
	}
}
