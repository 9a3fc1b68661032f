/*
 * Reads an XML stream with SAX and turns each Error element into an ErrorMsg. parse builds a
 * namespace-aware parser and hands it a private handler. The handler keeps the entry being built
 * and the name of the element last opened. Text inside an item, ch-zn, en or ch-zn-desc element
 * goes into the matching field, and the entry is added to the result list when its Error tag
 * closes. The stream is closed whether or not parsing succeeds.
 */
package com.velrolor;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class ErrorMsgParser {
	/**
	 * 通过SAX解析 XML文件
	 * 
	 * @param inStream
	 *            要解析的XML文件
	 * @return 返回错误信息对象集合
	 */
	public static List<ErrorMsg> parse(InputStream inStream)
			throws ParserConfigurationException, SAXException, IOException {
		SAXParserFactory factory = SAXParserFactory.newInstance();
		// The handler matches on localName, and a parser that is not namespace-aware may leave
		// localName empty, so no element would match.
		factory.setNamespaceAware(true);
		SAXParser parser = factory.newSAXParser();
		ErrorMsgHandler handler = new ErrorMsgHandler();
		try {
			parser.parse(inStream, handler);
		} finally {
			// Closed in finally so a SAXException or IOException from parsing still releases the
			// stream.
			inStream.close();
		}
		return handler.getErrors();
	}

	private static class ErrorMsgHandler extends DefaultHandler {
		/**
		 * 存放解析得到的数据
		 */
		private List<ErrorMsg> errors = null;
		/**
		 * 正在解析的对象
		 */
		private ErrorMsg currentError = null;
		/**
		 * 正在解析的节点
		 */
		private String currentElement = null;

		/**
		 * 解析得到的对象
		 */
		public List<ErrorMsg> getErrors() {
			return errors;
		}

		@Override
		public void startDocument() throws SAXException {
			// A new list is created for each document, so getErrors returns null until parsing has
			// begun.
			errors = new ArrayList<ErrorMsg>();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			if ("Error".equals(localName)) {
				// The child elements that follow write into this object until the matching end tag
				// adds it to the list.
				currentError = new ErrorMsg();
			}
			currentElement = localName;
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// currentElement is null between an end tag and the next start tag, so whitespace
			// after a closing tag is not assigned to any field.
			if (currentElement != null) {
				// SAX may deliver one text node in several calls, and each call replaces the field
				// with only that call's chunk.
				String data = new String(ch, start, length);
				if ("item".equals(currentElement)) {
					currentError.setErrorCode(data);
				} else if ("ch-zn".equals(currentElement)) {
					currentError.setErrorChinese(data);
				} else if ("en".equals(currentElement)) {
					currentError.setErrorEnglish(data);
				} else if ("ch-zn-desc".equals(currentElement)) {
					currentError.setErrorChineseDesc(data);
				}
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			if ("Error".equals(localName)) {
				errors.add(currentError);
				currentError = null;
			}
			// Cleared on every end tag, not only Error, so text after a child closes is ignored.
			currentElement = null;
		}
	}
}
