/*
 * Helps read and write XML: output goes through a SAX handler that serializes to a stream, input
 * is walked by direct children only, and parsing can be forced to validate against a DTD that the
 * caller passes in.
 */
package quararix.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.AttributesImpl;

public class XmlUtility {

	/**
	 * 以 UTF-8 输出 XML 的 SAX 处理器
	 */
	public static TransformerHandler newTransformerHandler(OutputStream os) throws TransformerConfigurationException {
		// The handler is an identity transformer: the caller drives startDocument, the elements
		// and endDocument, and the result is written to os.
		TransformerHandler handler = ((SAXTransformerFactory) SAXTransformerFactory.newInstance()).newTransformerHandler();
		handler.getTransformer().setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		handler.getTransformer().setOutputProperty(OutputKeys.INDENT, "yes");
		handler.setResult(new StreamResult(os));
		return handler;
	}

	public static void addAttribute(AttributesImpl attrs, String name, String value) {
		// An empty namespace URI and local name, with name as the qualified name and type CDATA,
		// suit documents without namespaces.
		attrs.addAttribute("", "", name, "CDATA", value);
	}

	public static String getTextContent(Node node) {
		return node.getTextContent();
	}

	public static List<String> getTextContents(List<? extends Node> nodes) {
		List<String> result = new ArrayList<String>();
		for (Node node : nodes)
			result.add(getTextContent(node));
		return result;
	}

	/**
	 * 第一个名为 name 的直接子元素，没有时返回 null
	 */
	public static Element getChildElementByTagName(Element element, String name) {
		List<Element> children = getChildNodesByTagName(element, name);
		return children.isEmpty() ? null : children.get(0);
	}

	/**
	 * 名为 name 的直接子元素
	 */
	public static List<Element> getChildNodesByTagName(Element element, String name) {
		List<Element> result = new ArrayList<Element>();
		// Walks only direct children, unlike getElementsByTagName, which searches all descendants;
		// the name must equal the tag name exactly.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && name.equals(((Element) node).getTagName()))
				result.add((Element) node);
		return result;
	}

	/**
	 * 解析 xml，把它的 DOCTYPE 指向给定的 DTD 并按其校验；不合 DTD 的文档以 IOException 拒绝
	 */
	public static Document parseWithDTD(InputStream xml, final InputStream dtd) throws IOException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(true);
		try {
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Every external entity, whatever its public or system id, resolves to the given DTD,
			// so the location in the document's own DOCTYPE is never fetched.
			builder.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(dtd);
				}
			});
			// Rethrowing from error makes validity errors stop the parse; warnings are only
			// logged.
			builder.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException e) {
					Logger.getLogger(XmlUtility.class).warn(e.getMessage());
				}

				public void error(SAXParseException e) throws SAXException {
					throw e;
				}

				public void fatalError(SAXParseException e) throws SAXException {
					throw e;
				}
			});
			return builder.parse(xml);
		} catch (SAXException e) {
			// Parse failures and configuration failures both surface as an IOException that
			// carries the original cause.
			throw new IOException(e.getMessage(), e);
		} catch (ParserConfigurationException e) {
			throw new IOException(e.getMessage(), e);
		} finally {
			// The DTD stream is closed here even on failure; the xml stream is left to the caller.
			dtd.close();
		}
	}
}
