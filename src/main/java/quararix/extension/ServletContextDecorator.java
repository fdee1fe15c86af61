package quararix.extension;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.descriptor.JspConfigDescriptor;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.extension.util.ExtensionErrorCode;

public class ServletContextDecorator implements ServletContext {
	private static final Logger log = Logger.getLogger(ServletContextDecorator.class);
	private ServletContext servletContext;
	private Map<String, String> initParameters = new HashMap<String, String>();
	private Extension extension;

	public ServletContextDecorator(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	public ServletContextDecorator(ServletContext servletContext, Extension extension) {
		this.servletContext = servletContext;
		this.extension = extension;
	}

	public Object getAttribute(String name) {
		return servletContext.getAttribute(name);
	}

	public Enumeration getAttributeNames() {
		return servletContext.getAttributeNames();
	}

	public ServletContext getContext(String uripath) {
		return servletContext.getContext(uripath);
	}

	public String getInitParameter(String name) {
		String value = initParameters.get(name);
		if (value != null) {
			return value;
		} else {
			return servletContext.getInitParameter(name);
		}
	}

	/**
	 * 设置ServletContext初始化参数，会覆盖容器的参数
	 * @param key		属性名称
	 * @param value		属性值
	 */
	public void setInitParameter(String key, String value) {
		initParameters.put(key, value);
	}

	public Enumeration getInitParameterNames() {
		return servletContext.getInitParameterNames();
	}

	public int getMajorVersion() {
		return servletContext.getMajorVersion();
	}

	public String getMimeType(String file) {
		return servletContext.getMimeType(file);
	}

	public int getMinorVersion() {
		return servletContext.getMinorVersion();
	}

	public RequestDispatcher getNamedDispatcher(String name) {
		return servletContext.getNamedDispatcher(name);
	}

	public String getRealPath(String path) {
		return servletContext.getRealPath(path);
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		return servletContext.getRequestDispatcher(path);
	}

	public URL getResource(String path) throws MalformedURLException {
		if (extension != null) {
			URL url = extension.getResource(path);
			if (url != null) {
				return url;
			}
		}
		return servletContext.getResource(path);
	}

	public InputStream getResourceAsStream(String path) {
		if (extension != null) {
			InputStream is = extension.getResourceAsStream(path);
			if (is != null) {
				return is;
			}
		}
		return servletContext.getResourceAsStream(path);
	}

	public Set getResourcePaths(String path) {
		return servletContext.getResourcePaths(path);
	}

	public String getServerInfo() {
		return servletContext.getServerInfo();
	}

	public Servlet getServlet(String name) throws ServletException {
		return servletContext.getServlet(name);

	}

	public String getServletContextName() {
		return servletContext.getServletContextName();
	}

	public Enumeration getServletNames() {
		return servletContext.getServletNames();
	}

	public Enumeration getServlets() {
		return servletContext.getServlets();
	}

	public void log(Exception exception, String msg) {
		servletContext.log(exception, msg);
	}

	public void log(String message, Throwable throwable) {
		servletContext.log(message, throwable);
	}

	public void log(String message) {
		servletContext.log(message);
	}

	public void removeAttribute(String name) {
		servletContext.removeAttribute(name);
	}

	public void setAttribute(String name, Object object) {
		servletContext.setAttribute(name, object);
	}

	public ClassLoader getClassLoader() {
		try {
			Method m = servletContext.getClass().getDeclaredMethod("getClassLoader");
			return (ClassLoader) m.invoke(servletContext);
		} catch (Exception e) {
			throw new QuararixException(ExtensionErrorCode.JSP_ERROR, e);
		}
	}
	
	public JspConfigDescriptor getJspConfigDescriptor() {
		return null;
	}

	public int getEffectiveMajorVersion() {
		return 3;
	}

	public int getEffectiveMinorVersion() {
		return 0;
	}

}
