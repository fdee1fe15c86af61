/*
 * Per-extension strategy for serving JSP pages: init binds it to one extension, service handles
 * each request after that, and destroy releases it; useParentClassLoader tells how the extension's
 * classes must be loaded.
 */
package quararix.extension.jspprocessor;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quararix.extension.Extension;

/**
 * 运行扩展包中的 JSP 页面
 */
public interface IJSPProcessor {
	void init(Extension extension) throws ServletException;

	void service(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
	        throws ServletException, IOException;

	void destroy();

	// true：扩展包的类由应用的类加载器加载（JSP 引擎已把扩展包的类装进去了）
	boolean useParentClassLoader();
}
