/*
 * Builds a temporary extensions folder, compiles two small classes for it, starts src/main/webapp
 * in embedded Jetty on a free port, then checks over real HTTP requests and through the
 * ExtensionManager singleton how extensions are loaded, ordered, unpacked and served. All state is
 * static and prepared once in start(), so every test shares one server, one temp tree and one
 * captured log, and reads the same extension list. The class-level teardown makes a last request
 * before shutdown so it can check cleanup afterwards. Helpers at the end build files, zips and
 * connections.
 */
package quararix.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.tools.ToolProvider;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.apache.tools.zip.ZipOutputStream;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.session.Session;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.web.filter.OncePerRequestFilter;

import quararix.extension.jspprocessor.EmbeddedJSPProcessor;
import quararix.state.IState;
import quararix.util.StringUtil;

/**
 * Starts src/main/webapp in an embedded Jetty, as web.xml joins the listener and the filter, with an
 * extensions folder holding "base" (a folder), "app" (a .ext depending on base), a second "base", one
 * whose extension.xml breaks the DTD and "ctx", whose Spring context names a missing class.
 */
public class ApplicationTest {
	private static Server server;
	private static WebAppContext webapp;
	/**
	 * Real port Jetty picked, since the server is created on port 0.
	 */
	private static int port;
	/**
	 * Where packed extensions are expected to be unpacked, inside the config folder; it must exist
	 * while running and be gone after stop.
	 */
	private static File unpackDir;
	/**
	 * Collects every root-logger message, so tests can find load errors that are logged rather
	 * than thrown.
	 */
	private static StringWriter log = new StringWriter();

	private static final String S = "package b; public class S extends javax.servlet.http.HttpServlet {"
	        + " public void init() { System.setProperty(\"S.init.\" + getInitParameter(\"x\"), \"yes\"); }"
	        + " protected void service(javax.servlet.http.HttpServletRequest q, javax.servlet.http.HttpServletResponse r)"
	        + " throws java.io.IOException { r.getWriter().print(getInitParameter(\"x\") + \"|\""
	        + " + ((quararix.extension.ExtensionClassLoader) getClass().getClassLoader()).getExtension().getName()"
	        + " + \"|\" + q.getServletPath() + \"|\" + q.getPathInfo() + \"|\" + Bean.last.getList()); } }";
	/**
	 * Bean.last is static and set inside setList, so it points at whichever Bean had its list
	 * injected most recently.
	 */
	private static final String BEAN = "package b; public class Bean { public static Bean last; private java.util.List list;"
	        + " public java.util.List getList() { return list; } public void setList(java.util.List l) { list = l; last = this; } }";
	/**
	 * Servlet element for extension.xml; the four slots are name, class, the x parameter and extra
	 * elements such as load-on-startup.
	 */
	private static final String SERVLET = "<servlet><servlet-name>%s</servlet-name><servlet-class>%s</servlet-class>"
	        + "<init-param><param-name>x</param-name><param-value>%s</param-value></init-param>%s</servlet>";

	@BeforeClass
	public static void start() throws Exception {
		File tmp = Files.createTempDirectory("quararix").toFile();
		// exts is the scanned folder; app is built outside it and reaches it only as app.ext, and
		// out takes the compiler output.
		File exts = new File(tmp, "exts"), base = new File(exts, "base"), app = new File(tmp, "app"), out = new File(tmp, "out");
		write(new File(tmp, "b/S.java"), S);
		write(new File(tmp, "b/Bean.java"), BEAN);
		out.mkdirs();
		// S casts its class loader to ExtensionClassLoader, so compiling needs both the servlet
		// API and the location of that class.
		String cp = location(HttpServlet.class) + File.pathSeparator + location(ExtensionClassLoader.class);
		// Exit code 0 means both sources compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", out.getPath(), "-cp", cp,
		        tmp + "/b/S.java", tmp + "/b/Bean.java"));
		// Base and app each get their own S.class, so each extension's class loader defines S and
		// reports its own extension name.
		for (File dir : new File[] { base, app }) {
			new File(dir, "META-INF/classes/b").mkdirs();
			Files.copy(new File(out, "b/S.class").toPath(), new File(dir, "META-INF/classes/b/S.class").toPath());
		}
		// With S.class removed, bean.jar holds only Bean, which then exists in base alone; app's S
		// can reach it only through base, which app depends on.
		new File(out, "b/S.class").delete();
		new File(base, "META-INF/lib").mkdirs();
		zip(out, new File(base, "META-INF/lib/bean.jar"));

		// Base declares s2 before s, both with load-on-startup 1, so both init() calls run at
		// startup; s gets a prefix, a suffix and an exact mapping.
		extensionXml(base, "name=\"Base\" priority=\"50\"", "<enable-jsp-processor/>"
		        + String.format(SERVLET, "s2", "b.S", "base2", "<load-on-startup>1</load-on-startup>")
		        + String.format(SERVLET, "s", "b.S", "base", "<load-on-startup>1</load-on-startup>")
		        + "<servlet-mapping><servlet-name>s</servlet-name><url-pattern>/s/*</url-pattern>"
		        + "<url-pattern>*.do</url-pattern><url-pattern>/exact</url-pattern></servlet-mapping>");
		// Base's Bean list holds a reference to the framework bean and app's holds the string app;
		// the /app/x reply shows both merged.
		write(new File(base, "META-INF/applicationContext.xml"), beans("<ref bean=\"framework\"/>"));
		// The declared jspDestroy sets a property that the teardown reads to show compiled pages
		// are destroyed on shutdown.
		write(new File(base, "p.jsp"), "<%! public void jspDestroy() { System.setProperty(\"jspDestroyed\", \"base\"); } %>"
		        + "base page <%= b.S.class.getSimpleName() %>");
		// both.txt and vision/version.txt exist in base and in app, to show which copy answers.
		write(new File(base, "both.txt"), "base");
		// cached.txt is rewritten later by cachesFoundFiles to show the first answer is kept.
		write(new File(base, "cached.txt"), "one");
		write(new File(base, "vision/version.txt"), "1.0");

		extensionXml(app, "name=\"app\" priority=\"1\" depends=\"base\" alias=\"App\"",
		        "<file-encoding>GBK</file-encoding><prefer-meta-inf-classes/>" + String.format(SERVLET, "s", "b.S", "app", "")
		                + String.format(SERVLET, "embed", Embed.class.getName(), "", "")
		                + String.format(SERVLET, "failing", Failing.class.getName(), "", "")
		                + "<servlet-mapping><servlet-name>failing</servlet-name><url-pattern>/failing</url-pattern></servlet-mapping>"
		                + "<filter><filter-name>failing</filter-name><filter-class>" + Failing.class.getName() + "</filter-class></filter>"
		                + "<filter-mapping><filter-name>failing</filter-name><url-pattern>/failing-filter</url-pattern></filter-mapping>"
		                + "<servlet-mapping><servlet-name>s</servlet-name><url-pattern>/app/*</url-pattern></servlet-mapping>"
		                + "<servlet-mapping><servlet-name>embed</servlet-name><url-pattern>/embed</url-pattern></servlet-mapping>"
		                + "<filter><filter-name>mark</filter-name><filter-class>" + Mark.class.getName() + "</filter-class></filter>"
		                + "<filter-mapping><filter-name>mark</filter-name><url-pattern>/app/*</url-pattern></filter-mapping>");
		write(new File(app, "META-INF/applicationContext.xml"), beans("<value>app</value>"));
		write(new File(app, "META-INF/version.txt"), "2026-12-01");
		write(new File(app, "both.txt"), "app");
		// Stored as GBK bytes to match app's file-encoding, with a language key left for
		// replacement when served.
		Files.write(new File(app, "page.html").toPath(), "<title>${vision.index.title}</title>中文".getBytes("GBK"));
		write(new File(app, "vision/version.txt"), "2.0");
		write(new File(app, "nojsp.jsp"), "x");
		write(new File(app, "p.jsp"), "app page");
		// Only the zip lands in exts, so app is loaded as a packed extension and unpacked under
		// unpackDir.
		zip(app, new File(exts, "app.ext"));
		// dup declares BASE; the expected log reports a duplicate of base, whose declared name
		// Base is also listed as base, so the checks expect names compared in lower case.
		extensionXml(new File(exts, "dup"), "name=\"BASE\"", "");
		// An empty servlet element breaks extension.dtd, so bad is logged and left out of the
		// list.
		extensionXml(new File(exts, "bad"), "name=\"bad\"", "<servlet/>");
		// ctx itself is valid but its Spring context names missing.Bean; the failure is logged
		// while ctx stays in the list.
		extensionXml(new File(exts, "ctx"), "name=\"ctx\"", "");
		write(new File(exts, "ctx/META-INF/applicationContext.xml"), beans("<value>ctx</value>").replace("b.Bean", "missing.Bean"));

		// Both properties must be set before start so the webapp finds its config and extensions
		// folders.
		System.setProperty("quararix.config.dir", new File(tmp, "conf").getPath());
		System.setProperty("quararix.extensions.dir", exts.getPath());
		unpackDir = new File(tmp, "conf/exts-quararix");
		Logger.getRootLogger().addAppender(new WriterAppender(new SimpleLayout(), log));
		server = new Server(0);
		// Adds Jetty's annotation configuration to the server default list, before jetty-web.xml
		// handling, so the webapp's annotated classes and initializers are scanned.
		Configuration.ClassList.setServerDefault(server).addBefore(JettyWebXmlConfiguration.class.getName(),
		        AnnotationConfiguration.class.getName());
		webapp = new WebAppContext("src/main/webapp", "/quararix");
		server.setHandler(webapp);
		server.start();
		port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
	}

	/**
	 * Requests /p.jsp first so base's page is surely compiled and loaded, then stops Jetty and
	 * expects the unpack folder removed and that page's jspDestroy run.
	 */
	@AfterClass
	public static void stopRemovesUnpackFolderAndDestroysJspPages() throws Exception {
		assertEquals("base page S", body(get("/p.jsp")));
		server.stop();
		assertFalse(unpackDir.exists());
		assertEquals("base", System.getProperty("jspDestroyed"));
	}

	@Test
	public void startsAndServesTheWebappThroughTheFilter() throws Exception {
		assertTrue(unpackDir.isDirectory());
		assertTrue(body(get("/index.html")).contains("Quararix is running"));
		assertTrue(body(get("/vision/index.html")).contains("<title>Quararix extensions</title>"));
		// A path segment ending in .. gets 404.
		assertEquals(404, get("/vision/x../index.html").getResponseCode());
	}

	@Test
	public void mobileWithoutLicenceIsRefused() throws Exception {
		// An iPhone user agent without a licence gets 403 and a text body; the same path without
		// that header is 404, so the refusal comes from the mobile check.
		HttpURLConnection c = get("/RMIServler", "User-Agent", "Mozilla/5.0 (iPhone)");
		assertEquals(403, c.getResponseCode());
		assertEquals("No Mobile License", body(c));
		assertEquals(404, get("/RMIServler").getResponseCode());
	}

	@Test
	public void sessionKeepsTheClientAddressThenTheUserStateTakesIt() throws Exception {
		HttpURLConnection c = get("/both.txt", "X-Forwarded-For", "10.0.0.9, 10.0.0.1");
		body(c);
		// Keeps the name=value part of the session cookie; the text after '=' is passed to getId
		// to find the server-side session.
		String cookie = c.getHeaderField("Set-Cookie").split(";")[0];
		Session session = webapp.getSessionHandler().getSession(
		        webapp.getSessionHandler().getSessionIdManager().getId(cookie.substring(cookie.indexOf('=') + 1)));
		assertEquals("10.0.0.9", session.getAttribute("ClientRemoteAddr"));
		// Sending the cookie ties /app/x to that same session, whose IState then holds the newer
		// forwarded address 10.0.0.7.
		body(get("/app/x", "Cookie", cookie, "X-Forwarded-For", "10.0.0.7"));
		assertEquals("10.0.0.7", ((IState) session.getAttribute("state")).getRemoteAddr());
	}

	@Test
	public void loadsInOrderAndRefusesDuplicateNamesAndInvalidFiles() throws Exception {
		// Base comes before app although app has priority 1, because app depends on base; dup and
		// bad are absent and ctx is kept.
		assertEquals(Arrays.asList("base", "app", "ctx"), names());
		assertTrue(log.toString().contains("Duplicate extension name: base"));
		assertTrue(log.toString().contains("exts/bad: The content of element type \"servlet\""));
		assertTrue(log.toString().contains("Load Extension Fail:ctx"));
		// app was loaded from app.ext, so its folder is the unpacked copy under unpackDir.
		assertTrue(ext("app").getDir().getCanonicalPath().startsWith(unpackDir.getCanonicalPath()));
	}

	@Test
	public void servesFilesFromTheFirstExtensionAndFallsThrough() throws Exception {
		// Both base and app hold both.txt; base, first in order, answers.
		HttpURLConnection c = get("/both.txt");
		assertEquals("base", body(c));
		assertTrue(c.getContentType().startsWith("text/plain"));
		assertNull(c.getHeaderField("X-Mark"));
		c = get("/page.html");
		// Served bytes decode as GBK with the key replaced, while getResourceAsUTF8Stream returns
		// the same file re-encoded as UTF-8 with the key untouched.
		assertEquals("<title>Quararix extensions</title>中文", new String(bytes(c.getInputStream()), "GBK"));
		assertEquals("<title>${vision.index.title}</title>中文",
		        new String(bytes(ext("app").getResourceAsUTF8Stream("/page.html")), "UTF-8"));
		// Here app's copy answers although base is first and has the file too; the
		// version-txt-from header names the extension used.
		c = get("/vision/version.txt");
		assertEquals("2.0", body(c));
		assertEquals("app", c.getHeaderField("version-txt-from"));
	}

	@Test
	public void cachesFoundFiles() throws Exception {
		assertEquals("one", body(get("/cached.txt")));
		// After the file on disk changes to two, the next request still gets one.
		write(new File(ext("base").getDir(), "cached.txt"), "two");
		assertEquals("one", body(get("/cached.txt")));
	}

	@Test
	public void servletsAnswerTheirMappingsWithClassesSpringBeansAndFilters() throws Exception {
		// Both base servlets ran init() at startup because of load-on-startup.
		assertEquals("yes", System.getProperty("S.init.base"));
		assertEquals("yes", System.getProperty("S.init.base2"));
		// An exact match gives servlet path /exact and null path info, /s/a/b gives /s and /a/b,
		// and *.do gives the whole path and null; only prefixes are checked because Bean.last is
		// shared.
		String exact = body(get("/exact"));
		assertTrue(exact, exact.startsWith("base|base|/exact|null|"));
		assertTrue(body(get("/s/a/b")).startsWith("base|base|/s|/a/b|"));
		assertTrue(body(get("/x.do")).startsWith("base|base|/x.do|null|"));
		HttpURLConnection c = get("/app/x");
		String result = body(c);
		// App's S prints its own x and extension name, and the list holds base's framework bean
		// followed by app's value, so app's Bean list was merged with base's.
		assertTrue(result, result.matches("app\\|app\\|/app\\|/x\\|\\[quararix.framework.Framework@\\w+, app\\]"));
		assertEquals("app", c.getHeaderField("X-Mark"));
		// The single child module name is b, matching the one folder under app's META-INF/classes.
		assertEquals(Arrays.asList("b"), Arrays.asList(ext("app").getChildModuleNames().toArray()));
	}

	@Test
	public void servletsAndFiltersWhoseInitFailsAreNeverUsed() throws Exception {
		// Each path is requested twice, so a later request must still get 500 rather than reach
		// the servlet or pass the filter.
		for (String path : new String[] { "/failing", "/failing-filter", "/failing", "/failing-filter" })
			assertEquals(path, 500, get(path).getResponseCode());
	}

	@Test
	public void exportListsTheExtensions() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		// The result is read back with java.util.zip, and its first entry must be
		// extensionsInfo.xml.
		new ExportLogListener().export(zip);
		zip.close();
		ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		assertEquals("extensionsInfo.xml", in.getNextEntry().getName());
		String xml = StringUtil.readFromStream(in, "UTF-8");
		// buildDate comes from app's META-INF/version.txt; desc and version are empty as app's
		// extension.xml sets neither.
		assertTrue(xml, xml.contains("<extension name=\"app\" alias=\"App\" desc=\"\" version=\"\" buildDate=\"2026-12-01\">"));
		assertTrue(xml, xml.contains("srcDir=\"" + ext("app").getSrcDir() + "\""));
	}

	@Test
	public void jspPagesRunFromTheirExtension() throws Exception {
		// Base is first and has enable-jsp-processor, so its p.jsp runs and prints the simple name
		// of S from base's classes.
		assertEquals("base page S", body(get("/p.jsp")));
		// App lacks enable-jsp-processor, so its nojsp.jsp gets an error page naming that element,
		// HTML-escaped.
		String page = body(get("/nojsp.jsp"));
		assertTrue(page, page.contains("<title>Cannot run JSP</title>") && page.contains("&lt;enable-jsp-processor/&gt;"));
	}

	@Test
	public void embeddedProcessorRunsTheExtensionsOwnPageAndPutsTheFactoryBack() throws Exception {
		// After the embedded run, the JSP default factory must be this one.
		JspFactory containers = new JspFactoryImpl();
		EmbeddedJSPProcessor.jspFactory = containers;
		// Giving both p.jsp files the same modification time leaves only the extension to tell the
		// two compiled pages apart.
		new File(ext("base").getDir(), "p.jsp").setLastModified(new File(ext("app").getDir(), "p.jsp").lastModified());
		assertEquals("base page S", body(get("/p.jsp")));
		// /embed runs app's own p.jsp through processJspEmbedded, while /p.jsp still resolves to
		// base.
		assertEquals("app page", body(get("/embed")));
		assertEquals(containers, JspFactory.getDefaultFactory());
	}

	/**
	 * Servlet declared by app; it asks app to run a JSP with the servlet path changed to /p.jsp
	 * and null as the third argument.
	 */
	public static class Embed extends HttpServlet {
		protected void service(HttpServletRequest q, HttpServletResponse r) throws ServletException, IOException {
			ext("app").processJspEmbedded(new HttpServletRequestWrapper(q) {
				public String getServletPath() {
					return "/p.jsp";
				}
			}, r, null);
		}
	}

	/**
	 * Serves as both app's failing servlet and failing filter; both init methods throw, while
	 * doFilter would only pass requests on.
	 */
	public static class Failing extends HttpServlet implements Filter {
		public void init() throws ServletException {
			throw new ServletException("servlet init fails");
		}

		public void init(FilterConfig config) throws ServletException {
			throw new ServletException("filter init fails");
		}

		public void doFilter(ServletRequest q, ServletResponse r, FilterChain chain) throws IOException, ServletException {
			chain.doFilter(q, r);
		}
	}

	public static class Mark extends OncePerRequestFilter {
		protected void doFilterInternal(HttpServletRequest q, HttpServletResponse r, FilterChain chain)
		        throws ServletException, IOException {
			r.setHeader("X-Mark", "app");
			chain.doFilter(q, r);
		}
	}

	/**
	 * Looks up a loaded extension by its listed name; returns null when absent, so a wrong name
	 * fails later with a NullPointerException.
	 */
	static Extension ext(String name) {
		for (Extension ext : ExtensionManager.getInstance().getExtensions())
			if (ext.getName().equals(name))
				return ext;
		return null;
	}

	private static List<String> names() {
		List<String> names = new ArrayList<String>();
		for (Extension ext : ExtensionManager.getInstance().getExtensions())
			names.add(ext.getName());
		return names;
	}

	/**
	 * Headers come as name, value pairs; the request is sent only when a response field or stream
	 * is first read.
	 */
	private static HttpURLConnection get(String path, String... headers) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/quararix" + path).openConnection();
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		return c;
	}

	/**
	 * Codes of 400 and up are read from the error stream, as getInputStream throws for them;
	 * bodies are decoded as UTF-8.
	 */
	private static String body(HttpURLConnection c) throws IOException {
		return new String(bytes(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()), "UTF-8");
	}

	/**
	 * ISO-8859-1 maps each byte to one char and back, so the raw bytes come out unchanged.
	 */
	private static byte[] bytes(InputStream is) throws IOException {
		return StringUtil.readFromStream(is, "ISO-8859-1").getBytes("ISO-8859-1");
	}

	/**
	 * The DOCTYPE points at extension.dtd, so the file is checked against it; that is what refuses
	 * bad.
	 */
	static void extensionXml(File dir, String attrs, String body) throws IOException {
		write(new File(dir, "META-INF/extension.xml"), "<!DOCTYPE extension SYSTEM \"extension.dtd\"><extension " + attrs + ">"
		        + body + "</extension>");
	}

	/**
	 * Spring context with one Bean whose list holds the given entry.
	 */
	private static String beans(String entry) {
		return "<beans xmlns=\"http://www.springframework.org/schema/beans\"><bean id=\"bean\" class=\"b.Bean\">"
		        + "<property name=\"list\"><list>" + entry + "</list></property></bean></beans>";
	}

	/**
	 * Creates missing parent folders and writes UTF-8, replacing any existing file.
	 */
	static void write(File f, String content) throws IOException {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), content.getBytes("UTF-8"));
	}

	/**
	 * Path of the jar or folder a class was loaded from, used for the compile class path.
	 */
	private static String location(Class<?> c) throws Exception {
		return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
	}

	/**
	 * Zips every regular file under dir with entry names relative to dir, so
	 * META-INF/extension.xml sits at the archive root.
	 */
	private static void zip(File dir, File zipFile) throws IOException {
		zipFile.getParentFile().mkdirs();
		java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(new FileOutputStream(zipFile));
		Path base = dir.toPath();
		for (Object p : Files.walk(base).filter(Files::isRegularFile).toArray()) {
			zip.putNextEntry(new java.util.zip.ZipEntry(base.relativize((Path) p).toString()));
			Files.copy((Path) p, zip);
		}
		zip.close();
	}
}
