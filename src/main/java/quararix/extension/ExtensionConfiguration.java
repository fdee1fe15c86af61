/*
 * Process-wide singleton, created eagerly at class load, that holds the extensions directory path;
 * the path stays null until setExtensionsDir is called.
 */
package quararix.extension;

public class ExtensionConfiguration {
	private static ExtensionConfiguration instance = new ExtensionConfiguration();
	private String extensionsDir;

	protected ExtensionConfiguration() {
	}

	public static ExtensionConfiguration getInstance() {
		return instance;
	}

	public String getExtensionsDir() {
		return extensionsDir;
	}

	public void setExtensionsDir(String extensionsDir) {
		this.extensionsDir = extensionsDir;
	}
}
