/*
 * Spring context loader that chains the new web context to a parent set by the caller and can give
 * it a chosen class loader. It keeps the context it configured so the caller can read it
 * afterwards.
 */
package quararix.extension.spring;

import javax.servlet.ServletContext;

import org.springframework.context.ApplicationContext;
import org.springframework.web.context.ConfigurableWebApplicationContext;
import org.springframework.web.context.ContextLoader;

public class QuararixContextLoader extends ContextLoader
{
    private ApplicationContext parentContext;

    private ClassLoader classLoader;
    
    private QuararixXmlWebApplicationContext context;

    @Override
    protected ApplicationContext loadParentContext(ServletContext servletContext)
    {
        // Returns the injected parent (null if none was set) in place of Spring's own lookup, so
        // an extension's context can sit under the root or another extension's context.
        return parentContext;
    }

    public void setParentContext(ApplicationContext parentContext)
    {
        this.parentContext = parentContext;
    }

    public ClassLoader getClassLoader()
    {
        return classLoader;
    }

    public void setClassLoader(ClassLoader classLoader)
    {
        this.classLoader = classLoader;
    }

    @Override
    protected void customizeContext(ServletContext servletContext,
            ConfigurableWebApplicationContext configurableWebApplicationContext)
    {
        // The cast requires the context class to be QuararixXmlWebApplicationContext, which the
        // listener sets through the contextClass init parameter.
        this.context = (QuararixXmlWebApplicationContext)configurableWebApplicationContext;
        if (classLoader != null)
            this.context.setClassLoader(classLoader);
        super.customizeContext(servletContext, context);
    }
    
    /**
     * Null until initWebApplicationContext has reached customizeContext.
     */
    public QuararixXmlWebApplicationContext getContext()
    {
        return this.context;
    }
}
