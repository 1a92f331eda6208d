/*
 * Builds a fresh MeteoLocation when each document starts, then adds one map per localita element,
 * keyed by attribute local name. All other elements are ignored, so getParsedData returns the
 * places in document order.
 */
package com.calterel.android.windsea.data;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for the nearbyLocationsForCoords answer: one localita element per place, in feed
 * order, its attributes kept as they come.
 */
public class MeteoLocationHandler extends DefaultHandler {

	private MeteoLocation location;

	/**
	 * Null until startDocument has run.
	 */
	public MeteoLocation getParsedData() {
		return this.location;
	}

	@Override
	public void startDocument() throws SAXException {
		this.location = new MeteoLocation();
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		// localName is only filled in by a namespace-aware parser, as the tests configure.
		if (localName.equals("localita")) {
			Map<String, String> luogo = new HashMap<String, String>();
			for (int i = 0; i < atts.getLength(); i++) {
				luogo.put(atts.getLocalName(i), atts.getValue(i));
			}
			// Not null here, because startDocument always runs before any element.
			this.location.addLocation(luogo);
		}
	}

}
