/*
 * Bean factory that, after Spring sets a bean's properties, merges Map and List properties with
 * the values an ancestor factory recorded for the same bean name and property name. Each factory
 * records its final values under "beanName.propertyName" in values, and merged results are written
 * back into the ancestor, so an extension context adds to a collection defined by its parent
 * instead of replacing it.
 */
package quararix.extension.spring;

import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyValue;
import org.springframework.beans.PropertyValues;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

public class QuararixListableBeanFactory extends DefaultListableBeanFactory
{
	/**
	 * Final Map/List property values of beans built by this factory, keyed
	 * "beanName.propertyName"; ancestors' maps are also updated by child factories.
	 */
	Map<String,Object> values = new HashMap();
	
    public QuararixListableBeanFactory(BeanFactory internalParentBeanFactory)
    {
        super(internalParentBeanFactory);
    }
	
    // 重写 applyPropertyValues ，使得父子模块中同名 bean 同名属性的 Map/List 扩展项合并
	@Override
	protected void applyPropertyValues(String beanName, BeanDefinition mbd, BeanWrapper bw, PropertyValues pvs)
	{
		// Spring applies the properties first, so the getter below returns the collection the bean
		// actually holds.
		super.applyPropertyValues(beanName, mbd, bw, pvs);
	    try {
    		for (PropertyValue pv : pvs.getPropertyValues()) {
    			String key = beanName + "." + pv.getName();
    			// Getting a property descriptor for a missing property throws; that and any getter
    			// failure reach the catch blocks and come back as IllegalArgumentException.
    			if (pv.getValue() instanceof Map && bw.getPropertyDescriptor(pv.getName()).getReadMethod() != null) {
            		PropertyDescriptor pd = bw.getPropertyDescriptor(pv.getName());
        			// The live map held by the bean; changing it in place changes the bean's
        			// property.
        			Map newMap = (Map)pd.getReadMethod().invoke(bw.getWrappedInstance());
	                //如果父模块有相同的 bean 名和相同的属性名，那么找出并合并 child和parent 的属性 
	                QuararixListableBeanFactory parentBeanFactory = (QuararixListableBeanFactory) getParentBeanFactory();
	                if (parentBeanFactory != null) {
    	                // Maps always merge with the topmost factory, skipping intermediate ones.
    	                while (parentBeanFactory.getParentBeanFactory() != null) {// 向上找到最顶级的beanFactory
    	                    parentBeanFactory = (QuararixListableBeanFactory) parentBeanFactory.getParentBeanFactory();
    	                }
                		Map map = (Map)parentBeanFactory.values.get(key);
                		if (map != null) {
                            // Parent entries go in first and child entries after, so child keys
                            // win: parent {a=1,b=2} and child {b=3,c=4} give {a=1,b=3,c=4}.
                            Map currentMap = new LinkedHashMap(newMap);
                            newMap.clear();
                            newMap.putAll(map);
                            newMap.putAll(currentMap);
                            // The top factory now holds the merged map, so a later extension
                            // merges with the combined result.
                            parentBeanFactory.values.put(key, newMap);
                		}
	                }
        			values.put(key,newMap);
    			} else if (pv.getValue() instanceof List) {
            		PropertyDescriptor pd = bw.getPropertyDescriptor(pv.getName());
            		if (pd.getReadMethod() != null) {
            			List newList = (List)pd.getReadMethod().invoke(bw.getWrappedInstance());
    	                //如果父模块有相同的 bean 名和相同的属性名，那么找出并合并 child和parent 的属性 
    	                QuararixListableBeanFactory parentBeanFactory = (QuararixListableBeanFactory) getParentBeanFactory();
    	                if (parentBeanFactory != null) {
    	                    // Unlike maps, lists climb only to the nearest ancestor that has
    	                    // recorded this key, stopping at the top if none has.
    	                    while (parentBeanFactory.values.get(key) == null && parentBeanFactory.getParentBeanFactory() != null) {// 向上找到最近的有该属性的beanFactory
    	                        parentBeanFactory = (QuararixListableBeanFactory) parentBeanFactory.getParentBeanFactory();
    	                    }
                    		List list = (List)parentBeanFactory.values.get(key);
                    		if (list != null) {
                                // Parent items come first, then the child's: parent [x,y] and
                                // child [z] give [x,y,z]; duplicates are kept.
                                List currentList = new ArrayList(newList);
                                newList.clear();
    	                        newList.addAll(list);
    	                        newList.addAll(currentList);
    	                        parentBeanFactory.values.put(key,newList);
                    		}
    	                }
	        			values.put(key,newList);
            		}
	    		}
	    	}
        } catch (InvocationTargetException e) {
            // Reports the getter's own exception as the cause.
            throw new IllegalArgumentException(e.getCause());
	    } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
	}
}
