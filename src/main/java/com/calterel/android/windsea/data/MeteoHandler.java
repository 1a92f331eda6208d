/*
 * Turns a weather XML feed, read by a SAX parser, into a Meteo object that callers fetch with
 * getParsedData once the parse has ended. startElement reads each element's attributes into string
 * maps. Along the way it turns symbol codes into drawable ids, flags into names or drawable ids,
 * and day offsets into weekday labels. endElement stops text capture and links sections, map
 * groups and maps together. characters gathers the text of descrizione, lastUpdate and each
 * simbolo or flag entry while the matching flag is set. endDocument copies the collected lists
 * onto whichever Meteo is current at that point.
 */
package com.calterel.android.windsea.data;

import android.text.format.DateFormat;

import com.calterel.android.windsea.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MeteoHandler extends DefaultHandler  {	
	/**
	 * Each is set between a text-bearing element's start and end tags, so characters knows where
	 * to append.
	 */
	private boolean intag_descrizione, intag_lastupdate, intag_simbolo;
	
	private Meteo meteo;
	private HashMap<String, String> situazione;
	/**
	 * Integer attributes of the root element; each later localita hands this same map to its new
	 * Meteo.
	 */
	private HashMap<String, Integer> adv;
	private HashMap<String, String> localita;
	private HashMap<String, String> vento;
	private HashMap<String, String> mare;
	private HashMap<String, String> acqua;
	private HashMap<String, String> neve;
	/**
	 * One list of row maps per closed previsione element, in document order.
	 */
	private ArrayList<List<Map<String, String>>> previsioni;
	private ArrayList<Descrizioni> descrizioni;
	private Descrizioni descrizione;
	private List<Map<String, String>> giorni;
	private List<Map<String, String>> previsioniday;
	private List<Map<String, String>> webcam;
	private List<Map<String, String>> reports;
	
	private Meteomap mappa;
	private Meteosection sezione;
	private Meteomaps mappe;
		
	/**
	 * Returns null until startDocument has run.
	 */
	public Meteo getParsedData() {
		return this.meteo;
	}
	
	@Override
	public void startDocument() throws SAXException {
		// These lists are not reset by localita, so forecasts, webcams and reports from every
		// location in one document collect together.
		this.meteo = new Meteo();
		this.previsioni = new ArrayList<List<Map<String, String>>>();
		this.previsioniday = new ArrayList<Map<String, String>>();
		this.webcam = new ArrayList<Map<String, String>>();
		this.reports = new ArrayList<Map<String, String>>();
	}
	
	@Override
	public void endDocument() throws SAXException {
		// giorni and descrizioni are still null here if the document had no giornaliere or testi
		// element.
		this.meteo.setDaily(this.giorni);
		this.meteo.setForecast(this.previsioni);
		this.meteo.setWebcam(this.webcam);
		this.meteo.setReports(this.reports);
		this.meteo.setDescrizioniSimboli(this.descrizioni);
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		int i;
		if (localName.equals("calteRel")) {
			this.meteo = new Meteo();
			this.adv = new HashMap<String, Integer>();
			for (i = 0; i < atts.getLength(); i++) {
				// Every attribute of calteRel must be an integer. Any other value throws
				// NumberFormatException and ends the parse.
				this.adv.put(atts.getLocalName(i), Integer.valueOf(atts.getValue(i)));
			}
			this.meteo.setAdv(this.adv);
		}
		if (localName.equals("localita")) {
			// Starts a new Meteo that keeps the root's adv. This element must come before the
			// sections it should hold.
			this.meteo = new Meteo();
			this.meteo.setAdv(this.adv);
			this.localita = new HashMap<String, String>();
			for (i = 0; i < atts.getLength(); i++) {
				this.localita.put(atts.getLocalName(i), atts.getValue(i));
			}
			this.meteo.setLocalita(this.localita);
		}
		if (localName.equals("situazione")) {
			this.situazione = new HashMap<String, String>();
			for (i = 0; i < atts.getLength(); i++) {
				String att = atts.getLocalName(i);
				String val = atts.getValue(i);
				if (att.equals("simbolo")) {
					// simbolow keeps the clock-style drawable id for the same code, while simbolo
					// itself becomes the big-style id.
					this.situazione.put("simbolow", symbolIdw(val));
					val = symbolId(val);
				}
				if (att.equals("flag")) {
					val = "flag" + val.toLowerCase();
				}
				// Only comma decimals are rewritten: "21,50°C" loses °C, becomes 21.50, parses to
				// 21.5 and is stored as "21.5°C"; "21°C" is kept as given. Text that is still not
				// a number after the rewrite throws NumberFormatException.
				if (att.equals("temperatura")) {
					if (val.contains(",")) {
						val = val.replaceAll("\\°C", "");
						Double temp = Double.parseDouble(val.replaceAll(",", "."));
						val = String.valueOf(temp) + "°C";
					}
				}
				this.situazione.put(atts.getLocalName(i), val);
			}
			this.meteo.setSituazione(this.situazione);
		} else if (localName.equals("descrizione")) {
			this.intag_descrizione = true;
			// Reset so the chunks that characters appends start from empty rather than after an
			// earlier value.
			this.meteo.setDescrizione("");
		} else if (localName.equals("lastUpdate")) {
			this.intag_lastupdate = true;
			this.meteo.setLastUpdate("");
		} else if (localName.equals("vento")) {
			this.vento = new HashMap<String, String>();
			for (int j = 0; j < atts.getLength(); j++) {
				String att = atts.getLocalName(j);
				String val = atts.getValue(j);
				this.vento.put(att, val);
			}
			this.meteo.setVento(this.vento);
		} else if (localName.equals("mare")) {
			this.mare = new HashMap<String, String>();
			for (int j = 0; j < atts.getLength(); j++) {
				String att = atts.getLocalName(j);
				String val = atts.getValue(j);
				this.mare.put(att, val);
			}
			this.meteo.setMare(this.mare);
		} else if (localName.equals("acqua")) {
			this.acqua = new HashMap<String, String>();
			for (int j = 0; j < atts.getLength(); j++) {
				String att = atts.getLocalName(j);
				String val = atts.getValue(j);
				this.acqua.put(att, val);
			}
			this.meteo.setAcqua(this.acqua);
		} else if (localName.equals("neve")) {
			this.neve = new HashMap<String, String>();
			for (int j = 0; j < atts.getLength(); j++) {
				String att = atts.getLocalName(j);
				String val = atts.getValue(j);
				this.neve.put(att, val);
			}
			this.meteo.setNeve(this.neve);
		} else if (localName.equals("mappa")) {
			Map<String, String> valori = new HashMap<String, String>();
			this.mappa = new Meteomap();
			for (int j = 0; j < atts.getLength(); j++) {
				String att = atts.getLocalName(j);
				String val = atts.getValue(j);
				valori.put(att, val);
			}
			this.mappa.setValori(valori);
		}
		if (localName.equals("giornaliere")) {
			// giornaliere must come before any giorno, since only it creates the list that giorno
			// adds to.
			this.giorni = new ArrayList<Map<String, String>>();
		} else if (localName.equals("giorno")) {
			Map<String, String> gg = new HashMap<String, String>();
			for (int k = 0; k < atts.getLength(); k++) {
				String att = atts.getLocalName(k);
				String val = atts.getValue(k);
				
				// "numero" is a day offset from today, shown as weekday and day of month
				if (att.equals("numero")) {
					Calendar cal = Calendar.getInstance();
			        cal.add(Calendar.DATE, Integer.parseInt(val));
			        val = MeteoHandler.upperFirst(DateFormat.format("EEEE d", cal.getTime()).toString());
				}
				
				if (att.equals("simbolo")) {
					val = symbolId(val);
				}
				if (att.equals("flag")) {
					// Unlike in situazione and riga, a day's flag becomes a drawable id through
					// flagId, not "flag" plus the lowercase letter.
					val = flagId(val);
				}

				gg.put(att, val);		
			}
			this.giorni.add(gg);
		}
		
		if (localName.equals("previsione")) {
			for (int k = 0; k < atts.getLength(); k++) {
				String att = atts.getLocalName(k);
				// The value of day is ignored. Without a day attribute no new list starts, so rows
				// go on the previous list and endElement adds that same list object to previsioni
				// again.
				if (att.equals("day")) {
					this.previsioniday = new ArrayList<Map<String, String>>();
				}
			}
		} else if (localName.equals("riga")) {
			Map<String, String> riga = new HashMap<String, String>();
			for (int j = 0; j < atts.getLength(); j++) {
				String att = atts.getLocalName(j);
				String val = atts.getValue(j);
			
				if (att.equals("simbolo")) {
					// simboloint keeps the raw code before simbolo is replaced by its drawable id.
					riga.put("simboloint", val);
					val = symbolId(val);
				}
				
				if (att.equals("wind")) {
					// Only the unit text goes: "15km/h" gives "15", while "15 km/h" keeps its
					// trailing space.
					val = val.replaceAll("km/h", "");
				}

				if (att.equals("flag")) {
					// A flag "N" is stored as "flagn".
					val = "flag" + val.toLowerCase();
				}
				
				riga.put(att, val);		
			}
			this.previsioniday.add(riga);
		}
		
		if (localName.equals("webcam")) {
			Map<String, String> webcamm = new HashMap<String, String>();
			for (int j = 0; j < atts.getLength(); j++) {
				String att = atts.getLocalName(j);
				String val = atts.getValue(j);
			
				webcamm.put(att, val);		
			}
			this.webcam.add(webcamm);
		}
		
		if (localName.equals("sezione")) {
			this.sezione = new Meteosection();
			Map<String, String> titolo = new HashMap<String, String>();
			for (int j = 0; j < atts.getLength(); j++) {
				String att = atts.getLocalName(j);
				String val = atts.getValue(j);
				titolo.put(att, val);
			}
			this.sezione.addTitolo(titolo);
		} 
		
		// mappe must sit inside a sezione; at its end tag the group is added to that current
		// section.
		if (localName.equals("mappe")) {
			this.mappe = new Meteomaps();
			Map<String, String> titolo = new HashMap<String, String>();
			for (int j = 0; j < atts.getLength(); j++) {
				String att = atts.getLocalName(j);
				String val = atts.getValue(j);
				titolo.put(att, val);
			}
			this.mappe.addTitoloMappe(titolo);
		}
		
		if (localName.equals("segnalazione")) {
			Map<String, String> segnalazione = new HashMap<String, String>();
			for (int j = 0; j < atts.getLength(); j++) {
				String att = atts.getLocalName(j);
				String val = atts.getValue(j);
				
				if (att.equals("simbolo")) {
					val = symbolId(val);
				}
			
				segnalazione.put(att, val);		
			}
			this.reports.add(segnalazione);
		} 
		
		if (localName.equals("testi")) {
			// simbolo and flag entries must sit inside testi, because only testi creates the list
			// their end tags add to.
			this.descrizioni = new ArrayList<Descrizioni>();
		} else if ((localName.equals("simbolo")) || (localName.equals("flag"))) {
			this.descrizione = new Descrizioni();
			// Text starts empty so the appended chunks form the whole entry text; the id comes
			// from the id attribute.
			this.descrizione.setDescrizione("");
			this.intag_simbolo = true;
			for (int p = 0; p < atts.getLength(); p++) {
				String att = atts.getLocalName(p);
				String val = atts.getValue(p);
				if (att.equals("id")) {
					this.descrizione.setId(val);
				}
			}
		} 
	}

	@Override
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		if (localName.equals("descrizione")) {
			this.intag_descrizione = false;
		}
		if (localName.equals("lastUpdate")) {
			this.intag_lastupdate = false;
		}
		
		if (localName.equals("previsione")) {
			this.previsioni.add(previsioniday);
		}
		
		if (localName.equals("sezione")) {
			// The section built since its start tag, with all its map groups, goes onto the Meteo
			// that is current at this point.
			this.meteo.setMeteomaps(sezione);
		}
		
		if (localName.equals("mappe")) {
			this.sezione.addSezioni(mappe);
		}
		if (localName.equals("mappa")) {
			this.mappe.addMappa(mappa);
		}	
	    
		if ((localName.equals("simbolo")) || (localName.equals("flag"))) {
			this.intag_simbolo = false;
			this.descrizioni.add(this.descrizione);
		}
	}

	@Override
	public void characters(char ch[], int start, int length) {
		// Only one flag is expected to be set at a time. The first true flag decides where the
		// text goes. The parser may hand a text on in several chunks, so each is appended.
		if (this.intag_descrizione) {
			String descrizione = new String(ch, start, length);
			this.meteo.setDescrizione(this.meteo.getDescrizione() + descrizione);
		} else if (this.intag_lastupdate) {
			String lastUpdate = new String(ch, start, length);
			this.meteo.setLastUpdate(this.meteo.getLastUpdate() + lastUpdate);
		} else if (this.intag_simbolo) {
			String simbolo_descrizione = new String(ch, start, length);
			this.descrizione.setDescrizione(this.descrizione.getDescrizione() + simbolo_descrizione);
		} 
	}
	
	
	// Drawable ids indexed by symbol code; night codes are offset by 100
	private static int[] symbolIdDay = { 0, R.drawable.w1_big, R.drawable.w2_big, R.drawable.w3_big, R.drawable.w4_big, R.drawable.w5_big, R.drawable.w6_big, R.drawable.w7_big, R.drawable.w8_big, R.drawable.w9_big, R.drawable.w10_big, R.drawable.w11_big, R.drawable.w12_big, R.drawable.w13_big, R.drawable.w14_big, R.drawable.w15_big, R.drawable.w16_big, R.drawable.w17_big, R.drawable.w18_big};
	private static int[] symbolIdNight = { 0, R.drawable.w101_big, R.drawable.w102_big, R.drawable.w103_big, R.drawable.w104_big, R.drawable.w105_big, R.drawable.w106_big, R.drawable.w107_big, R.drawable.w108_big, R.drawable.w109_big, R.drawable.w110_big, R.drawable.w111_big, R.drawable.w112_big, R.drawable.w113_big, R.drawable.w114_big, R.drawable.w115_big, R.drawable.w116_big, R.drawable.w117_big, R.drawable.w118_big};
	/**
	 * Clock-style variants of the same codes, used only for situazione's simbolow.
	 */
	private static int[] symbolIdwDay = { 0, R.drawable.w1_clock, R.drawable.w2_clock, R.drawable.w3_clock, R.drawable.w4_clock, R.drawable.w5_clock, R.drawable.w6_clock, R.drawable.w7_clock, R.drawable.w8_clock, R.drawable.w9_clock, R.drawable.w10_clock, R.drawable.w11_clock, R.drawable.w12_clock, R.drawable.w13_clock, R.drawable.w14_clock, R.drawable.w15_clock, R.drawable.w16_clock, R.drawable.w17_clock, R.drawable.w18_clock};
	private static int[] symbolIdwNight = { 0, R.drawable.w101_clock, R.drawable.w102_clock, R.drawable.w103_clock, R.drawable.w104_clock, R.drawable.w105_clock, R.drawable.w106_clock, R.drawable.w107_clock, R.drawable.w108_clock, R.drawable.w109_clock, R.drawable.w110_clock, R.drawable.w111_clock, R.drawable.w112_clock, R.drawable.w113_clock, R.drawable.w114_clock, R.drawable.w115_clock, R.drawable.w116_clock, R.drawable.w117_clock, R.drawable.w118_clock};

	/**
	 * Returns a symbol code as the decimal text of a big-style drawable id. An empty or unparsable
	 * code is treated as 0, which picks the 0 slot.
	 */
	private static String symbolId(String val) {
		int s = 0;
		try {
		s = (val == "") ? 0 : Integer.parseInt(val);
		} catch (Exception e) {}
		return String.valueOf(symbolLookup(symbolIdDay, symbolIdNight, s)); 
	}
	
	private static String symbolIdw(String val) {
		int s = 0;
		try {
		s = (val == "") ? 0 : Integer.parseInt(val);
		} catch (Exception e) {}
		return String.valueOf(symbolLookup(symbolIdwDay, symbolIdwNight, s)); 
	}
	
	/**
	 * Codes 0 to 18 index the day table and 100 to 118 the night table. For example, 3 gives
	 * day[3] and 103 gives night[3], while 50 or -1 fall through to 0.
	 */
	private static int symbolLookup(int[] day, int[] night, int s) {
		if (s >= 0 && s < day.length) return day[s];
		if (s >= 100 && s - 100 < night.length) return night[s - 100];
		return 0;
	}
	
	/**
	 * Only the exact letters N, M, P and T pick a flag drawable; any other value, lowercase and
	 * null included, gives flag_empty's id.
	 */
	private static String flagId(String val) {
		int s = R.drawable.flag_empty;
		try {
		if (val.equals("N")) s = R.drawable.flagn;
		if (val.equals("M")) s = R.drawable.flagm;
		if (val.equals("P")) s = R.drawable.flagp;
		if (val.equals("T")) s = R.drawable.flagt;
		} catch (Exception e) {}
		return String.valueOf(s); 
	}
	
	/**
	 * Capitalises the first character and lowercases the rest, so "fRIDAY 3" becomes "Friday 3";
	 * an empty string comes back unchanged.
	 */
	public static String upperFirst(String string) {
	    if (string.length() > 0) {
	    	StringBuilder sb = new StringBuilder(string.length());
	        sb.append(Character.toUpperCase(string.charAt(0)));
	        sb.append(string.substring(1).toLowerCase());
	        string = sb.toString();
	    }
	    return string;
	}
}
