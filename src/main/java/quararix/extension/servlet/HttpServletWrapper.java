/*
 * Holds one servlet declared by an extension (name, class name, load-on-startup value, init
 * parameters, URL patterns) and creates the servlet on first request for it. addPattern builds
 * matchers that match tests in order, and getPathInfo asks the same matchers for the path info a
 * request would get. getServlet loads and initializes the servlet once through the extension's
 * class loader, caching it under the object's lock. destroy shuts the instance down and drops it,
 * so a later getServlet builds a new one.
 */
package quararix.extension.servlet;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServlet;

import quararix.QuararixException;
import quararix.extension.Extension;
import quararix.extension.util.ExtensionErrorCode;

public class HttpServletWrapper
{
    private Extension extension;

    private String name;

    private String className;

    /**
     * Only stored and returned by getLoadOnStartup; getServlet still creates the servlet lazily.
     */
    private int loadOnStartup;

    private Map<String, String> paramValues;

    private List<IURLPattern> patterns = new ArrayList<IURLPattern>();
    
    private HttpServlet servlet;

    public HttpServletWrapper(Extension extension, String name, String className, int loadOnStartup,
            Map<String, String> paramValues)
    {
        this.extension = extension;
        this.name = name;
        this.className = className;
        this.loadOnStartup = loadOnStartup;
        this.paramValues = paramValues;
    }

    public String getName()
    {
        return name;
    }

    public String getClassName()
    {
        return className;
    }
    
    public int getLoadOnStartup()
    {
        return loadOnStartup;
    }

    public Map<String, String> getParamValues()
    {
        return paramValues;
    }

    public void addPattern(String pattern)
    {
        if (pattern.indexOf('*') >= 0)
        {
            if (pattern.startsWith("*."))
                patterns.add(new SuffixURLPattern(pattern.substring("*.".length())));
            else if (pattern.endsWith("/*"))
                patterns.add(new PrefixURLPattern(pattern.substring(0, pattern.length() - "/*".length())));
            else
                throw new QuararixException(ExtensionErrorCode.URLPATTERN_ERROR).setDetail(pattern);
        }
        else
        {
            patterns.add(new URLPattern(pattern));
        }
    }
    
    /**
     * Synchronized so that two first calls running at once create and init only one servlet.
     */
    public synchronized HttpServlet getServlet()
    {
        if (servlet != null)
            return servlet;

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try
        {
            // The servlet class and whatever it loads during init resolve through the extension's
            // loader; finally restores the caller's loader.
            Thread.currentThread().setContextClassLoader(extension.getClassLoader());
            
            servlet = (HttpServlet)extension.getClassLoader().loadClass(className).newInstance();
            
            servlet.init(new ServletConfig() {

                @Override
                public String getInitParameter(String key)
                {
                    return paramValues.get(key);
                }

                @SuppressWarnings({ "rawtypes", "unchecked" })
                @Override
                public Enumeration getInitParameterNames()
                {
                    // A Vector copy of the key set supplies the Enumeration the servlet API
                    // expects.
                    return new Vector(paramValues.keySet()).elements();
                }

                @Override
                public ServletContext getServletContext()
                {
                    return extension.getServletContext();
                }

                @Override
                public String getServletName()
                {
                    return name;
                }
            });
            
            return servlet;
        }
        catch (Exception e)
        {
            // The field was set before init ran; clearing it stops a servlet whose init threw from
            // being returned, and the next call retries.
            servlet = null;
            throw new QuararixException(ExtensionErrorCode.SERVLET_ERROR, e);
        }
        finally
        {
            Thread.currentThread().setContextClassLoader(loader);
        }
    }
    
    public boolean match(String servletPath)
    {
        for (IURLPattern pattern : patterns)
        {
            if (pattern.match(servletPath))
                return true;
        }
        return false;
    }
    
    public void destroy()
    {
        if (servlet != null)
            servlet.destroy();
        // Dropping the instance lets the next getServlet create and init a fresh servlet.
        servlet = null;
    }
    
    /**
     * 返回第一个得到的pathinfo，没有对应的pathinfo时返回null
     * @param servletPath
     */
    public String getPathInfo(String servletPath)
    {        
        for (IURLPattern pattern : patterns)
        {
            String pathInfo = pattern.getPathInfo(servletPath);
            if (pathInfo != null)
                return pathInfo;
        }
        return null;
    }
}
