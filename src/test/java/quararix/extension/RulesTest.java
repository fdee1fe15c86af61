/*
 * Checks extension rules without a server: load order, url-pattern forms, Spring bean merging
 * across factory levels, JSP processor choice by server info, language key replacement and joining
 * of JS streams. Some tests change singletons, the ExtensionManager config and the
 * FrameworkConfiguration context, so those changes outlast the test.
 */
package quararix.extension;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;

import org.junit.Test;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.factory.support.RootBeanDefinition;

import quararix.QuararixException;
import quararix.extension.jspprocessor.EmbeddedJSPProcessor;
import quararix.extension.jspprocessor.JSPProcessorFactory;
import quararix.extension.jspprocessor.WebLogicJSPProcessor;
import quararix.extension.jspprocessor.WebSphereJSPProcessor;
import quararix.extension.servlet.FilterWrapper;
import quararix.extension.servlet.HttpServletWrapper;
import quararix.extension.spring.QuararixListableBeanFactory;
import quararix.framework.FrameworkConfiguration;
import quararix.util.StringUtil;

public class RulesTest {

	@Test
	public void orderFollowsPriorityThenBeforeThenDepends() throws Exception {
		File exts = Files.createTempDirectory("exts").toFile();
		ApplicationTest.extensionXml(new File(exts, "x"), "name=\"x\" priority=\"10\"", "");
		ApplicationTest.extensionXml(new File(exts, "y"), "name=\"y\" priority=\"20\" before=\"x\"", "");
		ApplicationTest.extensionXml(new File(exts, "z"), "name=\"z\" priority=\"1\" depends=\"w\"", "");
		ApplicationTest.extensionXml(new File(exts, "w"), "name=\"w\" priority=\"50\"", "");
		// Points the shared ExtensionManager at this folder; getExtensions then loads from it.
		ExtensionManager.getInstance().getConfig().setExtensionsDir(exts.getPath());
		List<String> names = new ArrayList<String>();
		for (Extension ext : ExtensionManager.getInstance().getExtensions())
			names.add(ext.getName());
		// Closed before the assert, so the manager is closed even if the order check fails.
		ExtensionManager.getInstance().closeExtensions();
		// By priority alone, lower first, the order is z, x, y, w; y before x makes it z, y, x, w;
		// z depending on w moves z after w, giving y, x, w, z.
		assertEquals(Arrays.asList("y", "x", "w", "z"), names);
	}

	@Test
	public void urlPatternsOtherThanPrefixSuffixOrExactAreRefused() {
		HttpServletWrapper servlet = new HttpServletWrapper(null, "s", "S", -1, new HashMap<String, String>());
		try {
			servlet.addPattern("/a*b");
			// Reached only if addPattern accepted the pattern.
			throw new AssertionError();
		} catch (QuararixException e) {
			assertEquals("Invalid url-pattern: /a*b", e.getMessage());
		}
		FilterWrapper filter = new FilterWrapper(null, "f", "F", new HashMap<String, String>());
		filter.addPattern("/f/*");
		assertTrue(filter.match("/f/x"));
		assertFalse(filter.match("/fx"));
	}

	@Test
	public void childBeanMergesTheMapOfTheRootBeanAndTheListOfTheNearestAncestorBeanOfItsName() {
		QuararixListableBeanFactory root = new QuararixListableBeanFactory(null);
		root.registerBeanDefinition("h", holder(Holder.class, "a", "1"));
		root.getBean("h");
		// The middle factory defines no h, so root is the nearest ancestor holding one.
		QuararixListableBeanFactory child = new QuararixListableBeanFactory(new QuararixListableBeanFactory(root));
		child.registerBeanDefinition("h", holder(Holder.class, "b", "2"));
		Holder holder = (Holder) child.getBean("h");
		// The child's map {b=2} is merged with root's {a=1}, and its list [b] follows root's [a].
		assertEquals("{a=1, b=2}", holder.getMap().toString());
		assertEquals("[a, b]", holder.getList().toString());
		child.registerBeanDefinition("w", holder(WriteOnly.class, "c", "3"));
		// No ancestor defines w, so its map stays {c=3}.
		assertEquals("{c=3}", ((WriteOnly) child.getBean("w")).map.toString());
	}

	@Test
	public void jspProcessorFollowsTheServerInfo() {
		assertTrue(processorFor("WebLogic Server 12.2.1.4.0") instanceof WebLogicJSPProcessor);
		assertTrue(processorFor("IBM WebSphere Application Server/8.5") instanceof WebSphereJSPProcessor);
		assertEquals(3, JSPProcessorFactory.getServerType());
		assertTrue(processorFor("jetty/9.4.57.v20241219") instanceof EmbeddedJSPProcessor);
	}

	@Test
	public void languageKeysOutsideTheBundleStay() {
		// The known key becomes its root bundle text, and the unknown ${nope} stays as written.
		assertEquals("Quararix extensions ${nope}", StringUtil.replaceLanguage("${vision.index.title} ${nope}", Locale.ROOT));
	}

	@Test
	public void jsPatchJoinsStreamsWithANewline() throws Exception {
		InputStream is = new JsPatchInputStream(Arrays.<InputStream> asList(new ByteArrayInputStream("a()".getBytes()),
		        new ByteArrayInputStream("b()".getBytes())));
		// One newline goes between streams and none after the last.
		assertEquals("a()\nb()", StringUtil.readFromStream(is, "UTF-8"));
	}

	private static Object processorFor(final String serverInfo) {
		// Every proxy method returns the server info string, so only String-returning calls such
		// as getServerInfo can be made on it.
		FrameworkConfiguration.getInstance().setContext((ServletContext) Proxy.newProxyInstance(RulesTest.class.getClassLoader(),
		        new Class<?>[] { ServletContext.class }, (proxy, method, args) -> serverInfo));
		return JSPProcessorFactory.newProcessor();
	}

	private static RootBeanDefinition holder(Class<?> beanClass, String key, String value) {
		Map<String, String> map = new HashMap<String, String>();
		map.put(key, value);
		RootBeanDefinition def = new RootBeanDefinition(beanClass);
		def.setPropertyValues(new MutablePropertyValues().add("map", map));
		// WriteOnly has no list property, so only Holder gets one, as a fresh mutable ArrayList.
		if (beanClass == Holder.class)
			def.getPropertyValues().add("list", new ArrayList<String>(Arrays.asList(key)));
		return def;
	}

	public static class WriteOnly {
		private Map<String, String> map;

		public void setMap(Map<String, String> map) {
			this.map = map;
		}
	}

	public static class Holder {
		private Map<String, String> map;
		private List<String> list;

		public List<String> getList() {
			return list;
		}

		public void setList(List<String> list) {
			this.list = list;
		}

		public Map<String, String> getMap() {
			return map;
		}

		public void setMap(Map<String, String> map) {
			this.map = map;
		}
	}
}
