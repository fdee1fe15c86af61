/*
 * Singleton helpers for the request's locale and a per-application configuration name.
 */
package quararix.util;

import java.util.Locale;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

public class CommonUtil {
	private static CommonUtil instance = new CommonUtil();

	public static CommonUtil getInstance() {
		return instance;
	}

	public Locale getUserLocale(HttpServletRequest request) {
		return request.getLocale();
	}

	/**
	 * 由应用的 context path 得出本应用的配置名（如 /quararix 得 quararix），使两个应用互不相扰；
	 * 根应用没有名称时返回 defaultName
	 */
	public String getConfigKeyName(ServletContext context, String defaultName) {
		String path = context.getContextPath();
		if (StringUtil.isNullOrEmpty(path))
			return defaultName;
		// Drops the leading slash and turns inner slashes into underscores: /apps/quararix gives
		// apps_quararix; the root context path is empty and yields defaultName.
		return path.substring(1).replace('/', '_');
	}
}
