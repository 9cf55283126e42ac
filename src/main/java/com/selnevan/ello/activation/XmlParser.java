/*
 * Parses two kinds of XML stream with SAX: configuration documents into ConfigurationDetails
 * through ConfigurationXmlHandler, and USSD responses into UssdResponse through UssdXmlHandler.
 * Both readers share one entity resolver that answers every external entity with empty input, and
 * both close the stream only after a parse that succeeds.
 */
package com.selnevan.ello.activation;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import com.selnevan.ello.log.AppLog;
import com.selnevan.ello.ussd.UssdResponse;
import com.selnevan.ello.ussd.UssdXmlHandler;

public class XmlParser {

	// Resolves every external entity to empty content so none is loaded
	private static final EntityResolver NO_EXTERNAL_ENTITIES = new EntityResolver() {
		@Override
		public InputSource resolveEntity(String publicId, String systemId) {
			// Each call builds a fresh empty reader, since the reader inside an InputSource is
			// consumed by the parse.
			return new InputSource(new StringReader(""));
		}
	};

	public static ConfigurationDetails parseConfigurationXml(InputStream inputStream) 
			throws ParserConfigurationException, SAXException, IOException {
		
		AppLog.logDebug("SmartChat:XmlParser","Enter parseConfigurationXml");
		
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // ConfigurationXmlHandler matches on localName, which only a namespace-aware parser fills.
        spf.setNamespaceAware(true);
        SAXParser sp = spf.newSAXParser();            
        XMLReader xr = sp.getXMLReader();
        xr.setEntityResolver(NO_EXTERNAL_ENTITIES);

        ConfigurationXmlHandler configXmlHandler = new ConfigurationXmlHandler();
        xr.setContentHandler(configXmlHandler);

        // If parse throws, the exception leaves before close runs, so the stream stays open for
        // the caller to close.
        xr.parse(new InputSource(inputStream));
        inputStream.close();
        
        return configXmlHandler.getDetails();
	}

	public static UssdResponse parseUssdResponseXml(InputStream inputStream) 
			throws ParserConfigurationException, SAXException, IOException {
		AppLog.logDebug("SmartChat:XmlParser","Enter parseUSSDResponseXml");
		
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // This factory keeps its default namespace setting, unlike the namespace-aware one in
        // parseConfigurationXml.
        SAXParser sp = spf.newSAXParser();            
        XMLReader xr = sp.getXMLReader();
        xr.setEntityResolver(NO_EXTERNAL_ENTITIES);
        UssdXmlHandler handler = new UssdXmlHandler();
        
        xr.setContentHandler(handler);

        xr.parse(new InputSource(inputStream));
        inputStream.close();
        
        return handler.getResponse();
	}
}
