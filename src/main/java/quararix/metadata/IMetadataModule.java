/*
 * Tells whether a full reindex is needed after startup and exposes a latch to wait for it.
 */
package quararix.metadata;

import java.util.concurrent.CountDownLatch;

public interface IMetadataModule {
	boolean isNeedRebuildAllIndexAfterStartup();

	// 启动后重建全部索引完成时归零
	CountDownLatch getReindexLatch();
}
