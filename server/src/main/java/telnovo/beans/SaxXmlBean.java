/*
 * Streams an XML file through a SAX parser and turns each element whose name equals beanTag into a
 * Bean, handing it to the SaxXmlBeanHandler as soon as its closing tag is read. startElement
 * creates a fresh Bean at the bean tag and, for child elements inside it, records the child name
 * and clears the text buffer; characters stores the trimmed text under that name; endElement
 * passes the finished Bean to the handler. Returning false from onBean aborts the parse with a
 * SAXException. All parsing happens inside the constructor.
 */
package telnovo.beans;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxXmlBean extends DefaultHandler{
	private Bean currentBean = null;
	private String qName = null;
	private StringBuilder text = new StringBuilder();
	private String beanTag;
	private SaxXmlBeanHandler handler;
	/**
	 * Runs the parser over a fixed file path with a handler that prints every bean and never stops
	 * early.
	 */
	public static void main(String[] args) throws Exception {
		SaxXmlBeanHandler h = new SaxXmlBeanHandler() {
			
			@Override
			public boolean onBean(Bean b) {
				
			
				System.out.println(b);
				return true;
			}
		};
		
		new SaxXmlBean("C:\\_\\Copy\\DB\\Cliente\\A - 2014-03-22 17-46-21 (Total)\\FUNCIONARIO.xml", "FUNCIONARIO", h);

	}
	
	
	public SaxXmlBean(String filepath, String beanTag, SaxXmlBeanHandler handler) throws SAXException, IOException, ParserConfigurationException{
		this.beanTag = beanTag;
		this.handler = handler;
	    // The stream is opened before the try, so a missing file fails before any parser is built;
	    // the finally closes it also when the handler stops the parse.
	    FileInputStream is = new FileInputStream(new File(filepath));
	    try {
	    
	    SAXParserFactory factory = SAXParserFactory.newInstance();
	    // no external entities or DTDs are resolved
	    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	    SAXParser saxParser = factory.newSAXParser();

	    saxParser.parse(is, this);
	    } finally {
        is.close(); 
	    }
	}

	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// At the closing bean tag the handler decides whether to go on; a false result becomes a
		// SAXException that leaves the constructor.
		if (qName.equals(beanTag)) {
			if (!handler.onBean(currentBean))
				throw new SAXException("Stopped!");
			
			currentBean = null;
		} else {
			// Clearing the field name after a child closes makes characters ignore the whitespace
			// between sibling elements instead of storing it under the last field.
			if (currentBean!=null)
				this.qName = null;
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (qName.equals(beanTag)) {
			// Text found outside any bean tag is ignored, because currentBean stays null until
			// this point.
			currentBean = new Bean();
		} else {
			if (currentBean!=null) {
				this.qName = qName;
				// Resetting the buffer keeps one field's text from running into the next.
				text.setLength(0);
			}
		}
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		if (currentBean!=null){
			if (qName!=null){
				// The parser may split one element's text across several calls, so the chunks are
				// accumulated and set is called with the text gathered so far.
				text.append(ch, start, length);
				String value = text.toString().trim();
				currentBean.set(qName, value);
			}
		}
	}

}
