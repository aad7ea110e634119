// Stand-in for the phone's SAX parser factory (libcore's SAXParserFactoryImpl over Expat). On the phone a parser from
// SAXParserFactory.newInstance() processes namespaces unless told not to, so handlers receive each element's local
// name; the host JVM's factory does not by default and passes an empty local name. This factory is the host's own,
// with namespace processing on by default, as on the phone. Device.setUp() names it in the system property
// javax.xml.parsers.SAXParserFactory.
package com.teltario.device.xml;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class SaxParserFactoryStandIn extends SAXParserFactory {
    private final SAXParserFactory mHost = SAXParserFactory.newDefaultInstance();

    public SaxParserFactoryStandIn() {
        setNamespaceAware(true);
    }

    @Override
    public SAXParser newSAXParser() throws ParserConfigurationException, SAXException {
        mHost.setNamespaceAware(isNamespaceAware());
        mHost.setValidating(isValidating());
        return mHost.newSAXParser();
    }

    @Override
    public void setFeature(String name, boolean value)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        mHost.setFeature(name, value);
    }

    @Override
    public boolean getFeature(String name)
            throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
        return mHost.getFeature(name);
    }
}
