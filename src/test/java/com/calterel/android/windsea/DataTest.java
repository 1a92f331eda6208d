/*
 * Checks the data layer against the Phone's database and server: lookups on known and unknown
 * keys, name and sea searches, hour rows from MeteoAdapter, and how MeteoHandler maps a small
 * inline feed. It also checks that downloaded conditions are cached per place, type and language,
 * that a broken download is not cached, and that a cache older than 30 minutes is fetched again.
 */
package com.calterel.android.windsea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.calterel.android.windsea.data.Meteo;
import com.calterel.android.windsea.data.MeteoAdapter;
import com.calterel.android.windsea.data.MeteoData;
import com.calterel.android.windsea.data.MeteoHandler;
import com.calterel.android.windsea.data.Utils;
import com.calterel.android.windsea.stubs.Phone;

import org.junit.Test;
import org.xml.sax.InputSource;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParserFactory;

public class DataTest extends AppTestBase {

	/**
	 * Joins one key from every row with commas; a missing key gives "null", and no rows give "".
	 */
	private static String column(List<Map<String, String>> rows, String key) {
		StringBuilder values = new StringBuilder();
		for (Map<String, String> row : rows) values.append(values.length() == 0 ? "" : ",").append(row.get(key));
		return values.toString();
	}

	@Test
	public void dataCallsReturnTheRowsOfExistingInputAndNoneOtherwise() throws Exception {
		assertEquals("Bari harbour,Otranto beach", column(new MeteoData().getWebcams(16, ctx).getWebcams(), "nome"));
		// Unknown ids and codes give empty lists, not null.
		assertEquals(0, new MeteoData().getWebcams(99, ctx).getWebcams().size());
		assertEquals("Altamura,Bari,Monopoli", column(Utils.getCities(ctx, "BA"), "citta"));
		assertEquals(0, Utils.getCities(ctx, "XX").size());
		assertEquals("Cancun,Gulf of Mexico,Puerto Escondido", column(Utils.getWWCity(ctx, "MX"), "citta"));
		assertEquals(0, Utils.getWWCity(ctx, "XX").size());
		assertEquals("1007", column(Utils.getSnow(ctx, "IT", null, "NU"), "id"));
		assertEquals(0, Utils.getSnow(ctx, "MX", null, null).size());
		assertEquals("A14", column(Utils.getHighways(ctx), "sigla"));
		assertEquals("Ancona - Pescara,Bologna - Ancona", column(Utils.getHighwaySegment(ctx), "nome"));
		assertEquals("Imola,Rimini Nord", column(Utils.getHighwayStop(ctx, 1), "nome"));
		assertEquals(0, Utils.getHighwaySegment(ctx, 9).size());
		assertEquals(0, Utils.getHighwayStop(ctx, 9).size());
		assertEquals(2, Utils.getHighwaySegment(ctx, 1).size());
		assertEquals(1005, Utils.getLocId("Cagliari", ctx));
		// An unknown name gives id 0, while the region and province lookups below give "".
		assertEquals(0, Utils.getLocId("Atlantis", ctx));
		assertEquals("SAR", Utils.getRegionId("1005", ctx));
		assertEquals("", Utils.getRegionId("9", ctx));
		assertEquals("LE", Utils.getProvinceId("Otranto", ctx));
		assertEquals("", Utils.getProvinceId("Atlantis", ctx));
	}

	@Test
	public void nameSearchTakesAQuoteAndSeasDependOnTheNation() {
		// A name containing an apostrophe must still match.
		assertEquals("Torre dell'Orso", column(Utils.getAllCities(ctx, "Torre dell'"), "citta"));
		// Two type-1 rows and one type-3 row come back for this province.
		assertEquals("1,1,3", column(Utils.getSeas(ctx, "IT", "PUG", "LE"), "type"));
		assertEquals("Cabarete,Caribbean Sea,El Macao,Encuentro,Punta Cana", column(Utils.getSeas(ctx, "DO", null, null), "citta"));
		assertEquals("El Macao,Encuentro", column(Utils.getAllCities(ctx, "E"), "citta"));
		// A sea row's "restype" is the mare drawable id as a string.
		assertEquals(String.valueOf(R.drawable.mare), Utils.getSeas(ctx, "DO", null, null).get(1).get("restype"));
	}

	@Test
	public void adapterBuildsHourRowsForSeaTypesOnly() throws Exception {
		List<Map<String, String>> day = situation(1003, 1).getForecast().get(0);
		// Type 1 builds the view for the 06:00 row at position 1.
		View row = new MeteoAdapter(ctx, day, 1).getView(1, null, null);
		assertEquals("06:00", ((TextView) row.findViewById(R.id.Hour)).getText().toString());
		assertEquals(day.get(1).get("altezza_onda"), ((TextView) row.findViewById(R.id.Wave)).getText().toString());
		assertTrue(((ImageView) row.findViewById(R.id.Mare)).getDrawable() != null);
		// Type 0 gives no view at all.
		assertNull(new MeteoAdapter(ctx, day, 0).getView(1, null, null));
	}

	@Test
	public void handlerMapsSymbolsFlagsTemperaturesAndGroupsDays() throws Exception {
		// The feed covers the current state, a description, two daily entries in feed order, two
		// forecast days with three rows in total, a texts part and an adv attribute "a".
		String xml = "<calteRel a=\"1\"><localita nome=\"X\"/><situazione simbolo=\"105\" flag=\"M\" temperatura=\"12,5°C\"/>"
				+ "<descrizione>Rain &amp; wind</descrizione>"
				+ "<giornaliere><giorno numero=\"1\" simbolo=\"150\" flag=\"T\"/><giorno numero=\"0\" simbolo=\"x\" flag=\"Q\"/></giornaliere>"
				+ "<previsione day=\"1\"><riga simbolo=\"3\" wind=\"20km/h\" flag=\"N\"/><riga simbolo=\"4\" wind=\"n/d\" flag=\"P\"/></previsione>"
				+ "<previsione day=\"2\"><riga simbolo=\"118\" wind=\"5\" flag=\"T\"/></previsione>"
				+ "<testi><simbolo id=\"3\">Sun &amp; clouds</simbolo><flag id=\"N\">Calm</flag></testi></calteRel>";
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		MeteoHandler handler = new MeteoHandler();
		factory.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
		Meteo meteo = handler.getParsedData();
		// Symbol 105 becomes the big drawable id, and "simbolow" becomes the clock drawable id.
		assertEquals(String.valueOf(R.drawable.w105_big), meteo.getSituazione().get("simbolo"));
		assertEquals(String.valueOf(R.drawable.w105_clock), meteo.getSituazione().get("simbolow"));
		// In the current state the flag keeps the name "flagm", while the daily flags below are
		// drawable ids.
		assertEquals("flagm", meteo.getSituazione().get("flag"));
		// A decimal comma becomes a dot.
		assertEquals("12.5°C", meteo.getSituazione().get("temperatura"));
		// The first daily entry, with symbol 150, stores "0"; its flag T becomes the flagt
		// drawable, and the unknown flag Q becomes flag_empty.
		assertEquals("0", meteo.getDaily().get(0).get("simbolo"));
		assertEquals(String.valueOf(R.drawable.flagt), meteo.getDaily().get(0).get("flag"));
		assertEquals(String.valueOf(R.drawable.flag_empty), meteo.getDaily().get(1).get("flag"));
		// Each previsione element is one day, so two elements give two days, and the first day has
		// two rows.
		assertEquals(2, meteo.getForecast().size());
		assertEquals(2, meteo.getForecast().get(0).size());
		// The unit is stripped, so "20km/h" becomes "20".
		assertEquals("20", meteo.getForecast().get(0).get(0).get("wind"));
		// "simboloint" keeps the raw symbol, which DetailActivity matches against the
		// descriptions.
		assertEquals("3", meteo.getForecast().get(0).get(0).get("simboloint"));
		assertEquals(String.valueOf(R.drawable.w3_big), meteo.getForecast().get(0).get(0).get("simbolo"));
		assertEquals(String.valueOf(R.drawable.w118_big), meteo.getForecast().get(1).get(0).get("simbolo"));
		assertEquals("flagp", meteo.getForecast().get(0).get(1).get("flag"));
		// Symbol and flag texts share one list in feed order, so flag N is at index 1, as checked
		// below.
		assertEquals("Sun & clouds", meteo.getDescrizioniSimboli().get(0).getDescrizione());
		assertEquals("Rain & wind", meteo.getDescrizione());
		// The adv attributes of the root element are kept as Integers.
		assertEquals(Integer.valueOf(1), meteo.getAdv().get("a"));
		assertEquals("N", meteo.getDescrizioniSimboli().get(1).getId());
	}

	@Test
	public void conditionsAreCachedPerPlaceTypeAndLanguageForThirtyMinutes() throws Exception {
		// a download cut short is not kept as the cache
		try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			// Reads the request, then sends a chunk that announces 0x400 = 1024 bytes but holds
			// only 10, and closes the connection.
			new Thread(() -> {
				try (Socket connection = cut.accept()) {
					connection.getInputStream().read(new byte[8192]);
					connection.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n<calteRel>".getBytes());
				} catch (IOException e) {
				}
			}).start();
			// The app's HTTP traffic goes through the proxy port, so it reaches this socket.
			System.setProperty("http.proxyPort", String.valueOf(cut.getLocalPort()));
			situation(1001, 1);
			fail("a download cut short fails");
		} catch (IOException cutShort) {
		}
		System.setProperty("http.proxyPort", String.valueOf(phone.server.port()));
		Meteo fetched = situation(1001, 1);
		assertEquals(5, fetched.getForecast().size());
		// The cache name is made from place, type and language: place 1001, type 1, "en".
		File cache = new File(Phone.DATA, "calterel.1001.1.en.cache");
		assertTrue(cache.exists());
		// With the server stopped, only the cache can answer the next call.
		phone.stop();
		assertEquals("Bari", situation(1001, 1).getLocalita().get("nome"));
		// The file is now 31 minutes old, past the 30-minute limit, so a fetch is tried and fails.
		cache.setLastModified(System.currentTimeMillis() - 31 * 60 * 1000);
		try {
			situation(1001, 1);
			fail("a cache older than 30 minutes is refreshed");
		} catch (IOException refreshFailed) {
		}
	}
}
