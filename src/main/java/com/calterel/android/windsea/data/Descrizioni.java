/*
 * Serializable pair of a symbol or flag id and its text, carried inside Meteo through intents.
 */
package com.calterel.android.windsea.data;

import java.io.Serializable;

/**
 * Text of one symbol or flag from the feed's testi part, looked up by its id.
 */
public class Descrizioni implements Serializable {

	/**
	 * Fixed, so instances serialized into an intent read back as the same class version.
	 */
	private static final long serialVersionUID = 4L;
	private String id;
	private String descrizione;

	public String getId() {
		return id;
	}

	public String getDescrizione() {
		return descrizione;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setDescrizione(String descrizione) {
		this.descrizione = descrizione;
	}

}
