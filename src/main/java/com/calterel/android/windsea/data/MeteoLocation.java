/*
 * Ordered list of place maps, filled by MeteoLocationHandler one place at a time.
 */
package com.calterel.android.windsea.data;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Places near a position, nearest first, each with "id", "type" and "nome".
 */
public class MeteoLocation {

	/**
	 * getLocations hands out this list itself, and entries stay in the order they were added.
	 */
	private List<Map<String, String>> locations = new ArrayList<Map<String, String>>();

	public List<Map<String, String>> getLocations() {
		return locations;
	}

	public void addLocation(Map<String, String> location) {
		this.locations.add(location);
	}

}
