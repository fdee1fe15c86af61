/*
 * User state kept in the session, carrying the client's remote address.
 */
package quararix.state;

public interface IState {
	String getRemoteAddr();

	void setRemoteAddr(String remoteAddr);
}
