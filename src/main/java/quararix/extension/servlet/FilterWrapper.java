/*
 * Holds one filter declared by an extension (name, class name, init parameters, URL patterns) and
 * creates the filter only when it is first asked for. addPattern turns each pattern string into a
 * matcher that match tests in order. getFilter loads and initializes the filter once through the
 * extension's class loader and caches it under the object's lock. destroy passes the cached
 * instance to the filter's own destroy.
 */
package quararix.extension.servlet;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.Filter;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;

import quararix.QuararixException;
import quararix.extension.Extension;
import quararix.extension.util.ExtensionErrorCode;

public class FilterWrapper
{
    private Extension extension;

    private String name;

    private String className;

    private Map<String, String> paramValues;

    /**
     * Tested in insertion order by match, which stops at the first hit.
     */
    private List<IURLPattern> patterns = new ArrayList<IURLPattern>();
    
    private Filter filter;
    
    public FilterWrapper(Extension extension, String name, String className, Map<String, String> paramValues)
    {
        this.extension = extension;
        this.name = name;
        this.className = className;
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
     * Synchronized so that two first calls running at once create and init only one instance.
     */
    public synchronized Filter getFilter()
    {
        if (filter != null)
            return filter;

        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try
        {
            // The filter class, and any class it loads during init, resolve against the
            // extension's classes; the finally block puts the caller's loader back even when
            // loading fails.
            Thread.currentThread().setContextClassLoader(extension.getClassLoader());
            
            filter = (Filter)extension.getClassLoader().loadClass(className).newInstance();
            
            // The config reads name and paramValues from this wrapper on each call, so the filter
            // sees the map as it is at lookup time.
            filter.init(new FilterConfig() {

                @Override
                public String getFilterName()
                {
                    return name;
                }

                @Override
                public String getInitParameter(String key)
                {
                    return paramValues.get(key);
                }

                @Override
                @SuppressWarnings({ "unchecked", "rawtypes" })
                public Enumeration getInitParameterNames()
                {
                    // Copies the key set into a Vector only to get the Enumeration the servlet API
                    // asks for.
                    return new Vector(paramValues.keySet()).elements();
                }

                @Override
                public ServletContext getServletContext()
                {
                    return extension.getServletContext();
                }});
            
            return filter;
        }
        catch (Exception e)
        {
            // The field was set before init ran, so clearing it keeps a filter whose init threw
            // from being handed out; the next call tries again.
            filter = null;
            throw new QuararixException(ExtensionErrorCode.FILTER_ERROR, e);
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
    
    /**
     * Does nothing if getFilter never succeeded; the instance stays cached after its destroy runs.
     */
    public void destroy()
    {
        if (filter != null)
            filter.destroy();
    }
}
