/*
 * Serializable holder for parsed weather data: location info, wind, sea, water, snow and situation
 * maps, forecasts, symbol descriptions, advertising values, and lists of webcams, daily entries
 * and reports, each set and read through plain accessors. Map sections are handled differently:
 * setMeteomaps appends to an internal list instead of replacing it, and getMeteosection and
 * getMeteoMapUrls search that list by title.
 */
package com.calterel.android.windsea.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Meteo implements Serializable{

	private static final long serialVersionUID = 1L;

	// Localita'
	private HashMap<String,String> localita;

	// Meteo region
	private HashMap<String,String> vento;
	private HashMap<String,String> mare;
	private HashMap<String,String> acqua;
	private HashMap<String,String> neve;
	private HashMap<String,String> situazione;
	private String descrizione;
	private String lastupdate;
	ArrayList<List<Map<String,String>>> previsioni;
	private ArrayList<Descrizioni> descrizioni_simboli;

	// Pubblicita'
	private HashMap<String, Integer> adv;

	ArrayList<List<Map<String,String>>> sezione;
	List<Map<String,String>> mappe;
	// Meteomaps region
	private ArrayList<Meteosection> meteomapssection = new ArrayList<Meteosection>();
	List<Map<String,String>> webcam;
	int image_count;
	List<Map<String,String>> daily;
	int review_count;
	List<Map<String,String>> reports;

	public List<Map<String,String>> getDaily(){
		return daily;
	}

	public ArrayList<List<Map<String,String>>> getForecast(){
		return previsioni;
	}

	public ArrayList<Descrizioni> getDescrizioniSimboli(){
		return descrizioni_simboli;
	}
	
	public String getDescrizione(){
		return descrizione;
	}
	public HashMap<String,Integer> getAdv(){
		return adv;
	}
	public String getLastUpdate(){
		return lastupdate;
	}
	public HashMap<String,String> getLocalita(){
		return localita;
	}
	public HashMap<String,String> getVento(){ 
		return vento; 
	}
	public HashMap<String,String> getMare(){ 
		return mare; 
	}
	public HashMap<String,String> getAcqua(){ 
		return acqua; 
	}
	public HashMap<String,String> getNeve(){ 
		return neve; 
	}
	public ArrayList<List<Map<String,String>>> getSezione(){ 
		return sezione; 
	}
	/**
	 * Collects the title maps of every subsection under each section whose "titolo" equals the
	 * argument. If several sections share that title, their subsections are concatenated, and with
	 * no match the list is empty. Each section title map must contain a "titolo" entry, since its
	 * value is compared with equals.
	 */
	public ArrayList<Map<String,String>> getMeteosection(String sezione){
		ArrayList<Map<String,String>> mappearray = new ArrayList<Map<String, String>>();
		for(int i=0;i<meteomapssection.size();i++){
			if(meteomapssection.get(i).getTitolo().get("titolo").equals(sezione)){
				for(int k=0;k<meteomapssection.get(i).getSezioni().size();k++){
					mappearray.add(meteomapssection.get(i).getSezioni().get(k).getTitolo());
				}
			}
		}
		return mappearray;
	}
	/**
	 * If several subsections match, the last one wins; with no match, a new empty list is
	 * returned.
	 */
	public ArrayList<Meteomap> getMeteoMapUrls(String sezione, String mappe){
		ArrayList<Meteomap> mappearray = new ArrayList<Meteomap>();
		for(int i=0;i<meteomapssection.size();i++){
			if(meteomapssection.get(i).getTitolo().get("titolo").equals(sezione)){
				for(int k=0;k<meteomapssection.get(i).getSezioni().size();k++){
					if(meteomapssection.get(i).getSezioni().get(k).getTitolo().get("titolo").equals(mappe)){
						// The subsection's list from getMappa is assigned directly, not added into
						// a new list.
						mappearray = meteomapssection.get(i).getSezioni().get(k).getMappa();
					}
				}
			}
		}
		return mappearray;
	}
	public HashMap<String,String> getSituazione(){
		return situazione;
	}
	public List<Map<String,String>> getWebcams(){
		return webcam;
	}
	public List<Map<String,String>> getReports(){
		return reports;
	}
	public void setLocalita(HashMap<String,String> localita){
		this.localita = localita;
	}
	public void setVento(HashMap<String,String> vento){
		this.vento = vento;
	}
	public void setMare(HashMap<String,String> mare){
		this.mare = mare;
	}
	public void setAcqua(HashMap<String,String> acqua){
		this.acqua = acqua;
	}
	public void setNeve(HashMap<String,String> neve){
		this.neve = neve;
	}
	public void setSezione(ArrayList<List<Map<String,String>>> sezione){
		this.sezione = sezione;
	}
	public void setMappe(List<Map<String,String>> mappe){
		this.mappe = mappe;
	}
	public void setAdv(HashMap<String,Integer> adv){
		this.adv = adv;
	}
	/**
	 * Named like a setter, but appends the section to meteomapssection.
	 */
	public void setMeteomaps(Meteosection meteomaps){
		meteomapssection.add(meteomaps);
	}
	public void setSituazione(HashMap<String,String> situazione){
		this.situazione = situazione;
	}
	public void setDescrizione(String descrizione){
		this.descrizione = descrizione;
	}
	public void setLastUpdate(String lastupdate){
		this.lastupdate = lastupdate;
	}
	public void setDaily(List<Map<String,String>> giorni){
		this.daily = giorni;
	}
	public void setForecast(ArrayList<List<Map<String,String>>> previsioni){
		this.previsioni = previsioni;
	}
	public void setWebcam(List<Map<String,String>> webcam){
		this.webcam = webcam;
	}
	public void setReports(List<Map<String,String>> reports){
		this.reports = reports;
	}
	public void setDescrizioniSimboli(ArrayList<Descrizioni> descrizioni){
		this.descrizioni_simboli = descrizioni;
	}

}
