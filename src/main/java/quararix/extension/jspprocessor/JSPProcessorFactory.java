/*
 * Chooses a JSP processor by matching the container's server info, case-insensitively, against
 * known server names; each newProcessor call returns a fresh instance.
 */
package quararix.extension.jspprocessor;

import quararix.framework.FrameworkConfiguration;

public class JSPProcessorFactory {
	public static final int SERVER_OTHER = 1;
	public static final int SERVER_WEBLOGIC = 2;
	public static final int SERVER_WEBSPHERE = 3;

	/**
	 * 由容器的 server info 判断服务器类型
	 */
	public static int getServerType() {
		// Needs FrameworkConfiguration's context to be set first; weblogic is tested before
		// websphere, and any other server gets the embedded processor.
		String serverInfo = FrameworkConfiguration.getInstance().getContext().getServerInfo().toLowerCase();
		if (serverInfo.contains("weblogic"))
			return SERVER_WEBLOGIC;
		if (serverInfo.contains("websphere"))
			return SERVER_WEBSPHERE;
		return SERVER_OTHER;
	}

	public static IJSPProcessor newProcessor() {
		switch (getServerType()) {
		case SERVER_WEBLOGIC:
			return new WebLogicJSPProcessor();
		case SERVER_WEBSPHERE:
			return new WebSphereJSPProcessor();
		default:
			return new EmbeddedJSPProcessor();
		}
	}
}
