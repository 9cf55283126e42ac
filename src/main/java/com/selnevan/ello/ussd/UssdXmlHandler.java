/*
 * SAX handler that copies the text of ussd-string and error-code elements into a UssdResponse. The
 * response is created at document start, so getResponse returns null until parsing has begun.
 */
package com.selnevan.ello.ussd;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import com.selnevan.ello.log.AppLog;

public class UssdXmlHandler extends DefaultHandler {

	private UssdResponse response;

	private StringBuilder textBuffer;

	public UssdResponse getResponse() {
		return response;
	}

	@Override
	public void startDocument() throws SAXException {
		response = new UssdResponse();
	}

	@Override
	public void endDocument() throws SAXException {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// The buffer is replaced at every start tag, so an element's value is only the text after
		// the last start tag inside it.
		textBuffer = new StringBuilder();
	}

	@Override
	public void endElement(java.lang.String uri, java.lang.String localName,
			java.lang.String qName) throws SAXException {

		// SAX passes an empty localName when namespace processing is off (XmlParser's default);
		// the qualified name then names the element.
		String name = (localName == null || localName.length() == 0) ? qName : localName;
		// Other element names are ignored, and a repeated element overwrites the earlier value.
		if (name.equals("ussd-string")) {
			AppLog.logDebug("SmartChat:USSDXmlHandler",
					"Inside endElement ussd-string: " + textBuffer.toString());
			response.setUssdString(textBuffer.toString());
		} else if (name.equals("error-code")) {
			AppLog.logDebug("SmartChat:USSDXmlHandler", "Inside endElement error-code: " + textBuffer.toString());
			response.setErrorCode(textBuffer.toString());
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		String text = new String(ch, start, length);
		// SAX may deliver one element's text in several chunks, so the chunks are appended instead
		// of assigned.
		textBuffer.append(text);
	}
}
