/*
 * Thin entry point to the weather data: each method creates a new MeteoDataParse and returns its
 * result for the current situation, the city at a coordinate, a region's webcams, or the wind and
 * sea data. IOExceptions thrown while parsing are passed on to the caller.
 */
package com.calterel.android.windsea.data;

import android.content.Context;

import java.io.IOException;

public class MeteoData {

	public Meteo getSituazione(int id, boolean connect, Context context, int type) throws IOException{
		MeteoDataParse meteoparse = new MeteoDataParse();
		return meteoparse.parseMeteoSituation(id, connect, context, type);
	}
	
	public MeteoLocation getCity(double posLat, double posLon, Context context) throws IOException{
		MeteoDataParse meteoparse = new MeteoDataParse();
		return meteoparse.parseGeoLoc(posLat, posLon, context);
	}

	public Meteo getWebcams(int region, Context context) throws IOException{
		MeteoDataParse meteoparse = new MeteoDataParse();
		return meteoparse.parseMeteoWebcam(region, context);
	}
	
	public Meteo getWindSea(Context context) throws IOException{
		MeteoDataParse meteoparse = new MeteoDataParse();
		return meteoparse.parseWindSea(context);
	}
}
