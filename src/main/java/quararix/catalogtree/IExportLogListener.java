/*
 * Callback that lets a module add its own entries to the zip built for a log export.
 */
package quararix.catalogtree;

import org.apache.tools.zip.ZipOutputStream;

/**
 * 导出日志时，把各模块的信息写进导出的 zip
 */
public interface IExportLogListener {
	void export(ZipOutputStream zip) throws Exception;
}
