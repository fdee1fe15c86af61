/*
 * Lets the servlet container's JSP engine find, compile and serve JSPs and classes from extensions
 * with JSP enabled, by patching engine internals through reflection and dynamic proxies. install
 * collects each such extension's META-INF/classes directory and META-INF/lib jars and appends one
 * class provider per path to this class's loader. It then replaces the translation context of the
 * ".jsp" request processor with a proxy. The proxy resolves real paths and input sources against
 * extension resources first, wraps several class loaders in URLClassLoaders over the extension
 * URLs, and creates parent directories for generated sources. The original provider array and
 * context are kept in static fields so uninstall can restore them; errors are printed, not thrown.
 */
package quararix.extension.jspprocessor;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import quararix.extension.Extension;
import quararix.extension.ExtensionManager;
import quararix.framework.FrameworkConfiguration;

public class WebSphereJSPProcessor implements IJSPProcessor {

	/**
	 * The "context" field on the JSP request processor's superclass, assigned at the end of
	 * install.
	 */
	private static Field contextField = null;
	private static Object jspTranslationContext;
	private static Object jspRequestProcessor;
	/**
	 * Class loader used as the thread context loader by getRealPath; after getJspCompilerFactory
	 * has run it holds the web app's wrapped loader.
	 */
	private static ClassLoader classLoader;
	/**
	 * Extension list captured by install and read again on every proxied call.
	 */
	private static List<Extension> extensions;
	private static Field providersField;
	/**
	 * Original providers array of this class's loader, written back by uninstall.
	 */
	private static Object providers;
	private static boolean installed = false;
	private Extension extension;

	@Override
	public void destroy() {
		uninstall();
	}

	@Override
	public void init(Extension extension) throws ServletException {
		this.extension = extension;
		install(ExtensionManager.getInstance(), FrameworkConfiguration.getInstance().getContext());
	}

	@Override
	public void service(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
			throws ServletException, IOException {
		chain.doFilter(request, response);
	}

	public static void install(final ExtensionManager extensionManager, final ServletContext servletContext) {
		try {
			if (installed)
				return;
			
			List<URL> list = new ArrayList<URL>();
			List<String> stringList = new ArrayList<String>();
			// Set only when some extension has JSP enabled; with none, install returns without
			// changing anything and installed stays false.
			boolean enableJSP = false;
			extensions = extensionManager.getExtensions();
			for (Extension extension: extensions) {
				if (!extension.isEnableJSP())
					continue;
				enableJSP = true;
				
				File root = extension.getDir();
				if (new File(root, "META-INF/classes").exists()) {
					// list and stringList grow in step, so URL i and path i always name the same
					// file.
					list.add(new File(root, "META-INF/classes").toURL());
					stringList.add(new File(root, "META-INF/classes").getCanonicalPath());
				}
				if (new File(root, "META-INF/lib").exists()) {
					File[] libs = new File(root, "META-INF/lib").listFiles(new FileFilter() {
						@Override
						public boolean accept(File pathname) {
							return pathname.isFile() && pathname.getName().endsWith(".jar");
						}
					});
					for (File lib : libs) {
						list.add(lib.toURL());
						stringList.add(lib.getCanonicalPath());
					}
				}
			}
			if (!enableJSP)
				return;
			
			URL[] urls = list.toArray(new URL[list.size()]);
			
			// 1. extend the providers of this class's class loader
			providersField = WebSphereJSPProcessor.class.getClassLoader().getClass().getDeclaredField("providers");
			providersField.setAccessible(true);
			providers = providersField.get(WebSphereJSPProcessor.class.getClassLoader());
			// The element type of the new array and the String-path constructor are both taken
			// from the existing first provider.
			Class<?> SinglePathClassProviderClz = Array.get(providers, 0).getClass();
			Constructor<?> SinglePathClassProviderConstructor = SinglePathClassProviderClz.getConstructor(String.class);
			int providersLength = Array.getLength(providers);
			// Example: with 3 existing providers and 2 extension paths the new array has 5 slots;
			// slots 0–2 are copied and slots 3 and 4 get new providers.
			Object newProviders = Array.newInstance(SinglePathClassProviderClz, providersLength + urls.length);
			System.arraycopy(providers, 0, newProviders, 0, providersLength);
			for (int i=0;  i<stringList.size(); i++) {
				Object newProvider = SinglePathClassProviderConstructor.newInstance(stringList.get(i));
				Array.set(newProviders, providersLength + i, newProvider);
			}
			providersField.set(WebSphereJSPProcessor.class.getClassLoader(), newProviders);
			
			//2. get webApp from the servlet context
			Field contextField = servletContext.getClass().getDeclaredField("context");
			contextField.setAccessible(true);
			Object webApp = contextField.get(servletContext);
			
			
			// 3. get request mapper
			Field requestMapperField = webApp.getClass().getSuperclass().getSuperclass().getDeclaredField("requestMapper");
			requestMapperField.setAccessible(true);
			Object requestMapper = requestMapperField.get(webApp);
			
			Method map = requestMapper.getClass().getMethod("map", String.class);
			Object jspRequestProcessor  = map.invoke(requestMapper, ".jsp");
			contextField = jspRequestProcessor.getClass().getSuperclass().getDeclaredField("context");
			contextField.setAccessible(true);
			final Object jspTranslationContext = contextField.get(jspRequestProcessor);
			
			// The proxy's interface is loaded through the translation context's own loader, so the
			// engine sees the same interface type it expects.
			Object proxy = Proxy.newProxyInstance(jspTranslationContext.getClass().getClassLoader(),
					new Class[]{jspTranslationContext.getClass().getClassLoader().loadClass("com.ibm.wsspi.jsp.context.translation.JspTranslationContext")},
					new InvocationHandler(){
						
						// Each factory below is fetched from the real context on first request,
						// under synchronized(this), and then reused.
						private Object jspInputSourceFactoryProxy;
						private Object jspInputSourceFactory;
						private Object jspInputSourceFactoryDru;
						private Object jspInputSourceFactoryEdru;
						private Object jspInputSourceFactorySearchClasspathForResources;
						private Object jspInputSourceFactoryClassloader;
						private Object jspCompilerFactory;
						private Object jspClassloaderContextProxy;
						private Object jspClassloaderContext;
						private Object jspResourcesFactory;
						private Object jspResourcesFactoryProxy;
						
						@Override
						public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
							// The first JSP-enabled extension whose getResource finds the path
							// wins, and its canonical file path is returned, which needs a file
							// URL. With no match the call falls through to the original context.
							if (method.getName().equals("getRealPath")) {
								String file = (String) args[0];
								for (Extension extension: extensions) {
									if (!extension.isEnableJSP())
										continue;
									URL url = extension.getResource(file);
									if (url != null) {
										if (classLoader != null)
											Thread.currentThread().setContextClassLoader(classLoader);
										return new File(url.toURI()).getCanonicalPath();
									}
								}
							} else if (method.getName().equals("getJspResourcesFactory")) {
								synchronized (this) {
									if (jspResourcesFactory == null) {
										jspResourcesFactory = method.invoke(jspTranslationContext, args);
										// The interface is loaded through jspInputSourceFactory's
										// loader, so getJspInputSourceFactory must already have
										// been called.
										jspResourcesFactoryProxy = Proxy.newProxyInstance(jspResourcesFactory.getClass().getClassLoader(),
												new Class[]{jspInputSourceFactory.getClass().getClassLoader().loadClass("com.ibm.wsspi.jsp.resource.translation.JspResourcesFactory")},
												new InvocationHandler(){

													@Override
													public Object invoke(Object proxy,
															Method method,
															Object[] args)
															throws Throwable {
													

														// The real factory runs first; for
														// createJspResources, the parent directory of the
														// generated source file is created so that writing
														// the source can succeed.
														Object value = method.invoke(jspResourcesFactory, args);
														if (method.getName().equals("createJspResources")) {
															Method getGeneratedSourceFile = value.getClass().getSuperclass().getDeclaredMethod("getGeneratedSourceFile");
															File generatedSourceFile = (File) getGeneratedSourceFile.invoke(value);
															if (generatedSourceFile != null && generatedSourceFile.getParentFile() != null)
																generatedSourceFile.getParentFile().mkdirs();
														}
														return value;
													}
												
												});
									}
									return jspResourcesFactoryProxy;
								}
							
							} else if (method.getName().equals("getJspInputSourceFactory")) {
								synchronized (this) {
									if (jspInputSourceFactory == null) {
										jspInputSourceFactory = method.invoke(jspTranslationContext, args);
										
										// Only one of edru and dru is stored; the other stays
										// null, and later code picks the constructor that matches.
										try {
											Field edru = jspInputSourceFactory.getClass().getDeclaredField("edru");
											edru.setAccessible(true);
											jspInputSourceFactoryEdru = edru.get(jspInputSourceFactory);
										} catch (NoSuchFieldException e) {
											Field dru = jspInputSourceFactory.getClass().getDeclaredField("dru");
											dru.setAccessible(true);
											jspInputSourceFactoryDru = dru.get(jspInputSourceFactory);
										}
											
										
										Field searchClasspathForResources = jspInputSourceFactory.getClass().getDeclaredField("searchClasspathForResources");
										searchClasspathForResources.setAccessible(true);
										jspInputSourceFactorySearchClasspathForResources = searchClasspathForResources.get(jspInputSourceFactory);
										
										Field classloader = jspInputSourceFactory.getClass().getDeclaredField("classloader");
										classloader.setAccessible(true);
										jspInputSourceFactoryClassloader = classloader.get(jspInputSourceFactory); 
										
										jspInputSourceFactoryProxy = Proxy.newProxyInstance(jspInputSourceFactory.getClass().getClassLoader(), new Class[]{jspInputSourceFactory.getClass().getClassLoader().loadClass("com.ibm.wsspi.jsp.resource.JspInputSourceFactory")}, new InvocationHandler(){
	
											@Override
											public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
												if (method.getName().equals("createJspInputSource")) {
													// Only the one-argument createJspInputSource is
													// redirected; every other call, and any path no
													// extension provides, goes to the real factory.
													if (args.length == 1)
													{
														String file = (String) args[0];
														for (Extension extension: extensions) {
															if (!extension.isEnableJSP())
																continue;
															URL url = extension.getResource(file);
															if (url != null) {
																Class<?> JspURLStreamHandler = jspInputSourceFactory.getClass().getClassLoader().loadClass("com.ibm.ws.jsp.inputsource.JspURLStreamHandler");
																Object jspurlstreamhandler = null;
																// The ExtendedDocumentRootUtils constructor is tried
																// first; on NoSuchMethodException the
																// DocumentRootUtils form is used instead, which also
																// takes the extension directory and the servlet
																// context.
																try {
																	Constructor<?> cstr = JspURLStreamHandler.getConstructor(String.class, jspInputSourceFactory.getClass().getClassLoader().loadClass("com.ibm.ws.webcontainer.util.ExtendedDocumentRootUtils"), boolean.class, ClassLoader.class);
																	jspurlstreamhandler = cstr.newInstance(args[0], 
																			jspInputSourceFactoryEdru, 
																			jspInputSourceFactorySearchClasspathForResources,
																			jspInputSourceFactoryClassloader);
																} catch (NoSuchMethodException e) { // fall back to the DocumentRootUtils constructor
																	Constructor<?> cstr = JspURLStreamHandler.getConstructor(String.class, String.class, jspInputSourceFactory.getClass().getClassLoader().loadClass("com.ibm.ws.webcontainer.util.DocumentRootUtils"), boolean.class, ClassLoader.class, ServletContext.class);
																	jspurlstreamhandler = cstr.newInstance(
																			extension.getDir().getCanonicalPath(),
																			args[0], 
																			jspInputSourceFactoryDru, 
																			jspInputSourceFactorySearchClasspathForResources,
																			jspInputSourceFactoryClassloader,
																			servletContext);
																}
																Class<?> JspInputSourceImpl = jspInputSourceFactory.getClass().getClassLoader().loadClass("com.ibm.ws.jsp.inputsource.JspInputSourceImpl");
																Constructor<?> cstr = JspInputSourceImpl.getConstructor(URL.class, String.class, URLStreamHandler.class);
																// The input source takes the extension directory's
																// URL as its base and keeps the requested relative
																// path.
																return cstr.newInstance(extension.getDir().toURL(), args[0], jspurlstreamhandler);
															}
														}
													}
												}
												return method.invoke(jspInputSourceFactory, args);
											}
										});	
									}
									return jspInputSourceFactoryProxy;
								}
							} else if (method.getName().equals("getJspCompilerFactory")) {
								
								synchronized (this) {
									if (jspCompilerFactory == null) {
										// The compiler factory's "loader" is replaced by a
										// URLClassLoader over the extension URLs whose parent is
										// the old loader; the web app's loader, declared on its
										// superclass, is wrapped the same way. The factory itself
										// is returned, not a proxy.
										jspCompilerFactory = method.invoke(jspTranslationContext, args);
										
										Field loaderField = jspCompilerFactory.getClass().getDeclaredField("loader");
										loaderField.setAccessible(true);
										classLoader = (ClassLoader) loaderField.get(jspCompilerFactory);
										classLoader = new URLClassLoader(urls, classLoader);
										loaderField.set(jspCompilerFactory, classLoader);
										
										Logger.getLogger(getClass()).debug(webApp.getClass());
								
										loaderField = webApp.getClass().getSuperclass().getDeclaredField("loader");
										loaderField.setAccessible(true);
										classLoader = (ClassLoader) loaderField.get(webApp);
										classLoader = new URLClassLoader(urls, classLoader);
										loaderField.set(webApp, classLoader);
									}
									return jspCompilerFactory;
								}
							} else if (method.getName().equals("getJspClassloaderContext")) {
								synchronized (this) {
									if (jspClassloaderContext == null) {
										jspClassloaderContext = method.invoke(jspTranslationContext, args);
										// This also loads its interface through
										// jspInputSourceFactory's loader, which requires
										// getJspInputSourceFactory to have run first.
										jspClassloaderContextProxy = Proxy.newProxyInstance(jspInputSourceFactory.getClass().getClassLoader(), new Class[]{jspInputSourceFactory.getClass().getClassLoader().loadClass("com.ibm.wsspi.jsp.context.JspClassloaderContext")}, new InvocationHandler(){

											// Per-handler cache of the wrapped loader, kept apart
											// from the static classLoader.
											private ClassLoader classLoader;
										
											@Override
											public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
												if (method.getName().equals("getClassLoader")) {
													synchronized (this) {
														if (classLoader == null) {
															classLoader = (ClassLoader) method.invoke(jspClassloaderContext, args);
															// Built once; later getClassLoader calls return the
															// same wrapper.
															classLoader = new URLClassLoader(urls, classLoader);
														}
														return classLoader;
													}
												}
												return method.invoke(jspClassloaderContext, args);
											}
										});
									}
									return jspClassloaderContextProxy;
								}
							}
							// Any method not handled above is forwarded unchanged to the real
							// translation context.
							return method.invoke(jspTranslationContext, args);
						}
					});
			
			// The statics are stored before the swap, so uninstall can put the original context
			// back.
			WebSphereJSPProcessor.contextField = contextField;
			WebSphereJSPProcessor.jspRequestProcessor = jspRequestProcessor;
			WebSphereJSPProcessor.jspTranslationContext = jspTranslationContext;
			contextField.set(jspRequestProcessor, proxy);
			installed = true;
		} catch (Exception e) {
			// On failure installed stays false, and whatever was already replaced stays in place.
			e.printStackTrace();
		}
	}
	
	public static void uninstall() {
		try
		{
			// Each restore runs only if install got far enough to record what it replaced.
			if (jspRequestProcessor != null)
				contextField.set(jspRequestProcessor, jspTranslationContext);
			if (providersField != null)
				providersField.set(WebSphereJSPProcessor.class.getClassLoader(), providers);
			installed = false;
		}catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public boolean useParentClassLoader() {
		// Reports the JSP flag of the extension passed to init.
		return extension.isEnableJSP();
	}

}
