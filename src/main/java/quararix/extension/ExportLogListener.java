/*
 * Writes a description of every extension known to ExtensionManager into the export zip, as the
 * entry extensionsInfo.xml. export opens the entry and streams SAX events through a transformer
 * handler bound to the zip stream. The entry is closed only after endDocument, so the whole XML
 * document lands inside that one entry. The root element carries the extension count and the
 * configured extensions directory. Each extension element holds identity attributes plus two item
 * children.
 */
package quararix.extension;

import java.io.IOException;
import java.util.List;

import javax.xml.transform.sax.TransformerHandler;

import org.apache.tools.zip.ZipEntry;
import org.apache.tools.zip.ZipOutputStream;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

import quararix.catalogtree.IExportLogListener;
import quararix.util.XmlUtility;

public class ExportLogListener implements IExportLogListener {

	public void export(ZipOutputStream zip) throws Exception {
		dumpExtensionInfos(zip);
	}
	
	private void dumpExtensionInfos(ZipOutputStream zip) throws Exception {
		ZipEntry entry = new ZipEntry("extensionsInfo.xml");
		zip.putNextEntry(entry);
		// The handler writes straight into the open entry, so closeEntry must come only after this
		// call returns.
		dumpExtensionInfos(XmlUtility.newTransformerHandler(zip));
		zip.closeEntry();
	}
	
	private void dumpExtensionInfos(TransformerHandler handler) throws SAXException, IOException {
		List<Extension> extensions = ExtensionManager.getInstance().getExtensions();
		
		handler.startDocument();
		{
			AttributesImpl attrs = new AttributesImpl();
			XmlUtility.addAttribute(attrs, "count", Integer.toString(extensions.size()));
			XmlUtility.addAttribute(attrs, "extsDir", ExtensionManager.getInstance().getConfig().getExtensionsDir());
			handler.startElement("", "", "extensions", attrs);
			
			for (Extension ext : extensions) {
				attrs = new AttributesImpl();
				XmlUtility.addAttribute(attrs, "name", ext.getName());
				XmlUtility.addAttribute(attrs, "alias", ext.getAlias());
				XmlUtility.addAttribute(attrs, "desc", ext.getDesc());
				XmlUtility.addAttribute(attrs, "version", ext.getVersion());
				XmlUtility.addAttribute(attrs, "buildDate", ext.getBuildInfo());
				handler.startElement("", "", "extension", attrs);
				{
					attrs = new AttributesImpl();
					String loadDir = "";
					// A failing canonical-path lookup or a null directory writes an empty loadDir
					// instead of aborting the export. Backslashes become slashes, so C:\ext\a is
					// written as C:/ext/a.
					try {
						loadDir = ext.getDir().getCanonicalPath().replace('\\', '/');
					} catch (Exception e) {
					}
					XmlUtility.addAttribute(attrs, "loadDir", loadDir);
					handler.startElement("", "", "item", attrs);
					handler.endElement("", "", "item");
					
					attrs = new AttributesImpl();
					String srcDir = "";
					// srcDir stays null unless setSrcDir was called; the resulting exception is
					// swallowed and an empty attribute is written.
					try {
						srcDir = ext.getSrcDir().replace('\\', '/');
					} catch (Exception e) {
					}
					XmlUtility.addAttribute(attrs, "srcDir", srcDir);
					handler.startElement("", "", "item", attrs);
					handler.endElement("", "", "item");
				}
				handler.endElement("", "", "extension");
			}
		}
		handler.endElement("", "", "extensions");
		handler.endDocument();
	}
}
