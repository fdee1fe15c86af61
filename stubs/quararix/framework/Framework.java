/*
 * Stand-in (stubs/): the platform's module framework is not part of this program. This one starts
 * no modules: activate() only marks the start done, which isServerStartupSucceed() reports.
 */
package quararix.framework;

import org.apache.log4j.Logger;

public class Framework {
	private boolean serverStartupSucceed;

	public void activate() {
		serverStartupSucceed = true;
		Logger.getLogger(getClass()).info("Framework activated (stand-in: no platform modules)");
	}

	public boolean isServerStartupSucceed() {
		return serverStartupSucceed;
	}
}
