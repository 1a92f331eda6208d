/*
 * Builds signed query URLs for a remote weather API, downloads the XML answers and feeds them
 * through a SAX reader into MeteoHandler or MeteoLocationHandler, returning the handler's parsed
 * result. Each public parse method computes a day-based MD5 signature, then calls createParser,
 * which also stores the request URL in the url field, then attaches a handler and parses the
 * source. The situation call reads through a per-location file cache kept by checkcache and
 * refreshdata; the other calls stream straight from the connection via connect. The apiSign, url
 * and xmlReader fields are overwritten on every call, so createParser must run before any use of
 * url.
 */
package com.calterel.android.windsea.data;

import android.content.Context;
import android.util.Log;

import com.calterel.android.windsea.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/***
 * Main parsing class
 * 
 */
public class MeteoDataParse {

	/**
	 * Api URL
	 */
	private final String urlApi = "http://api.weather.example/android-app.php?";
	/**
	 * Api Signature
	 */
	private String apiSign = null;
	/**
	 * Cache directory
	 */
	private String path = "/data/data/com.calterel.android.windsea/";

	/**
	 * Request URL
	 */
	private URL url;
	/**
	 * Parser reader
	 */
	private XMLReader xmlReader;

	/***
	 * Method to parse weather situation, returns parsed data
	 * 
	 * @param idComune
	 *            id of municipality to parse
	 * @param check
	 *            if is true, data newer than 30 minutes is read from cache,
	 *            older data is refreshed
	 * @param context
	 * @param type
	 *            forecast type
	 * @return {@link Meteo}
	 * @throws IOException
	 */
	public Meteo parseMeteoSituation(int idComune, boolean check,
			Context context, int type) throws IOException {
		// The signature uses the day of month in the device's default time zone, padded to two
		// digits, so the 7th gives "07" and the MD5 of "situationAndForecast#AndroidApp#07"; it
		// changes at local midnight.
		TimeZone tz = TimeZone.getDefault();
		Calendar c = new GregorianCalendar(tz);
		String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		if (Integer.parseInt(day) < 10) {
			day = "0" + day;
		}
		this.apiSign = this.Md5("situationAndForecast#AndroidApp#" + day);
		String lang = (String) context.getResources().getText(
				R.string.languageid);
		// The query carries forecast type, location id, signature, language and a fixed v
		// parameter; the same lang value also names the cache file in checkcache.
		String loc = "method=situationAndForecast&type=" + type + "&id="
				+ idComune + "&x=" + this.apiSign + "&lang=" + lang
				+ "&v=2.9";
		// createParser sets this.url from this query, so it has to run before the url is logged or
		// passed to checkcache.
		this.xmlReader = this.createParser(loc, context);
		// Instantiating handler
		MeteoHandler myMeteoHandler = new MeteoHandler();
		// trying assign the handler for the parser
		this.xmlReader.setContentHandler(myMeteoHandler);

		InputSource source = null;
		// Any SAXException from parsing is rethrown as an IOException carrying the localized
		// xmldataparse_error text, so callers only handle IOException.
		try {
			Log.d("CalteRelParser", "Url: " + this.url);
			// Run data parse
			source = checkcache(this.url, idComune, type, check, lang,
					context);
			// Parsing pushes events into myMeteoHandler, whose getParsedData is read only after
			// this returns.
			xmlReader.parse(source);
		} catch (SAXException e) {
			// Wrapping the error with a readable message
			throw new IOException((String) context.getResources().getText(
					R.string.xmldataparse_error));
		} finally {
			// checkcache always builds its InputSource from a reader, so the character stream, not
			// the byte stream, holds the open cache file.
			if (source != null)
				source.getCharacterStream().close();
		}

		// returning parsed data
		return myMeteoHandler.getParsedData();
	}

	/***
	 * Method to parse weather webcam, returns parsed data
	 * 
	 * @param idComune
	 *            id of municipality to parse
	 * @param context
	 * @return {@link Meteo}
	 * @throws IOException
	 */
	public Meteo parseMeteoWebcam(int idComune, Context context)
			throws IOException {

		TimeZone tz = TimeZone.getDefault();
		Calendar c = new GregorianCalendar(tz);
		String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		if (Integer.parseInt(day) < 10) {
			day = "0" + day;
		}
		this.apiSign = this.Md5("situationAndForecast#AndroidApp#" + day);
		// Webcam data reuses the situationAndForecast method and signature with type fixed at 8;
		// unlike the situation call it sends no v parameter and skips the cache.
		String loc = "method=situationAndForecast&type=8&id=" + idComune
				+ "&x=" + this.apiSign + "&lang="
				+ context.getResources().getText(R.string.languageid);
		this.xmlReader = this.createParser(loc, context);
		// Instantiating handler
		MeteoHandler myMeteoHandler = new MeteoHandler();
		// trying assign the handler for the parser
		this.xmlReader.setContentHandler(myMeteoHandler);

		InputSource source = null;
		try {
			Log.d("CalteRelParser", "Url: " + this.url);
			// Run data parse
			source = this.connect(this.url);
			// connect hands back a byte-stream source straight from the network, so nothing is
			// written to disk here.
			xmlReader.parse(source);
		} catch (SAXException e) {
			throw new IOException(context.getResources().getText(
					R.string.xmldataparse_error).toString());
		} finally {
			// connect builds the source from an InputStream, so closing the byte stream releases
			// the connection's stream.
			if (source != null)
				source.getByteStream().close();
		}

		// returning parsed data
		return myMeteoHandler.getParsedData();
	}

	/***
	 * Method to parse location, returns parsed data
	 * 
	 * @param posLat
	 *            Latitude
	 * @param posLon
	 *            Longitude
	 * @return {@link MeteoLocation}
	 * @throws IOException
	 */
	public MeteoLocation parseGeoLoc(double posLat, double posLon,
			Context context) throws IOException {

		TimeZone tz = TimeZone.getDefault();
		Calendar c = new GregorianCalendar(tz);
		String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		if (Integer.parseInt(day) < 10) {
			day = "0" + day;
		}
		// The signature is keyed on nearbyLocationsForCoords, so each API method gets a different
		// daily hash.
		this.apiSign = this
				.Md5("nearbyLocationsForCoords#AndroidApp#" + day);
		// Coordinates are appended in Double's default text form, e.g. 45.5 and 9.25 become
		// lat=45.5&lon=9.25.
		String loc = "method=nearbyLocationsForCoords&lat=" + posLat + "&lon="
				+ posLon + "&x=" + this.apiSign;
		this.xmlReader = this.createParser(loc, context);
		// Instantiating handler
		MeteoLocationHandler myMeteoHandler = new MeteoLocationHandler();
		// trying assign the handler for the parser
		this.xmlReader.setContentHandler(myMeteoHandler);

		InputSource source = null;
		try {
			Log.d("CalteRelParser", "Url: " + this.url);
			// trying parse data
			source = this.connect(this.url);
			// MeteoLocationHandler collects the nearby locations in place of MeteoHandler.
			xmlReader.parse(source);
		} catch (SAXException e) {
			throw new IOException(context.getResources().getText(
					R.string.xmldataparse_error).toString());
		} finally {
			if (source != null)
				source.getByteStream().close();
		}

		// returning parsed data
		return myMeteoHandler.getParsedData();
	}

	/**
	 * Fetches wind and sea map data with only the mapsWindSea signature as parameter, uncached,
	 * and parses it with MeteoHandler like the situation call.
	 */
	public Meteo parseWindSea(Context context) throws IOException {
		TimeZone tz = TimeZone.getDefault();
		Calendar c = new GregorianCalendar(tz);
		String day = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
		if (Integer.parseInt(day) < 10) {
			day = "0" + day;
		}
		this.apiSign = this.Md5("mapsWindSea#AndroidApp#" + day);
		String loc = "method=mapsWindSea&x=" + this.apiSign;
		this.xmlReader = this.createParser(loc, context);
		// Instantiating handler
		MeteoHandler myMeteoHandler = new MeteoHandler();
		// trying assign the handler for the parser
		this.xmlReader.setContentHandler(myMeteoHandler);

		InputSource source = null;
		try {
			Log.d("CalteRelParserWindSeas", "Url: " + this.url);
			// trying parse data
			source = this.connect(this.url);
			xmlReader.parse(source);
		} catch (SAXException e) {
			throw new IOException(context.getResources().getText(
					R.string.xmldataparse_error).toString());
		} finally {
			if (source != null)
				source.getByteStream().close();
		}

		// returning parsed data
		return myMeteoHandler.getParsedData();
	}

	/***
	 * Method to create parser's instances
	 * 
	 * @param query
	 *            query to append to API
	 * @param context
	 * @return {@link XMLReader}
	 * @throws IOException
	 */
	private XMLReader createParser(String query, Context context)
			throws IOException {

		// The full URL is the fixed API base plus the query and is stored in this.url for the
		// caller to log and open.
		try {
			// creating url
			String urlmod = this.urlApi + query;
			// assigning url to private var
			this.url = new URL(urlmod);
		} catch (MalformedURLException e) {
		}

		// istanciating parser factory
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// the handlers match on localName, which only a namespace-aware parser fills
		spf.setNamespaceAware(true);
		// external entities are not resolved
		try {
			// Switching off external general and parameter entities stops the parser from loading
			// documents referenced from the XML; a factory that rejects a feature is left as it
			// is.
			spf.setFeature(
					"http://xml.org/sax/features/external-general-entities",
					false);
			spf.setFeature(
					"http://xml.org/sax/features/external-parameter-entities",
					false);
		} catch (ParserConfigurationException e) {
		} catch (SAXException e) {
		}
		// istanciating parser
		SAXParser sp = null;
		try {
			// creating new parser
			sp = spf.newSAXParser();
		} catch (ParserConfigurationException e) {

		} catch (SAXException e) {
			// wrapping the error with a readable message
			throw new IOException(context.getResources().getText(
					R.string.xmldataparse_error).toString());
		}

		// A SAXException from either newSAXParser or getXMLReader becomes the same localized
		// IOException used by the parse methods.
		try {
			// Defining reader and returning building it
			return sp.getXMLReader();
		} catch (SAXException e) {
			// wrapping the error with a readable message
			throw new IOException(context.getResources().getText(
					R.string.xmldataparse_error).toString());

		}
	}

	/***
	 * Method connect to xml data source and returns a parsable source
	 * 
	 * @param url
	 * @return {@link InputSource}
	 * @throws IOException
	 */
	private InputSource connect(URL url) throws IOException {
		// A connect timeout of 5000 ms and a read timeout of 15000 ms bound how long a stalled
		// server blocks the calling thread; exceeding either surfaces as an IOException from
		// getInputStream or from later reads during parsing.
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(15000);
		InputStream in = conn.getInputStream();
		// The caller owns the returned stream and closes it through getByteStream.
		InputSource ins = new InputSource(in);
		return ins;
	}

	/***
	 * Returns the data source read from the cache file, downloading it first
	 * when missing or stale
	 * 
	 * @param url
	 * @param idComune
	 * @param type
	 * @param update
	 * @param lang
	 * @param context
	 * @return {@link InputSource}
	 * @throws IOException
	 */
	private InputSource checkcache(URL url, int idComune, int type,
			boolean update, String lang, Context context) throws IOException {

		// The cache file is named from id, type and language, so id 42, type 1 and lang "en" map
		// to calterel.42.1.en.cache under path; refreshdata builds the same name and the two must
		// stay in step.
		InputSource ins = null;

		// defining and cache filename
		String cachefilestring = "calterel." + idComune + "." + type + "."
				+ lang + ".cache";

		// defining file
		File cachefile = new File(this.path + cachefilestring);
		if (cachefile.exists()) {
			// reading file informations
			Date lastModDate = new Date(cachefile.lastModified());
			long today = new Date().getTime();
			long filestamp = lastModDate.getTime();
			// Age is in whole minutes by integer division, so a file written 59 seconds ago counts
			// as 0 and one written 90 minutes ago as 90.
			long difference = (today - filestamp) / (1000 * 60);
			Log.d("CalteRelCache", "Cachefile last update " + difference
					+ " minutes ago (Size = " + cachefile.length() + " bytes).");

			// Beyond 360 minutes the file is refreshed whatever update says; below that, update
			// decides: with update true, under 30 minutes reads the cache and over 30 refreshes,
			// while with update false everything up to 360 minutes is read from the cache. A
			// 45-minute-old file is downloaded again only when update is true.
			if (difference > 360) {
				Log.d("CalteRelCache", "Running cache refresh");
				// calling refresh method
				this.refreshdata(url, idComune, type, lang, context);
				// reading result
				FileInputStream inputfile = new FileInputStream(this.path
						+ cachefilestring);
				// The reader decodes with the platform default charset, and the caller closes it
				// through getCharacterStream after parsing.
				InputStreamReader isr = new InputStreamReader(inputfile);
				ins = new InputSource(isr);
			} else if (difference < 30 && update) {
				Log.d("CalteRelCache", "Loading data from cache");
				// reading result
				FileInputStream inputfile = new FileInputStream(this.path
						+ cachefilestring);
				InputStreamReader isr = new InputStreamReader(inputfile);
				ins = new InputSource(isr);
			} else if (difference > 30 && update) {
				Log.d("CalteRelCache", "Running cache refresh");
				// calling refresh method
				this.refreshdata(url, idComune, type, lang, context);
				// reading result
				FileInputStream inputfile = new FileInputStream(this.path
						+ cachefilestring);
				InputStreamReader isr = new InputStreamReader(inputfile);
				ins = new InputSource(isr);
			} else {
				// Reached when update is false and the age is at most 360 minutes, or when the age
				// is exactly 30.
				Log.d("CalteRelCache", "Loading data from cache");
				// reading result
				FileInputStream inputfile = new FileInputStream(this.path
						+ cachefilestring);
				InputStreamReader isr = new InputStreamReader(inputfile);
				ins = new InputSource(isr);
			}

		} else {
			// With no cache file the data is always downloaded first; if refreshdata throws, no
			// file is opened and the IOException reaches the caller.
			Log.d("CalteRelCache", "Cachefile doesn't exist - Downloading!");
			// calling refresh method if file doesn't exist
			this.refreshdata(url, idComune, type, lang, context);
			// reading result
			FileInputStream inputfile = new FileInputStream(this.path
					+ cachefilestring);
			InputStreamReader isr = new InputStreamReader(inputfile);
			ins = new InputSource(isr);
		}

		return ins;
	}

	/***
	 * Method download data file
	 * 
	 * @param url
	 *            source url
	 * @param idComune
	 * @param type
	 * @param lang
	 *            language
	 * @param context
	 * @throws IOException
	 */
	private void refreshdata(URL url, int idComune, int type, String lang,
			Context context) throws IOException {

		String cachefilestring = "calterel." + idComune + "." + type + "."
				+ lang + ".cache";

		InputStream in = null;
		OutputStream os = null;

		// The connection is opened before the output file, so a network failure leaves any
		// existing cache file untouched.
		URLConnection conn = url.openConnection();
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(15000);
		in = conn.getInputStream();
		try {
			// Creating the FileOutputStream truncates the existing cache; if it cannot be created,
			// the network stream is closed before rethrowing.
			os = new FileOutputStream(this.path + cachefilestring);
		} catch (IOException e) {
			in.close();
			throw e;
		}

		byte[] buffer = new byte[100000];
		int size;

		BufferedOutputStream outputstream = null;

		try {
			outputstream = new BufferedOutputStream(os);
			// read returns -1 only at end of stream, so the loop copies every chunk, up to 100000
			// bytes at a time, including zero-length reads.
			while ((size = in.read(buffer)) > -1) {
				outputstream.write(buffer, 0, size);
			}
		} catch (IOException e) {
			// a partial download is not kept as a fresh cache
			new File(this.path + cachefilestring).delete();
			// After the partial file is removed, the original exception is replaced by the
			// localized error text.
			throw new IOException((String) context.getResources().getText(
					R.string.xmldataparse_error));
		} finally {
			// This block also runs after the delete, closing both streams; flush before close
			// pushes the last buffered bytes to the file.
			try {
				if (in != null)
					in.close();

				if (outputstream != null) {
					outputstream.flush();
					outputstream.close();
				}
			} catch (IOException e) {
				throw new IOException((String) context.getResources()
						.getText(R.string.xmldataparse_error));
			}
		}
	}

	/***
	 * Method to md5 values
	 * 
	 * @param s
	 * @return md5 value
	 */
	public String Md5(String s) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset; the strings signed here are ASCII, so
			// the bytes are the same on any device.
			digest.update(s.getBytes());
			byte messageDigest[] = digest.digest();

			// Signum 1 makes the digest a positive number, and toString(16) drops leading zeros,
			// so a digest whose first byte is 0x0a gives 31 hex digits and the loop prepends one 0
			// to restore the 32-character form.
			BigInteger bi = new BigInteger(1, messageDigest);
			String hashtext = bi.toString(16);
			while (hashtext.length() < 32) {
				hashtext = "0" + hashtext;
			}
			return hashtext;
		} catch (NoSuchAlgorithmException e) {
		}
		return null;
	}

}
