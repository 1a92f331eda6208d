/*
 * Holds one map entry: a title and a map of attribute names to values, which the parser fills from
 * a mappa element's attributes.
 */
package com.calterel.android.windsea.data;

import java.io.Serializable;
import java.util.Map;

public class Meteomap implements Serializable {
	
	private static final long serialVersionUID = 2L;
	private String titolo;
	private Map<String, String> valori;
	
	public String getTitolo() {
		return titolo;
	}
	
	public Map<String, String> getValori() {
		return valori;
	}
		
	public void setTitolo(String titolo) {
		this.titolo = titolo;
	}
	
	public void setValori(Map<String, String> valori) {
		this.valori = valori;
	}

}
