/*
 * Makes JSPs and classes shipped in extension directories visible to the application server's
 * web-app class lookup by adding extra finders to the server's internal finder lists through
 * reflection. init stores the extension and calls install, which walks from the servlet context's
 * "war" field to its class finder and then into nested "finders" lists. It adds one directory
 * finder per extension to the descriptor finder's delegate, and one jar finder for each
 * extension's META-INF/classes directory and for each jar in META-INF/lib to the classpath finder.
 * The added finders are kept in static fields, so destroy can remove exactly those objects again.
 * service only passes the request along the chain.
 */
package quararix.extension.jspprocessor;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import quararix.QuararixException;
import quararix.extension.Extension;
import quararix.extension.ExtensionManager;
import quararix.extension.util.ExtensionErrorCode;
import quararix.framework.FrameworkConfiguration;

public class WebLogicJSPProcessor implements IJSPProcessor{

	/**
	 * Delegate of the descriptor finder, which receives the per-extension directory finders;
	 * uninstall reads its "finders" list through caseAwareClasspathClassFinderField.
	 */
	private static Object caseAwareClasspathClassFinder = null;
	
	private static Field caseAwareClasspathClassFinderField = null;
	
	/**
	 * Directory finders added by install; uninstall removes these objects (matched by equals) from
	 * the delegate's list.
	 */
	private static List<Object> jspFinders = new ArrayList<Object>();
	
	private static Object classpathClassFinder2 = null;
	
	/**
	 * Jar finders added to classpathClassFinder2; a new list is created on each install.
	 */
	private static List<Object> classesAndLib = null;
	
	private static Field classpathClassFinder2Field = null;
	
	/**
	 * Shared by all instances and set only at the very end of install, so a failure partway
	 * through leaves it false.
	 */
	private static boolean installed = false;
	
	private Extension extension;
	
	@Override
	public void destroy() {
		uninstall();
	}
	
	/**
	 * Each removal runs only if install got far enough to record the matching finder; any
	 * reflection failure is wrapped as JSP_ERROR.
	 */
	private void uninstall() {
		try {
			if (caseAwareClasspathClassFinder != null)
			{
				List<?> list = (List<?>) caseAwareClasspathClassFinderField.get(caseAwareClasspathClassFinder);
				list.removeAll(jspFinders);
			}
			if (classpathClassFinder2 != null) {
				List<?> list = (List<?>) classpathClassFinder2Field.get(classpathClassFinder2);
				list.removeAll(classesAndLib);
			}
			installed = false;
		} catch (Exception e) {
			throw new QuararixException(ExtensionErrorCode.JSP_ERROR, e);
		}
	}

	@Override
	public void init(Extension extension) throws ServletException{
		this.extension = extension;
		install(FrameworkConfiguration.getInstance().getContext());
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		chain.doFilter(request, response);
	}

	private static void install(ServletContext webAppServletContext) {
		if (installed)
			return;
		try
		{
			Field warField = webAppServletContext.getClass().getDeclaredField("war");
			warField.setAccessible(true);
			Object war = warField.get(webAppServletContext);
			// getDeclaredMethod finds the method only when it is declared on the war object's own
			// class.
			Method getClassFinder = war.getClass().getDeclaredMethod("getClassFinder");
			
			Object compositeWebAppFinder = getClassFinder.invoke(war);
			// Falls back to the composite finder when its class declares no getWebappFinder.
			Object webappFinder = compositeWebAppFinder;
			try {
				Method getWebappFinder = compositeWebAppFinder.getClass().getDeclaredMethod("getWebappFinder");
				webappFinder = getWebappFinder.invoke(compositeWebAppFinder);
			} catch (NoSuchMethodException e) { // no separate webapp finder; use the composite finder itself
			}
			
			Field findersField = webappFinder.getClass().getDeclaredField("finders");
			findersField.setAccessible(true);
			List<?> finders = (List<?>)findersField.get(webappFinder);
			// The first entry of the outer list is taken as the finder that holds both the
			// descriptor finder and the classpath finder.
			Object multiClassFinder = finders.get(0);
			
			findersField = webappFinder.getClass().getDeclaredField("finders");
			findersField.setAccessible(true);
			finders = (List<?>)findersField.get(multiClassFinder);
			
			Object descriptorFinder = finders.get(0);
			classpathClassFinder2 = finders.get(1);
			
			// The two entries come in no fixed order: if entry 0 has the simple name
			// ClasspathClassFinder2, the two are swapped, so descriptorFinder ends up holding the
			// other entry.
			if (descriptorFinder.getClass().getSimpleName().equals("ClasspathClassFinder2"))
			{
				Object t = descriptorFinder;
				descriptorFinder = classpathClassFinder2;
				classpathClassFinder2 = t;
			}
			
			Field delegateField = descriptorFinder.getClass().getDeclaredField("delegate");
			delegateField.setAccessible(true);
			caseAwareClasspathClassFinder = delegateField.get(descriptorFinder);
			// getMethod is used so that an inherited public addFinder is also found.
			Method addFinder = caseAwareClasspathClassFinder.getClass().getMethod("addFinder", Class.forName("weblogic.utils.classloaders.ClassFinder"));
			
			for (Extension extension: ExtensionManager.getInstance().getExtensions()) {
				Constructor<?> cstr = Class.forName("weblogic.utils.classloaders.DirectoryClassFinder").getConstructor(File.class, boolean.class);
				Object jspFinder = cstr.newInstance(extension.getDir(), true);
				addFinder.invoke(caseAwareClasspathClassFinder, jspFinder);
				jspFinders.add(jspFinder);
			}
			
			try
			{
				// The "finders" list is looked up two superclasses above the delegate's class
				// first and, if it is not declared there, one level up.
				caseAwareClasspathClassFinderField = caseAwareClasspathClassFinder.getClass().getSuperclass().getSuperclass().getDeclaredField("finders");
				caseAwareClasspathClassFinderField.setAccessible(true);
			}
			catch (NoSuchFieldException e) // "finders" is declared one level higher up
			{
				caseAwareClasspathClassFinderField = caseAwareClasspathClassFinder.getClass().getSuperclass().getDeclaredField("finders");
				caseAwareClasspathClassFinderField.setAccessible(true);
			}
			
			addFinder = classpathClassFinder2.getClass().getMethod("addFinder", Class.forName("weblogic.utils.classloaders.ClassFinder"));

			
			classpathClassFinder2Field = classpathClassFinder2.getClass().getSuperclass().getDeclaredField("finders");
			classpathClassFinder2Field.setAccessible(true);
			
			Constructor<?> cstr = Class.forName("weblogic.utils.classloaders.JarClassFinder").getConstructor(File.class);
			
			classesAndLib = new ArrayList<Object>();
			for (Extension extension: ExtensionManager.getInstance().getExtensions()) {
				// Paths are resolved relative to each extension's directory; a directory that does
				// not exist is skipped.
				File classesDir = new File(extension.getDir(), "META-INF/classes");
				if (classesDir.exists())
				{	
					Object classes = cstr.newInstance(classesDir);
					addFinder.invoke(classpathClassFinder2, classes);
					classesAndLib.add(classes);
				}
				
				File libDir = new File(extension.getDir(), "META-INF/lib");
				if (libDir.exists()) {
					File[] libs = libDir.listFiles(new FileFilter(){

						@Override
						public boolean accept(File pathname) {
							return pathname.getName().endsWith(".jar");
						}
						
					});
					// listFiles returns null when the path cannot be listed, so that case adds no
					// jars.
					if (libs != null)
					{
						for (File lib: libs)
						{
							Object jar = cstr.newInstance(lib);
							addFinder.invoke(classpathClassFinder2, jar);
							classesAndLib.add(jar);
						}
					}
				}
			}
			installed = true;
		} catch (Exception e) {
			throw new QuararixException(ExtensionErrorCode.JSP_ERROR, e);
		}
	}

	@Override
	public boolean useParentClassLoader() {
		// Reports the JSP flag of the extension passed to init.
		return extension.isEnableJSP();
	}

}
