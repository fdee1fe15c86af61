/*
 * Starts and stops the Spring contexts for the web application and its extensions. On startup it
 * loads the root context from WEB-INF/applicationContext.xml. It then gives each extension that
 * has a META-INF/applicationContext.xml its own child context, reusing one decorated
 * ServletContext and swapping the "applicationContext" attribute that
 * QuararixXmlWebApplicationContext reads its definitions from. Next it activates the framework
 * bean and may wait a bounded time for a metadata reindex. A temporary unpack directory is
 * recreated at startup and deleted at shutdown. The root-context attribute is removed before each
 * load and restored to its earlier value at the end.
 */
package quararix.extension.spring;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.CannotLoadBeanClassException;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.InputStreamResource;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

import quararix.QuararixException;
import quararix.extension.Extension;
import quararix.extension.ExtensionManager;
import quararix.extension.ServletContextDecorator;
import quararix.framework.Framework;
import quararix.framework.FrameworkConfiguration;
import quararix.metadata.IMetadataModule;
import quararix.usermanager.UserManagerModule;
import quararix.util.CommonErrorCode;
import quararix.util.CommonUtil;
import quararix.util.ConfigHelper;
import quararix.util.ServerUtil;
import quararix.util.StringUtil;

public class QuararixContextLoaderListener implements ServletContextListener {
	private static final Logger log = Logger.getLogger(QuararixContextLoaderListener.class);
	private static QuararixContextLoaderListener _instance;

	private ServletContextDecorator servletContext;

	private QuararixContextLoader contextLoader;

	/**
	 * Extension loaders in load order, closed at shutdown before the root loader.
	 */
	private List<QuararixContextLoader> subContextLoader = new ArrayList<QuararixContextLoader>();
	// 存放拓展包的文件目录
	private static File extsUnpackDir = null;

	/**
	 * Creates an instance on the first call; extsUnpackDir is static, so getExtsUnpackDir on any
	 * instance sees the directory set by whichever instance ran contextInitialized.
	 */
	public static QuararixContextLoaderListener getInstance() {
		if (_instance == null)
			_instance = new QuararixContextLoaderListener();

		return _instance;
	}

	// 服务停止时自动运行， 删除拓展包文件目录
	@Override
	public void contextDestroyed(ServletContextEvent event) {
		// Children close before the root context, since extension contexts use it as their parent.
		for (QuararixContextLoader sub : subContextLoader)
			sub.closeWebApplicationContext(servletContext);
		if (contextLoader != null)
			contextLoader.closeWebApplicationContext(servletContext);
		ExtensionManager.getInstance().closeExtensions();
		// 删除拓展包目录文件
		deteteFile(extsUnpackDir);
	}

	public File getExtsUnpackDir() {
		return extsUnpackDir;
	}

	// 服务启动时自动运行 新建拓展包文件目录，将拓展包解压后文件存放至该目录
	@Override
	public void contextInitialized(ServletContextEvent event) {
		FrameworkConfiguration.getInstance().setContext(event.getServletContext());
		ConfigHelper.getInstance().setContext(event.getServletContext());
		servletContext = new ServletContextDecorator(event.getServletContext());
		// Makes ContextLoader build a QuararixXmlWebApplicationContext, which
		// QuararixContextLoader.customizeContext casts to.
		servletContext.setInitParameter("contextClass", QuararixXmlWebApplicationContext.class.getName());
		// QuararixXmlWebApplicationContext returns this attribute when asked for
		// /WEB-INF/applicationContext.xml, so the next context load reads the root definitions
		// from here.
		servletContext.setAttribute("applicationContext",
				new InputStreamResource(servletContext.getResourceAsStream("/WEB-INF/applicationContext.xml")));

		// Saved so the finally block can restore whatever root context was registered before
		// startup.
		Object prevContext = servletContext.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);

		// Spring's ContextLoader refuses to initialize while a root context attribute is present,
		// so it must be cleared before every initWebApplicationContext call here.
		servletContext.removeAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);

		try {
			contextLoader = new QuararixContextLoader();
			contextLoader.initWebApplicationContext(servletContext);
			XmlWebApplicationContext applicationContext = (XmlWebApplicationContext) servletContext
					.getAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
			// -----------------解压拓展包后文件夹--------------------------------
			// 获取 ServletContext，用于取得拼接 extsPath 时用到的配置 key
			ServletContext context = ConfigHelper.getInstance().getContext();
			// 拓展包解压后的文件存放路径
			String extsPath = ServerUtil.getConfigFileDir() + "./exts-" + CommonUtil.getInstance().getConfigKeyName(context, null);

			// 服务启动时先删除已存在的解压目录，再创建一个新的空目录
			extsUnpackDir = new File(extsPath);
			// Deleting first leaves an empty directory, with nothing kept from an earlier run.
			deteteFile(extsUnpackDir);
			if (!extsUnpackDir.exists()) {
				extsUnpackDir.mkdirs();
			}
			// 获取根容器中注册的 bean 名称
			Set<String> rootModuleNames = new HashSet<>(Arrays.asList(contextLoader.getContext().getBeanDefinitionNames()));

			try {
				// extensions 是所有的拓展包列表 重点：加载
				List<Extension> extensions = ExtensionManager.getInstance().getExtensions();
				if (extensions != null) {
					Map<String, ApplicationContext> extContexts = new HashMap<String, ApplicationContext>();
					// Extensions are handled in list order, so a dependency's context can serve as
					// parent only if it was loaded earlier in the list.
					for (Extension ext : extensions) {
						String buildInfo = StringUtil.isNullOrEmpty(ext.getBuildInfo()) ? "" : ", build=[" + ext.getBuildInfo() + "]";
						log.info("Load Extension name=" + ext.getName() + ", alias=" + ext.getAlias() + ", version=" + ext.getVersion() + buildInfo);
						// 获取每个包路径下 META-INF/applicationContext.xml 文件流
						InputStream is = ext.getResourceAsStream("/META-INF/applicationContext.xml");
						if (is != null) {
							QuararixContextLoader sub = new QuararixContextLoader();
							sub.setClassLoader(ext.getClassLoader());
							// 拓展包容器的父容器
							ApplicationContext parentContext = null;

							List<Extension> depExts = ext.getDependExtensions();
							// 如果 该拓展包依赖于其他拓展包 则将它的父亲拓展包的容器作为父容器
							if (depExts.size() > 0)
								parentContext = extContexts.get(depExts.get(0).getName());
							// 如果parentContext == null 则使用根容器作为父容器
							if (parentContext == null)
								parentContext = applicationContext;

							sub.setParentContext(parentContext);
							// The previous initWebApplicationContext registered its context under
							// this attribute, so it has to be removed again before the next load.
							servletContext.removeAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
							// An InputStreamResource can be read only once, so each extension gets
							// a fresh one wrapping its own stream.
							servletContext.setAttribute("applicationContext", new InputStreamResource(is));
							try {
								// 初始化拓展包的 spring 容器
								sub.initWebApplicationContext(servletContext);
							} catch (CannotLoadBeanClassException e) {
								String className = e.getBeanClassName();
								if (className.indexOf("bof.") == 0)
									log.error(StringUtil.getLanguageValue("ClassNotFoundException") + className + StringUtil.getLanguageValue("ClassNotFoundExceptionMessage"));
								log.error("Load Extension Fail:" + ext.getName());
								is.close();
								// A failed extension is not added to extContexts, so extensions
								// depending on it fall back to the root context.
								continue;
							}
							// 排除root中的bean，获取自定义子包注册的 bean 所在的包名
							Set<String> childModuleNames = new HashSet<>();
							// Beans are told apart from root beans by name alone; getBean may
							// create a bean in order to read the package of its class.
							for (String name : sub.getContext().getBeanDefinitionNames()) {
								if (!rootModuleNames.contains(name)) {
									childModuleNames.add(sub.getContext().getBean(name).getClass().getPackage().getName());
								}
							}
							ext.setChildModuleNames(childModuleNames);

							subContextLoader.add(sub);
							extContexts.put(ext.getName(), sub.getContext());
							is.close();
						}
					}
				}
			} catch (IOException e) {
				throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e);
			}
			servletContext.removeAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);

			// Looked up in the root context after every extension context has been built.
			Framework framework = (Framework) applicationContext.getBean("framework");
			framework.activate();

			// 需要确保 metadataModule 已经完成了 rebuild all index
			if (framework.isServerStartupSucceed()) {
				IMetadataModule metadataModule = UserManagerModule.getInstance().getMetadataModule();

				if (metadataModule.isNeedRebuildAllIndexAfterStartup()) {
					CountDownLatch reindexLatch = metadataModule.getReindexLatch();

					int count = 0;
					// Polls for the latch up to 20 times at 500 ms, about 10 seconds, for the
					// reindex task to publish it.
					while (reindexLatch == null && count++ < 20) {
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
						}
						reindexLatch = metadataModule.getReindexLatch();
					}

					if (reindexLatch != null) {
						try {
							count = 0;
							// Each wait lasts 5 seconds; the loop gives up after 37 timeouts
							// (count 0 to 36), roughly three minutes, or earlier once the reindex
							// thread is seen inside one of the two classes below.
							while (!reindexLatch.await(5, TimeUnit.SECONDS)) {
								// 大约三分钟后，便放弃等候，让服务器启动起来
								// 如果 rebuild all index 线程卡在 OlapQueryDataWithFixedGrid 或 OlapDatasetWithFixedGrid 中，也不再等候
								if (count++ >= 12 * 3)
									break;
								boolean stuckOnOlap = false;
								Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
								for (Map.Entry<Thread, StackTraceElement[]> entry : map.entrySet()) {
									if (entry.getKey().getName().equals("rebuild all index")) {
										for (StackTraceElement element : entry.getValue()) {
											if (element.getClassName().equals("quararix.olap.meta.OlapQueryDataWithFixedGrid")
													|| element.getClassName().equals("quararix.olap.meta.OlapDatasetWithFixedGrid")) {
												stuckOnOlap = true;
											}
										}
									}
								}
								if (stuckOnOlap) {
									Logger.getLogger(getClass()).info("found OlapQueryDataWithFixedGrid, continue startup");
									break;
								}
							}
						} catch (InterruptedException e) {
						}
					}
				}
			}

		} catch (RuntimeException ex) {
			Logger.getLogger(getClass()).fatal(ex.getMessage(), ex);
			throw ex;
		} finally {
			// Runs on success and failure alike, putting back the attribute saved at startup.
			if (prevContext == null)
				servletContext.removeAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE);
			else
				servletContext.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, prevContext);
		}
	}

	/**
	 * Deletes depth-first: the children of a directory go before the directory itself. A null
	 * argument returns at once; a null listFiles result skips the children, and a failed delete is
	 * ignored.
	 */
	private void deteteFile(File file) {
		if (file == null) {
			return;
		}
		// 如果是目录则递归删除目录中的文件
		if (file.isDirectory()) {
			// 获取子目录和文件
			File[] children = file.listFiles();
			if (null != children) {
				for (File child : children) {
					deteteFile(child);
				}
			}
		}
		// 最后删除当前文件或目录
		file.delete();
	}
}
