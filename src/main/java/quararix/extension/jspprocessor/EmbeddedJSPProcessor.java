/*
 * Wraps one container JspServlet per extension: init creates it against the extension's
 * ServletContext with a private scratch directory, service forwards each request to it, and
 * destroy shuts it down. init must run before service, since service uses the servlet created
 * there. Both init and service switch the thread context class loader to the extension's loader
 * and restore it in finally, so the switch never outlives the call.
 */
package quararix.extension.jspprocessor;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.FilterChain;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;

import quararix.extension.Extension;
import quararix.extension.spring.QuararixContextLoaderListener;

/**
 * 用容器自己的 JSP 引擎（Jasper 的 JspServlet）运行扩展包中的 JSP 页面：
 * 引擎绑定在扩展包的 ServletContext 上，页面源文件取自扩展包，编译结果放在各扩展包自己的目录里
 */
public class EmbeddedJSPProcessor implements IJSPProcessor {
	private static final String JSP_SERVLET_CLASS = "org.apache.jasper.servlet.JspServlet";
	// 容器的 JspFactory，由 ExtensionFilter 记下；Jasper 启动时会设置默认工厂，启动后放回
	public static JspFactory jspFactory;
	private Extension extension;
	private Servlet jspServlet;

	@Override
	public void init(final Extension extension) throws ServletException {
		this.extension = extension;
		// The scratch directory is the unpack directory plus jsp/ plus the extension name, which
		// keeps each extension's compiled pages apart.
		final File scratchDir = new File(QuararixContextLoaderListener.getInstance().getExtsUnpackDir(), "jsp/"
		        + extension.getName());
		scratchDir.mkdirs();
		ClassLoader prevLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(extension.getClassLoader());
		try {
			// Class.forName resolves through this class's own loader, not through the context
			// loader set above.
			jspServlet = (Servlet) Class.forName(JSP_SERVLET_CLASS).newInstance();
			jspServlet.init(new ServletConfig() {
				public String getServletName() {
					return "jsp-" + extension.getName();
				}

				public ServletContext getServletContext() {
					return extension.getServletContext();
				}

				public String getInitParameter(String name) {
					return "scratchdir".equals(name) ? scratchDir.getAbsolutePath() : null;
				}

				public Enumeration<String> getInitParameterNames() {
					return Collections.enumeration(Collections.singleton("scratchdir"));
				}
			});
		} catch (ReflectiveOperationException e) {
			throw new ServletException(e);
		} finally {
			Thread.currentThread().setContextClassLoader(prevLoader);
			// Runs even when init fails, so the recorded factory is reinstalled in either case.
			if (jspFactory != null)
				JspFactory.setDefaultFactory(jspFactory);
		}
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
	        throws ServletException, IOException {
		ClassLoader prevLoader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(extension.getClassLoader());
		try {
			jspServlet.service(request, response);
		} finally {
			Thread.currentThread().setContextClassLoader(prevLoader);
		}
	}

	@Override
	public void destroy() {
		// Null when init threw before the servlet was created.
		if (jspServlet != null)
			jspServlet.destroy();
	}

	@Override
	public boolean useParentClassLoader() {
		return false;
	}
}
