// Stand-in for Android's platform SAX parser factory: namespace-aware, so handlers get localName as on a device.
package stubs.xml;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

public class PlatformSAXParserFactory extends SAXParserFactory {
	private final SAXParserFactory mDelegate = SAXParserFactory.newDefaultInstance();

	public PlatformSAXParserFactory() {
		mDelegate.setNamespaceAware(true);
		setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, org.xml.sax.SAXException {
		// Later setNamespaceAware or setValidating calls never reach the delegate, so its parsers
		// ignore them.
		return mDelegate.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		mDelegate.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name)
			throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException {
		return mDelegate.getFeature(name);
	}
}
