/*
 * Stand-in (stubs/): the platform's user manager module is not part of this program. Its metadata
 * module keeps no index: the reindex latch is already at zero, so nothing needs rebuilding at startup.
 */
package quararix.usermanager;

import java.util.concurrent.CountDownLatch;

import quararix.metadata.IMetadataModule;

public class UserManagerModule {
	private static UserManagerModule instance = new UserManagerModule();
	private final CountDownLatch reindexLatch = new CountDownLatch(0);
	private final IMetadataModule metadataModule = new IMetadataModule() {
		public boolean isNeedRebuildAllIndexAfterStartup() {
			return reindexLatch.getCount() > 0;
		}

		public CountDownLatch getReindexLatch() {
			return reindexLatch;
		}
	};

	public static UserManagerModule getInstance() {
		return instance;
	}

	public IMetadataModule getMetadataModule() {
		return metadataModule;
	}
}
