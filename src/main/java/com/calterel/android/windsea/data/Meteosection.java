/*
 * Holds one section: its title attributes and the map groups inside it. The group list starts
 * empty and addSezioni appends in call order; addTitolo replaces the attributes that getTitolo
 * returns.
 */
package com.calterel.android.windsea.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

public class Meteosection implements Serializable {
	
	private static final long serialVersionUID = 3L;
	private Map<String, String> valori;
	private ArrayList<Meteomaps> sezioni;
	
	public Map<String, String> getTitolo() {
		return valori;
	}
	
	public Meteosection() {
		sezioni = new ArrayList<Meteomaps>();
	}
	
	public ArrayList<Meteomaps> getSezioni() {
		return sezioni;
	}
		
	public void addTitolo(Map<String, String> valori) {
		this.valori = valori;
	}
	
	public void addSezioni(Meteomaps mappe) {
		this.sezioni.add(mappe);
	}

}
