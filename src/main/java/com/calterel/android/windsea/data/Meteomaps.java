/*
 * Groups maps under one set of title attributes. The map list starts empty in the constructor and
 * addMappa appends in call order; addTitoloMappe replaces the attributes that getTitolo returns.
 */
package com.calterel.android.windsea.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class Meteomaps implements Serializable {
	
	private static final long serialVersionUID = 5L;
	private Map<String, String> attributi;
	private ArrayList<Meteomap> mappa;
	
	public Map<String, String> getTitolo() {
		return attributi;
	}
	
	public Meteomaps() {
		mappa = new ArrayList<Meteomap>();
	}
	
	public ArrayList<Meteomap> getMappa() {
		return mappa;
	}
		
	public void addTitoloMappe(Map<String, String> attributi) {
		this.attributi = attributi;
	}
	
	public void addMappa(Meteomap mappa) {
		this.mappa.add(mappa);
	}

}
