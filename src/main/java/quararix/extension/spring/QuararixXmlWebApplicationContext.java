/*
 * Web application context that reads its bean definitions from a resource stored in the
 * ServletContext and builds beans with the merging QuararixListableBeanFactory.
 */
package quararix.extension.spring;

import java.io.IOException;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.Resource;
import org.springframework.web.context.support.XmlWebApplicationContext;

public class QuararixXmlWebApplicationContext extends XmlWebApplicationContext
{

    @Override
    public Resource getResource(String location)
    {
        // Returns the "applicationContext" attribute for this one location, so each load reads
        // whatever resource the listener stored there last.
        if (location.equals("/WEB-INF/applicationContext.xml"))
            return (Resource)getServletContext().getAttribute("applicationContext");
        else
            return super.getResource(location);
    }

    @Override
    protected DefaultListableBeanFactory createBeanFactory()
    {
        return new QuararixListableBeanFactory(getInternalParentBeanFactory());
    }

    @Override
    protected void loadBeanDefinitions(XmlBeanDefinitionReader reader) throws BeansException, IOException
    {
        reader.setValidationMode(XmlBeanDefinitionReader.VALIDATION_NONE);
        // Replaces any configured locations, so the definitions always come from the
        // attribute-backed resource; XML validation is off.
        setConfigLocations(new String[]{"/WEB-INF/applicationContext.xml"});
        super.loadBeanDefinitions(reader);
    }
}
