/*
 * Plain holder of the session user's remote address.
 */
package quararix.state;

/**
 * 会话中的用户状态
 */
public class UserState implements IState {
	private String remoteAddr;

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public void setRemoteAddr(String remoteAddr) {
		this.remoteAddr = remoteAddr;
	}
}
