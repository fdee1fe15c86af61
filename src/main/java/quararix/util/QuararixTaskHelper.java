/*
 * Binds or clears the thread's current request without creating session state; call endRequest
 * after startRequest, for example in finally, so the thread keeps no request.
 */
package quararix.util;

import javax.servlet.http.HttpServletRequest;

import quararix.state.StateModule;

public class QuararixTaskHelper {
	// 把请求绑定到当前线程（不建立用户状态）
	public static void startRequest(HttpServletRequest request) {
		StateModule.getInstance().setRequest(request);
	}

	public static void endRequest() {
		StateModule.getInstance().setRequest(null);
	}
}
