/*
 * Discovers extension packages in the configured directory, orders them so dependencies and before
 * targets come first, initializes them, and caches the list until closeExtensions clears it.
 * getExtensions and closeExtensions synchronize on the one shared instance, so a reload cannot
 * overlap a close. Lookups by resource path search the cached list from its end, so later
 * extensions override earlier ones.
 */
package quararix.extension;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import quararix.QuararixException;
import quararix.extension.util.ExtensionErrorCode;
import quararix.util.StringUtil;

public class ExtensionManager {
	private static final Logger log = Logger.getLogger(ExtensionManager.class);
	private static ExtensionManager instance = new ExtensionManager();
	private List<Extension> extensions;

	public static ExtensionManager getInstance() {
		return instance;
	}

	public ExtensionConfiguration getConfig() {
		return ExtensionConfiguration.getInstance();
	}

	/**
	 * 扩展包目录中的每个子目录和 *.ext 文件，按加载顺序；只加载一次
	 */
	public synchronized List<Extension> getExtensions() {
		if (extensions != null)
			return extensions;
		List<Extension> loaded = new ArrayList<Extension>();
		String extsDir = getConfig().getExtensionsDir();
		File[] files = extsDir == null ? null : new File(extsDir).listFiles();
		if (files != null) {
			// Sorting by pathname fixes the base order, and the later stable priority sort keeps
			// that order for equal priorities.
			Arrays.sort(files);
			Set<String> names = new HashSet<String>();
			for (File f : files) {
				if (!f.isDirectory() && !f.getName().endsWith(".ext"))
					continue;
				try {
					Extension ext = new Extension(f);
					ext.setSrcDir(f.getCanonicalPath());
					// A second extension with a name already seen is closed and rejected; the
					// throw is caught and logged below, so the one earlier in file-name order
					// wins.
					if (!names.add(ext.getName())) {
						ext.close();
						throw new QuararixException(ExtensionErrorCode.DUPLICATE_NAME_ERROR).setDetail(ext.getName());
					}
					loaded.add(ext);
				} catch (Exception e) {
					log.error("Load Extension Fail: " + f + ": " + e.getMessage());
				}
			}
		}
		// The list is assigned before init runs, so an exception from init propagates but later
		// calls return the cached list without retrying init.
		extensions = sort(loaded);
		for (Extension ext : extensions)
			ext.init();
		return extensions;
	}

	/**
	 * 按 priority 从小到大；before 中指名的扩展包排在它之后；依赖的扩展包排在前面
	 */
	static List<Extension> sort(List<Extension> exts) {
		List<Extension> rest = new ArrayList<Extension>(exts);
		Collections.sort(rest, new Comparator<Extension>() {
			public int compare(Extension e1, Extension e2) {
				return e1.getPriority() - e2.getPriority();
			}
		});
		List<Extension> sorted = new ArrayList<Extension>();
		// Each round takes the first remaining extension, in priority order, that waits for
		// nobody; if all wait (a cycle, or one naming itself), the first remaining one is taken,
		// so the loop always ends. E.g. A (priority 1) depends on B (priority 2): A waits, B is
		// taken, then A, giving [B, A].
		while (!rest.isEmpty()) {
			Extension next = rest.get(0);
			for (Extension ext : rest) {
				if (!mustWait(ext, rest)) {
					next = ext;
					break;
				}
			}
			rest.remove(next);
			sorted.add(next);
		}
		return sorted;
	}

	// ext 依赖的，或在 before 中指名 ext 的扩展包还没排好时，ext 要等
	private static boolean mustWait(Extension ext, List<Extension> rest) {
		for (Extension other : rest) {
			if (ext.getDepends().contains(other.getName()))
				return true;
			if (other.getBefore().trim().equalsIgnoreCase(ext.getName()))
				return true;
		}
		return false;
	}

	public synchronized void closeExtensions() {
		if (extensions == null)
			return;
		for (Extension ext : extensions)
			ext.close();
		extensions = null;
	}

	/**
	 * 按加载顺序最后一个含有该文件的扩展包中的文件内容（UTF-8），没有时为 null
	 */
	public static String getVersionTxt(String path) {
		Extension ext = getVersionTxtExtension(path);
		if (ext == null)
			return null;
		InputStream is = ext.getResourceAsStream(path);
		try {
			try {
				return StringUtil.readFromStream(is, "UTF-8");
			} finally {
				is.close();
			}
		} catch (IOException e) {
			throw new QuararixException(ExtensionErrorCode.FILE_ERROR, e);
		}
	}

	public static String getVersionTxtFromExtName(String path) {
		Extension ext = getVersionTxtExtension(path);
		return ext == null ? null : ext.getName();
	}

	/**
	 * Scanning from the end makes the last extension in load order that holds the path win.
	 */
	private static Extension getVersionTxtExtension(String path) {
		List<Extension> exts = getInstance().getExtensions();
		for (int i = exts.size() - 1; i >= 0; i--)
			if (exts.get(i).getResource(path) != null)
				return exts.get(i);
		return null;
	}
}
