/*
 * Wraps a container ServletContext and forwards nearly every call to it, with a few local changes.
 * Init parameters set through setInitParameter are kept locally and take precedence over the
 * container's. When an Extension is attached, getResource and getResourceAsStream look in the
 * extension first. getClassLoader calls the wrapped context by reflection, the JSP config is null,
 * and the effective version is fixed at 3.0.
 */
package quararix.extension;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.extension.util.ExtensionErrorCode;

public class ServletContextDecorator implements ServletContext {
	private static final Logger log = Logger.getLogger(ServletContextDecorator.class);
	private ServletContext servletContext;
	/**
	 * Local overrides that never reach the container, so only callers holding this decorator see
	 * them.
	 */
	private Map<String, String> initParameters = new HashMap<String, String>();
	/**
	 * Null when built with the one-argument constructor; resource lookups then go straight to the
	 * container.
	 */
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
		// A key set to null here falls through to the container's value, since a null result is
		// treated as absent.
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
	public boolean setInitParameter(String key, String value) {
		// Replaces any earlier local value for the key; the method always returns true.
		initParameters.put(key, value);
		return true;
	}

	public Enumeration getInitParameterNames() {
		// The set holds the union of local and container names, so an overridden name is listed
		// once.
		Set<String> names = new HashSet<String>(initParameters.keySet());
		names.addAll(Collections.list(servletContext.getInitParameterNames()));
		return Collections.enumeration(names);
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

	/**
	 * Real paths, dispatchers and resource path listings come from the container alone, without
	 * the extension lookup used for resources.
	 */
	public String getRealPath(String path) {
		return servletContext.getRealPath(path);
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		return servletContext.getRequestDispatcher(path);
	}

	public URL getResource(String path) throws MalformedURLException {
		// When both define the path, the extension's URL is returned.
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
			// Same order as getResource: the extension's stream first, the container's only when
			// the extension returns null.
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

	/**
	 * Attributes live on the wrapped context, so they are shared with every other user of that
	 * context.
	 */
	public void setAttribute(String name, Object object) {
		servletContext.setAttribute(name, object);
	}

	public ClassLoader getClassLoader() {
		try {
			// Looks up a public getClassLoader on the wrapped context's runtime class. A missing
			// method, denied access or an exception inside the call becomes a QuararixException
			// with JSP_ERROR.
			Method m = servletContext.getClass().getMethod("getClassLoader");
			return (ClassLoader) m.invoke(servletContext);
		} catch (Exception e) {
			throw new QuararixException(ExtensionErrorCode.JSP_ERROR, e);
		}
	}
	
	public JspConfigDescriptor getJspConfigDescriptor() {
		// Always null, whatever the container provides.
		return null;
	}

	public int getEffectiveMajorVersion() {
		// Fixed at 3.0 by this method and the next, whatever the wrapped context reports.
		return 3;
	}

	public int getEffectiveMinorVersion() {
		return 0;
	}

	public String getContextPath() {
		return servletContext.getContextPath();
	}

	/**
	 * Registration calls are passed through unchanged, so servlets, filters and listeners land in
	 * the container itself.
	 */
	public ServletRegistration.Dynamic addServlet(String servletName, String className) {
		return servletContext.addServlet(servletName, className);
	}

	public ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet) {
		return servletContext.addServlet(servletName, servlet);
	}

	public ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass) {
		return servletContext.addServlet(servletName, servletClass);
	}

	public <T extends Servlet> T createServlet(Class<T> clazz) throws ServletException {
		return servletContext.createServlet(clazz);
	}

	public ServletRegistration getServletRegistration(String servletName) {
		return servletContext.getServletRegistration(servletName);
	}

	public Map<String, ? extends ServletRegistration> getServletRegistrations() {
		return servletContext.getServletRegistrations();
	}

	public FilterRegistration.Dynamic addFilter(String filterName, String className) {
		return servletContext.addFilter(filterName, className);
	}

	public FilterRegistration.Dynamic addFilter(String filterName, Filter filter) {
		return servletContext.addFilter(filterName, filter);
	}

	public FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass) {
		return servletContext.addFilter(filterName, filterClass);
	}

	public <T extends Filter> T createFilter(Class<T> clazz) throws ServletException {
		return servletContext.createFilter(clazz);
	}

	public FilterRegistration getFilterRegistration(String filterName) {
		return servletContext.getFilterRegistration(filterName);
	}

	public Map<String, ? extends FilterRegistration> getFilterRegistrations() {
		return servletContext.getFilterRegistrations();
	}

	public SessionCookieConfig getSessionCookieConfig() {
		return servletContext.getSessionCookieConfig();
	}

	public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) {
		servletContext.setSessionTrackingModes(sessionTrackingModes);
	}

	public Set<SessionTrackingMode> getDefaultSessionTrackingModes() {
		return servletContext.getDefaultSessionTrackingModes();
	}

	public Set<SessionTrackingMode> getEffectiveSessionTrackingModes() {
		return servletContext.getEffectiveSessionTrackingModes();
	}

	public void addListener(String className) {
		servletContext.addListener(className);
	}

	public <T extends EventListener> void addListener(T t) {
		servletContext.addListener(t);
	}

	public void addListener(Class<? extends EventListener> listenerClass) {
		servletContext.addListener(listenerClass);
	}

	public <T extends EventListener> T createListener(Class<T> clazz) throws ServletException {
		return servletContext.createListener(clazz);
	}

	public void declareRoles(String... roleNames) {
		servletContext.declareRoles(roleNames);
	}

}
