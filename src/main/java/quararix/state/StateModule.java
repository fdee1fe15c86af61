/*
 * Binds the current HTTP request to the calling thread and lazily creates the session's user
 * state; doStartRequest and doEndRequest must be paired on the same thread.
 */
package quararix.state;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class StateModule {
	private static StateModule instance = new StateModule();
	private ThreadLocal<HttpServletRequest> request = new ThreadLocal<HttpServletRequest>();

	public static StateModule getInstance() {
		return instance;
	}

	/**
	 * 绑定当前线程的请求；会话中没有用户状态时建立一个，带上 ExtensionFilter 记下的客户端地址
	 */
	public void doStartRequest(ServletRequest request) {
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		setRequest(httpRequest);
		// getSession(false) creates no session, so state is made only when a session already
		// exists and has no state yet.
		HttpSession session = httpRequest.getSession(false);
		if (session != null && session.getAttribute("state") == null) {
			IState state = new UserState();
			state.setRemoteAddr((String) session.getAttribute("ClientRemoteAddr"));
			session.setAttribute("state", state);
		}
	}

	public void doEndRequest(ServletRequest request) {
		setRequest(null);
	}

	public HttpServletRequest getRequest() {
		return request.get();
	}

	public void setRequest(HttpServletRequest request) {
		// remove() drops the thread-local entry instead of storing null, so a pooled thread keeps
		// no stale request.
		if (request == null)
			this.request.remove();
		else
			this.request.set(request);
	}
}
