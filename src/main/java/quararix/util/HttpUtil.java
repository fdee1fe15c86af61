/*
 * Gives the client address: the trimmed first comma-separated X-Forwarded-For entry when that
 * header is non-empty, else the socket's remote address.
 */
package quararix.util;

import javax.servlet.http.HttpServletRequest;

public class HttpUtil {
	/**
	 * 客户端地址：经过代理时取 X-Forwarded-For 的第一项
	 */
	public static String getIpAddress(HttpServletRequest request) {
		String forwarded = request.getHeader("X-Forwarded-For");
		if (StringUtil.isNullOrEmpty(forwarded))
			return request.getRemoteAddr();
		return forwarded.split(",")[0].trim();
	}
}
