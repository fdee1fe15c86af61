/*
 * Represents one extension whose descriptor is META-INF/extension.xml. It is loaded either from a
 * directory in place or from a zip stream unpacked into a fresh temporary directory. Construction
 * parses the descriptor; init then builds servlet and filter wrappers from the same DOM and calls
 * getServlet on servlets with a non-negative load-on-startup. At request time,
 * processMatchServlet, getMatchFilters and the two JSP entry points dispatch into the extension.
 * getClassLoader supplies a cached loader over META-INF/lib and META-INF/classes, chained to a
 * dependency's loader. close destroys these components and deletes the temporary directory of
 * unpacked extensions.
 */
package quararix.extension;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.tools.ant.util.ReaderInputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import quararix.QuararixException;
import quararix.extension.jspprocessor.EmbeddedJSPProcessor;
import quararix.extension.jspprocessor.IJSPProcessor;
import quararix.extension.jspprocessor.JSPProcessorFactory;
import quararix.extension.servlet.FilterWrapper;
import quararix.extension.servlet.HttpServletWrapper;
import quararix.extension.spring.QuararixContextLoaderListener;
import quararix.extension.util.ExtensionErrorCode;
import quararix.framework.FrameworkConfiguration;
import quararix.state.StateModule;
import quararix.util.StringUtil;
import quararix.util.XmlUtility;

public class Extension {
	private String name;
	private String alias;
	private String fileEncoding;
	private String desc;
	private String version;
	private String before;
	private int priority;
	private boolean enableJSP;
	private boolean disableDynamicLoadLib;
	private boolean preferMetaInfClasses;
	/**
	 * Trimmed, lowercased dependency names; getDependExtensions accepts at most one.
	 */
	private List<String> depends = new ArrayList<String>();
	private File dir;
	private Document doc;
	private String srcDir;
	private boolean tmpFile;
	private HttpServletWrapper servlets[];
	private FilterWrapper filters[];
	private IJSPProcessor jspProcessor;
	private EmbeddedJSPProcessor embeddedProcessor;
	private Set<String> childModuleNames;
	/**
	 * Cached by getClassLoader; null until its first call.
	 */
	private ClassLoader classLoader;
	private ServletContextDecorator fakeServletContext;

	/**
	 * The given processor is stored after the descriptor has been read; initJspProcessor reuses a
	 * non-null processor instead of creating one.
	 */
	public Extension(File f, IJSPProcessor jspProcessor) throws IOException {
		this(f);
		this.jspProcessor = jspProcessor;
	}

	/**
	 * A directory is used in place and is never deleted by close. Any other file is treated as a
	 * zip archive and unpacked into a temporary directory.
	 */
	public Extension(File f) throws IOException {
		Logger.getLogger(getClass()).debug("Add extension " + f.getCanonicalPath());
		if (f.isDirectory()) {
			dir = f;
			readExtensionInfo();
		} else
			unpackExtension(new FileInputStream(f));
	}

	public Extension(InputStream is) throws IOException {
		unpackExtension(is);
	}

	private void unpackExtension(InputStream is) throws IOException {
		// Set before readExtensionInfo so that the descriptor step writes the name marker file and
		// close later deletes the directory.
		tmpFile = true;

		// createTempFile reserves a unique name; deleting that file and recreating it as a
		// directory turns the name into the unpack root.
		dir = File.createTempFile("quararixExtension", ".tmp",
		        QuararixContextLoaderListener.getInstance().getExtsUnpackDir());
		dir.delete();
		dir.mkdirs();
		unpack(is);
		readExtensionInfo();
	}

	/**
	 * Must run after construction, because servlet and filter setup read the DOM parsed by
	 * readExtensionInfo. A ServletException from the JSP processor is rethrown as
	 * SERVER_TYPE_ERROR.
	 */
	public void init() {
		if (enableJSP) {
			jspProcessor = JSPProcessorFactory.newProcessor();
			try {
				jspProcessor.init(this);
			} catch (ServletException e) {
				throw new QuararixException(ExtensionErrorCode.SERVER_TYPE_ERROR, e);
			}
		}
		initServlets();
		initFilters();
	}

	private void initServlets() {
		// servletMap lets servlet-mapping elements find their wrapper by name. With a duplicate
		// servlet-name, both wrappers stay in the array, but mappings bind to the last one.
		Map<String, HttpServletWrapper> servletMap = new HashMap<String, HttpServletWrapper>();
		NodeList nl = doc.getElementsByTagName("servlet");
		int len = nl.getLength();
		servlets = new HttpServletWrapper[len];
		for (int i = 0; i < len; i++) {
			Element servletElement = (Element) nl.item(i);
			String name = XmlUtility.getTextContent(XmlUtility.getChildElementByTagName(servletElement, "servlet-name"))
			        .trim();
			String className = XmlUtility.getTextContent(
			        XmlUtility.getChildElementByTagName(servletElement, "servlet-class")).trim();
			// -1 marks servlets without load-on-startup, which the startup pass below skips; a
			// non-numeric value throws NumberFormatException.
			int loadOnStartup = -1;
			Element loadOnStartupElement = XmlUtility.getChildElementByTagName(servletElement, "load-on-startup");
			if (loadOnStartupElement != null) {
				String loadOnStartupStr = XmlUtility.getTextContent(loadOnStartupElement).trim();
				loadOnStartup = Integer.parseInt(loadOnStartupStr);
			}
			Map<String, String> paramValues = new HashMap<String, String>();
			// getElementsByTagName also finds nested init-param descendants; when a param-name
			// repeats, the last value wins.
			NodeList params = servletElement.getElementsByTagName("init-param");
			int jlen = params.getLength();
			for (int j = 0; j < jlen; j++) {
				Element paramElement = (Element) params.item(j);
				String pname = XmlUtility.getTextContent(XmlUtility.getChildElementByTagName(paramElement, "param-name"))
				        .trim();
				String pvalue = XmlUtility.getTextContent(
				        XmlUtility.getChildElementByTagName(paramElement, "param-value")).trim();
				paramValues.put(pname, pvalue);
			}
			servlets[i] = new HttpServletWrapper(this, name, className, loadOnStartup, paramValues);
			servletMap.put(name, servlets[i]);
		}
		nl = doc.getElementsByTagName("servlet-mapping");
		len = nl.getLength();
		for (int i = 0; i < len; i++) {
			Element mappingElement = (Element) nl.item(i);
			String name = XmlUtility.getTextContent(
			        XmlUtility.getChildElementByTagName(mappingElement, "servlet-name")).trim();
			HttpServletWrapper servlet = servletMap.get(name);
			// A mapping that names an undeclared servlet aborts init with SERVLETNAME_ERROR
			// carrying that name.
			if (servlet == null)
				throw new QuararixException(ExtensionErrorCode.SERVLETNAME_ERROR).setDetail(name);
			System.out.println(name);
			// Unlike filter mappings, every url-pattern child is added, each trimmed.
			List<String> patterns = XmlUtility.getTextContents(XmlUtility.getChildNodesByTagName(mappingElement,
			        "url-pattern"));
			for (String pattern : patterns)
				servlet.addPattern(pattern.trim());
		}

		// init servlets those which have non-negative 'load-on-startup'
		TreeMap<Integer, List<HttpServletWrapper>> treeMap = new TreeMap<Integer, List<HttpServletWrapper>>();
		// Keys sort ascending, so values 2, 0, 1 start in the order 0, 1, 2; servlets sharing a
		// value start in document order.
		for (HttpServletWrapper servlet : servlets)
			if (servlet.getLoadOnStartup() >= 0)
				treeMap.computeIfAbsent(servlet.getLoadOnStartup(), k -> new ArrayList<HttpServletWrapper>()).add(servlet);
		for (List<HttpServletWrapper> sameOrder : treeMap.values())
			for (HttpServletWrapper servlet : sameOrder)
				servlet.getServlet();
	}

	private void initFilters() {
		Map<String, FilterWrapper> filterMap = new HashMap<String, FilterWrapper>();
		NodeList nl = doc.getElementsByTagName("filter");
		int len = nl.getLength();
		filters = new FilterWrapper[len];
		for (int i = 0; i < len; i++) {
			Element filterElement = (Element) nl.item(i);
			String name = XmlUtility.getTextContent(XmlUtility.getChildElementByTagName(filterElement, "filter-name"))
			        .trim();
			String className = XmlUtility.getTextContent(XmlUtility.getChildElementByTagName(filterElement, "filter-class")).trim();
			Map<String, String> paramValues = new HashMap<String, String>();
			NodeList params = filterElement.getElementsByTagName("init-param");
			int jlen = params.getLength();
			for (int j = 0; j < jlen; j++) {
				Element paramElement = (Element) params.item(j);
				String pname = XmlUtility.getTextContent(XmlUtility.getChildElementByTagName(paramElement, "param-name")).trim();
				String pvalue = XmlUtility.getTextContent(XmlUtility.getChildElementByTagName(paramElement, "param-value")).trim();
				paramValues.put(pname, pvalue);
			}
			filters[i] = new FilterWrapper(this, name, className, paramValues);
			filterMap.put(name, filters[i]);
		}
		nl = doc.getElementsByTagName("filter-mapping");
		len = nl.getLength();
		for (int i = 0; i < len; i++) {
			Element mappingElement = (Element) nl.item(i);
			String name = XmlUtility.getTextContent(XmlUtility.getChildElementByTagName(mappingElement, "filter-name")).trim();
			// Only the first url-pattern child of each filter-mapping is used.
			String pattern = XmlUtility.getTextContent(XmlUtility.getChildElementByTagName(mappingElement, "url-pattern")).trim();
			FilterWrapper filter = filterMap.get(name);
			// An unknown filter-name aborts with FILTERNAME_ERROR; several mappings for one filter
			// accumulate patterns.
			if (filter == null)
				throw new QuararixException(ExtensionErrorCode.FILTERNAME_ERROR).setDetail(name);
			filter.addPattern(pattern);
		}
	}

	private void readExtensionInfo() throws IOException {
		// A missing descriptor surfaces from the constructor as FileNotFoundException.
		FileInputStream fis = new FileInputStream(new File(dir, "META-INF/extension.xml"));
		try {
			// The bundled extension.dtd is passed alongside the descriptor stream, and the stream
			// is closed even if parsing fails.
			doc = XmlUtility.parseWithDTD(fis, Extension.class.getResourceAsStream("/quararix/extension/extension.dtd"));
		} finally {
			fis.close();
		}
		Element root = doc.getDocumentElement();
		name = root.getAttribute("name");
        if (StringUtil.isNullOrEmpty(name)) {
            throw new QuararixException(ExtensionErrorCode.NAME_EMPTY_ERROR);
        }
		// The name is normalized, so "MyExt " becomes "myext", matching the lowercasing applied to
		// dependency names below.
		name = name.trim().toLowerCase();

		if (tmpFile) {
			// Unpacked extensions get an empty <name>.txt marker in their temporary directory.
			File f = new File(dir, name + ".txt");
			if (!f.exists() || !f.isFile())
				f.createNewFile();
		}
		alias = root.getAttribute("alias");
		desc = root.getAttribute("desc");
		version = root.getAttribute("version");
		before = root.getAttribute("before");
		// 100 is passed as the default for a missing or non-numeric priority.
		priority = StringUtil.parseIntWithDefault(root.getAttribute("priority"), 100);
		// A depends value of "A, ,b" yields [a, b]: blank pieces are dropped, and the others are
		// trimmed and lowercased.
		String deps = root.getAttribute("depends");
		if (deps != null && !"".equals(deps.trim())) {
			String[] names = deps.split(",");
			for (String dep : names) {
				if (!"".equals(dep.trim())) {
					depends.add(dep.trim().toLowerCase());
				}
			}
		}

		// These flags are switched on by the mere presence of the element anywhere in the
		// document; its content is ignored.
		NodeList nl = doc.getElementsByTagName("enable-jsp-processor");
		if (nl.getLength() > 0)
			enableJSP = true;

		nl = doc.getElementsByTagName("disable-dynamic-load-lib");
		if (nl.getLength() > 0)
			disableDynamicLoadLib = true;

		nl = doc.getElementsByTagName("file-encoding");
		// Only the first file-encoding element counts, and its text is used untrimmed.
		if (nl.getLength() > 0)
			fileEncoding = XmlUtility.getTextContent(nl.item(0));

		nl = doc.getElementsByTagName("prefer-meta-inf-classes");
		if (nl.getLength() > 0)
			preferMetaInfClasses = true;
	}

	/**
	 * Extracts every entry under dir. An entry whose canonical path is neither dir nor inside it,
	 * such as ../x, stops the unpack with an IOException and leaves entries already written in
	 * place.
	 */
	private void unpack(InputStream is) throws IOException {
		ZipInputStream zip = new ZipInputStream(is);
		byte[] buff = new byte[4096];
		String basePath = dir.getCanonicalPath();
		ZipEntry entry;
		try {
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(dir, entry.getName());
				String filePath = file.getCanonicalPath();
				if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
					zip.close();
					throw new IOException("Invalid zip entry: " + entry.getName());
				}
				if (entry.isDirectory())
					file.mkdirs();
				else {
					// Parent directories are created because an archive need not list directory
					// entries before their files.
					file.getParentFile().mkdirs();
					FileOutputStream fos = new FileOutputStream(file);
					try {
						int readed;
						// Copies through a 4 KB buffer until the entry's data is exhausted.
						while ((readed = zip.read(buff)) > 0)
							fos.write(buff, 0, readed);
					} finally {
						fos.close();
					}
				}
			}
		} finally {
			// Closing the ZipInputStream also closes the caller's stream.
			zip.close();
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Document getDoc() {
		return doc;
	}

	public List<String> getDepends() {
		return depends;
	}

	/**
	 * Finds the declared dependency among ExtensionManager's extensions by lowercased name. More
	 * than one declared dependency throws, and an unmatched name gives an empty list.
	 */
	public List<Extension> getDependExtensions() {
		List<Extension> depExts = new ArrayList<Extension>();
		if (depends.size() != 0) {
			if (depends.size() > 1) {
				throw new RuntimeException("Not support multiple dependents now.");
			}

			List<Extension> extensions = ExtensionManager.getInstance().getExtensions();
			for (Extension ext : extensions) {
				if (depends.contains(ext.getName().toLowerCase())) {
					depExts.add(ext);
				}
			}
		}
		return depExts;
	}

	/**
	 * Destroys the embedded JSP processor, the servlets, the filters and the JSP processor, in
	 * that order. servlets, filters and jspProcessor are nulled, so a second call skips them. The
	 * directory is deleted only for unpacked extensions.
	 */
	public void close() {
		if (embeddedProcessor != null) {
			embeddedProcessor.destroy();
		}
		if (servlets != null) {
			for (HttpServletWrapper servlet : servlets)
				servlet.destroy();
			servlets = null;
		}
		if (filters != null) {
			for (FilterWrapper filter : filters)
				filter.destroy();
			filters = null;
		}
		if (jspProcessor != null) {
			jspProcessor.destroy();
			jspProcessor = null;
		}
		if (tmpFile && dir != null)
			delete(dir);
	}

	/**
	 * Removal is depth-first, because File.delete cannot remove a non-empty directory; listFiles
	 * returns null for a non-directory.
	 */
	private void delete(File dir) {
		File[] fs = dir.listFiles();
		if (fs != null)
			for (File f : fs) {
				if (f.isDirectory())
					delete(f);
				else
					f.delete();
			}
		dir.delete();
	}

	/**
	 * Resolves path against the extension directory and returns null for a missing file, a
	 * directory, or a path ending in "/". The caller must close the returned stream.
	 */
	public InputStream getResourceAsStream(String path) {
		File f = new File(dir, path);
		if (f.exists() && f.isFile() && !path.endsWith("/"))
			try {
				return new FileInputStream(f);
			} catch (FileNotFoundException e) {
				throw new QuararixException(ExtensionErrorCode.FILE_ERROR, e);
			}
		else
			return null;
	}

	/**
	 * With a file-encoding set, bytes are decoded in that charset and re-encoded as UTF-8; without
	 * one, the raw stream is returned unchanged. An unknown charset name raises FILE_ERROR.
	 */
	public InputStream getResourceAsUTF8Stream(String path) {
		InputStream is = getResourceAsStream(path);
		if (is == null)
			return null;
		if (fileEncoding == null)
			return is;
		try {
			return new ReaderInputStream(new InputStreamReader(is, fileEncoding), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new QuararixException(ExtensionErrorCode.FILE_ERROR, e);
		}
	}

	/**
	 * Uses the same resolution rules as getResourceAsStream but returns a file URL.
	 */
	public URL getResource(String path) {
		File f = new File(dir, path);
		if (f.exists() && f.isFile() && !path.endsWith("/"))
			try {
				return f.toURL();
			} catch (MalformedURLException e) {
				throw new QuararixException(ExtensionErrorCode.FILE_ERROR, e);
			}
		else
			return null;
	}

	/**
	 * The loader is built once and cached. With JSP enabled, a processor that asks for the parent
	 * loader makes this class's own loader the extension loader. Otherwise a loader over the
	 * META-INF/lib jars, followed by META-INF/classes, is created.
	 */
	public ClassLoader getClassLoader() {
		try {
			if (classLoader != null) {
				return classLoader;
			}

			if (enableJSP) {
				try {
					initJspProcessor();
					classLoader = jspProcessor.useParentClassLoader() ? getClass().getClassLoader() : null;
				} catch (ServletException e) {
					throw new QuararixException(ExtensionErrorCode.SERVER_TYPE_ERROR, e);
				}
			}

			if (classLoader != null)
				return classLoader;
			List<URL> urls = new ArrayList<URL>();
			File lib = new File(dir, "META-INF/lib");
			if (lib.exists() && lib.isDirectory()) {
				File[] jars = lib.listFiles(new FileFilter() {

					public boolean accept(File pathname) {
						return pathname.isFile() && pathname.getName().endsWith(".jar");
					}
				});
				if (jars != null)
					for (File f : jars)
						urls.add(f.toURL());
			}
			File classes = new File(dir, "META-INF/classes");
			if (classes.exists() && classes.isDirectory())
				urls.add(classes.toURL());

			// The parent is the single dependency's loader, built recursively so that dependency
			// classes resolve through it; without dependencies, it is this class's loader. A
			// declared dependency that is not loaded throws.
			ClassLoader parent = null;
			if (depends.size() > 0) {
				List<Extension> exts = getDependExtensions();
				if (exts.size() < 1) {
					throw new RuntimeException("Extension [" + name + "] not found dependent: ["
					        + depends.get(0) + "].");
				} else {
					parent = exts.get(0).getClassLoader();
				}
			} else {
				parent = getClass().getClassLoader();
			}

			// PreferMetaInfExtensionClassLoader is used when prefer-meta-inf-classes is present;
			// otherwise ExtensionClassLoader is used.
			if (preferMetaInfClasses) {
				classLoader = new PreferMetaInfExtensionClassLoader(this, urls
				        .toArray(new URL[urls.size()]), parent);
			} else {
				classLoader = new ExtensionClassLoader(this, urls.toArray(new URL[urls.size()]),
				        parent);
			}
			return classLoader;
		} catch (MalformedURLException e) {
			throw new QuararixException(ExtensionErrorCode.CLASS_LOADER_ERROR, e);
		}
	}

	/**
	 * Dispatches to the first servlet, in declaration order, whose patterns match, and returns
	 * false when none does.
	 */
	public boolean processMatchServlet(String servletPath, final ServletRequest request,
	        ServletResponse response) throws ServletException, IOException {
		for (HttpServletWrapper servlet : servlets)
			if (servlet.match(servletPath)) {
				ClassLoader prevLoader = Thread.currentThread().getContextClassLoader();
				// The extension loader is installed as the thread's context loader for the call
				// and restored in finally, even on exceptions.
				Thread.currentThread().setContextClassLoader(getClassLoader());
				try {
					// doEndRequest runs in finally, so every started request is also ended.
					StateModule.getInstance().doStartRequest(request);
					try {
						// pathInfo is stripped from the end of the servlet path: "/api/users/5"
						// with pathInfo "/users/5" gives servlet path "/api" (length 12 - 8 = 4).
						// With a null pathInfo, the wrapper falls back to the original request's
						// pathInfo.
						final String pathInfo = servlet.getPathInfo(servletPath);
						final String fixedServletPath = pathInfo == null ? servletPath : servletPath
						        .substring(0, servletPath.length() - pathInfo.length());
						servlet.getServlet().service(
						        new HttpServletRequestWrapper((HttpServletRequest) request) {
							        public String getServletPath() {
								        return fixedServletPath;
							        }

							        public String getPathInfo() {
								        return pathInfo != null ? pathInfo : super.getPathInfo();
							        }
						        }, response);
					} finally {
						StateModule.getInstance().doEndRequest(request);
					}
					return true;
				} finally {
					Thread.currentThread().setContextClassLoader(prevLoader);
				}
			}
		return false;
	}

	public Set<String> getChildModuleNames() {
		return childModuleNames;
	}

	public void setChildModuleNames(Set<String> childModuleNames) {
		this.childModuleNames = childModuleNames;
	}

	/**
	 * Created lazily on first use and reused afterwards; it wraps the framework's servlet context
	 * together with this extension.
	 */
	public ServletContext getServletContext() {
		if (fakeServletContext == null) {
			fakeServletContext = new ServletContextDecorator(FrameworkConfiguration.getInstance()
			        .getContext(), this);
		}
		return fakeServletContext;
	}

	public void processJsp(HttpServletRequest request, HttpServletResponse response, FilterChain chain)
	        throws ServletException, IOException {
		// Without the processor flag, a UTF-8 HTML notice is written and the chain is not called.
		// The notice is built from language resources and names the enable-jsp-processor element.
		if (!enableJSP) {
			OutputStream os = response.getOutputStream();
			response.setContentType("text/html;charset=UTF-8");
			os.write(("<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"/><title>" + StringUtil.getLanguageValue("Extension.java.s1") + "JSP</title>" + StringUtil.getLanguageValue("Extension.java.s2") + "&lt;enable-jsp-processor/&gt;" + StringUtil.getLanguageValue("Extension.java.s3")).getBytes("UTF-8"));
			return;
		}

		// Creates the processor on first use if init has not already done so.
		initJspProcessor();
		jspProcessor.service(request, response, chain);
	}

	// 同一线程在 init 中经 getClassLoader 再次进入时已能看到 jspProcessor；其他线程等 init 完成
	private synchronized void initJspProcessor() throws ServletException {
		if (jspProcessor == null) {
			jspProcessor = JSPProcessorFactory.newProcessor();
			try {
				jspProcessor.init(this);
			} catch (ServletException | RuntimeException e) {
				// Cleared on failure, so a later call retries initialization instead of reusing a
				// processor whose init threw.
				jspProcessor = null;
				throw e;
			}
		}
	}

	public File getDir() {
		return dir;
	}

	public boolean isEnableJSP() {
		return enableJSP;
	}

	public String getFileEncoding() {
		return fileEncoding;
	}

	/**
	 * Collects the filters whose patterns match, in filter declaration order.
	 */
	public List<Filter> getMatchFilters(String servletPath) {
		List<Filter> result = new ArrayList<Filter>();
		for (FilterWrapper filter : filters) {
			if (filter.match(servletPath)) {
				result.add(filter.getFilter());
			}
		}
		return result;
	}

	/**
	 * Reads at most 100 bytes of META-INF/version.txt in a single read, decoded with the platform
	 * charset. A missing file or an IOException leaves an empty string.
	 */
	public String getBuildInfo() {
		String buildInfo = "";
		InputStream is = getResourceAsStream("/META-INF/version.txt");
		try {
			if (is != null) {
				byte[] bs = new byte[100];
				int len = is.read(bs);
				is.close();
				if (len > 0)
					buildInfo = new String(bs, 0, len);
			}
		} catch (IOException e) {
		}
		return buildInfo;
	}

	/**
	 * Returns the canonical path of a path under the extension directory. Returns null when the
	 * file does not exist or canonicalization fails, in which case the error is logged.
	 */
	public String getRealPath(String path) {
		try {
			File f = new File(dir, path);
			if (!f.exists())
				return null;
			return f.getCanonicalPath();
		} catch (IOException e) {
			Logger.getLogger(getClass()).error(e.getMessage(), e);
			return null;
		}
	}

	public String getSrcDir() {
		return srcDir;
	}

	public void setSrcDir(String srcDir) {
		this.srcDir = srcDir;
	}

	public String getBefore() {
		return before;
	}

	public void setBefore(String before) {
		this.before = before;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * The processor is published only after its init succeeds, so a failed init leaves it null for
	 * the next request; servicing happens outside the lock.
	 */
	public void processJspEmbedded(HttpServletRequest request, HttpServletResponse response, FilterChain chain) throws ServletException, IOException {
		synchronized (this) {
			if (embeddedProcessor == null) {
				EmbeddedJSPProcessor processor = new EmbeddedJSPProcessor();
				processor.init(this);
				embeddedProcessor = processor;
			}
		}
		embeddedProcessor.service(request, response, chain);
	}
}
