/*
 * Text helpers for lenient parsing, stream decoding and the program's language bundle; the bundle
 * is looked up on each call, and a missing text falls back to the key or the placeholder.
 */
package quararix.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil {
	// 程序的语言资源：quararix/language.properties（及其各语言版本）
	private static final String LANGUAGE_BUNDLE = "quararix.language";
	private static final Pattern LANGUAGE_KEY = Pattern.compile("\\$\\{([^}]+)\\}");

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static int parseIntWithDefault(String s, int defaultValue) {
		if (isNullOrEmpty(s))
			return defaultValue;
		try {
			// Trims first, so " 42 " gives 42, while "4x", null or "" gives defaultValue.
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static String readFromStream(InputStream is, String charset) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buff = new byte[4096];
		int readed;
		// Collects every byte before decoding, so a multi-byte character split across two reads
		// still decodes; the stream is left open for the caller.
		while ((readed = is.read(buff)) > 0)
			out.write(buff, 0, readed);
		return new String(out.toByteArray(), charset);
	}

	public static String getLanguageValue(String key) {
		ResourceBundle bundle = ResourceBundle.getBundle(LANGUAGE_BUNDLE);
		return bundle.containsKey(key) ? bundle.getString(key) : key;
	}

	/**
	 * 把内容中的 ${key} 替换为该语言下 key 的文字，语言资源中没有的保持原样
	 */
	public static String replaceLanguage(String content, Locale locale) {
		ResourceBundle bundle = ResourceBundle.getBundle(LANGUAGE_BUNDLE, locale);
		// For example, ${user.name} with user.name=Name becomes Name; ${} is not matched, since
		// the key needs at least one character.
		Matcher m = LANGUAGE_KEY.matcher(content);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String text = bundle.containsKey(m.group(1)) ? bundle.getString(m.group(1)) : m.group();
			// quoteReplacement keeps $ and backslash in the text from being read as group
			// references.
			m.appendReplacement(sb, Matcher.quoteReplacement(text));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
