/*
 * Reads and writes the app's place catalogue through a shared DataBaseHelper: cities, coastal
 * localities, seas, surf spots, snow sites, regions, provinces, nations, continents, roads and
 * favourites. Every query method follows the same path. It takes the helper from
 * DataBaseHelper.getInstance under the name calterel.jpg and opens a readable database. It runs
 * one SQL query and copies each cursor row into a HashMap of strings, then closes the helper and
 * the cursor. An empty result logs a message and returns an empty list, and an SQLException is
 * rethrown to the caller except in the two id lookups at the end. The "type" column chooses a
 * drawable id from symbolType, which the lists hand on as "restype".
 */
package com.calterel.android.windsea.data;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.widget.Toast;

import com.calterel.android.windsea.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds only static methods. symbolType has nine entries, so every type code these queries
 * produce, 0 through 7, is in range: 0 to 3 give a drawable, while snow (4), roads (5), segments
 * and regions (6) and stops (7) all get 0.
 */
public final class Utils {

	// Indexed by the "type" column; types without an own symbol map to 0
	private static int symbolType[] = {R.drawable.citta,R.drawable.ombrellone,R.drawable.mare,R.drawable.surfer,0,0,0,0,0};
	
	
	/**
	 * Returns the _id of the locality whose nome equals s exactly, or 0 when no row matches. When
	 * several rows share the name, only the first one the cursor returns is used.
	 */
	public static int getLocId(String s, Context ctx) {

		int idlocalita = 0;

		try {
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx,"calterel.jpg");
			
			SQLiteDatabase db = myDbHelper.getReadableDatabase();
	
			// Each single quote in s is doubled so the name stays inside the SQL literal; for
			// example Sant'Agata is sent as 'Sant''Agata'.
			Cursor c = db.rawQuery("SELECT _id FROM localita WHERE nome = '" + s.replaceAll("\\'", "\\'\\'")
					+ "'; ", null);
	
			int Columnid = c.getColumnIndex("_id");
	
			if (c != null) {
				if (c.getCount() > 0) {
					// Only the first matching row is read, so a duplicate name yields one id.
					if (c.moveToFirst())
						idlocalita = c.getInt(Columnid);
				} else
					Log.d("calteRel", (String) ctx.getResources().getText(R.string.location_notfound));
			}
			
			myDbHelper.close();
	
			c.close();
			
		} catch (SQLException sqle) {
			throw sqle;
		}

		return idlocalita;

	}

	/**
	 * Builds the favourites list from preferiti, sorted by name. When def is true, only rows
	 * flagged predefined=1 are returned, which is at most the single default favourite that
	 * putFavourites maintains. Province and nation names come through LEFT JOINs, so a favourite
	 * without a province or nation row is still listed.
	 */
	public static List<Map<String, String>> getFavourites(Context ctx, boolean def) {

		ArrayList<Map<String, String>> favourites = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();

		// initDB runs before the query, so the database is prepared by the helper's getDatabase
		// before the first read.
		Utils.initDB(ctx);

		try {
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx,"calterel.jpg");
			
			SQLiteDatabase db = myDbHelper.getReadableDatabase();
			Cursor c;
			// Both queries alias z.nome as citta and carry the same columns, so the row loop below
			// serves either branch.
			if(def){
			c = db.rawQuery("SELECT z._id _id, z.id id, z.nome citta, z.type type, p.nome provincia, n.nome nazione, z.predefined predefined " +
					"FROM preferiti z LEFT JOIN province p ON z.pid=p.pid LEFT JOIN nazioni n ON n._id=z.nid " +
					"WHERE predefined=1 ORDER by z.nome", null);
			}else{			
			c = db.rawQuery("SELECT z._id _id, z.id id, z.nome citta, z.type type, p.nome provincia, n.nome nazione, z.predefined predefined " +
					"FROM preferiti z LEFT JOIN province p ON z.pid=p.pid LEFT JOIN nazioni n ON n._id=z.nid " +
					"ORDER by z.nome", null);
			}

			int Columnid_zid= c.getColumnIndex("_id");
			int Columnid_id = c.getColumnIndex("id");
			int Columnid_citta = c.getColumnIndex("citta");
			int Columnid_type = c.getColumnIndex("type");
			int Columnid_predefined = c.getColumnIndex("predefined");
			int Columnid_provincia = c.getColumnIndex("provincia");
			int Columnid_nazione = c.getColumnIndex("nazione");
			String ImagePath="";
			String provnaz="";

			if (c != null) {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						do {
							map = new HashMap<String, String>();
							
							// "predefined" in the map holds a drawable resource id as text rather
							// than the 0/1 flag: the favourites mark for the default row and an
							// empty pixel for the rest.
							if(c.getInt(Columnid_predefined)==1){ImagePath = String.valueOf(R.drawable.preferiti);}
							else{ImagePath = String.valueOf(R.drawable.emptypixel);}
							// The type number picks the symbol; for example a stored type 2 puts
							// the id of R.drawable.mare in restype, while type 4 or higher gives
							// "0".
							map.put("restype", String.valueOf(symbolType[c.getInt(Columnid_type)]));
							map.put("type", c.getString(Columnid_type));
							map.put("id", c.getString(Columnid_id));
							// zid carries the preferiti row key; delFavourites deletes by this
							// same _id.
							map.put("zid", c.getString(Columnid_zid));
							map.put("citta", c.getString(Columnid_citta));
							map.put("predefined", ImagePath);
							
					        // The province name is shown when present; a favourite with no
					        // matching province (null from the LEFT JOIN) shows its nation name
					        // instead under the same "provincia" key.
					        if(c.getString(Columnid_provincia)==null) provnaz=c.getString(Columnid_nazione); else provnaz=c.getString(Columnid_provincia); 
					        map.put("provincia", provnaz);
							favourites.add(map);
						} while (c.moveToNext());
					}
					
				} else
					Log.d("calteRel", (String) ctx.getResources().getText(R.string.favourites_notfound));
			}
			myDbHelper.close();

			c.close();
		} catch (SQLException e) {
			throw e;
		}

		return favourites;
	}

	/**
	 * Adds a place to preferiti, or makes it the default when def is true. The name, and for
	 * localities the pid and nid, are copied from the source table chosen by type (0 or 1 for
	 * localita, 2 for mari, 3 for surf_spot). Returns true whenever no SQLException is thrown,
	 * including when the source row was not found and nothing was written.
	 */
	public static boolean putFavourites(int id, Context ctx, boolean def, int type){

		try {
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx,"calterel.jpg");
			
			SQLiteDatabase db = myDbHelper.getReadableDatabase();
	
			Cursor cr = null;
			int Columnid_pid = 0;
			int Columnid_nid = 0;
			int Columnid_nome = 0;
			
			// Types 0 and 1 read the same localita row. Only the localita branch looks up the pid
			// and nid column indexes, so for seas and surf spots those indexes stay 0.
			switch(type){
				case 0:
				case 1:
					cr = db.rawQuery(
					"SELECT * from localita WHERE localita._id=" + id,
							null);
					Columnid_pid = cr.getColumnIndex("pid");
					Columnid_nid = cr.getColumnIndex("nid");
					Columnid_nome = cr.getColumnIndex("nome");
					break;
				case 2:
					cr = db.rawQuery(
					"SELECT * from mari WHERE mari._id=" + id,
							null);
					Columnid_nome = cr.getColumnIndex("nome");
					break;
				case 3:
					cr = db.rawQuery(
					"SELECT * from surf_spot WHERE surf_spot._id=" + id,
							null);
					Columnid_nome = cr.getColumnIndex("nome");
					break;
				default:
					break;
			}
			
			// Nothing is written unless the source row exists; an unknown id leaves preferiti
			// unchanged.
			if (cr.getCount() > 0) {
				if (cr.moveToFirst()){
					String pid = "", nid = "", nome="";
		
					// pid and nid are read only when the pid column index is above 0. For seas and
					// surf spots the index stays 0, so they are stored as empty strings.
					if(Columnid_pid>0){
					pid = cr.getString(Columnid_pid);
					nid = cr.getString(Columnid_nid);
					}
					nome= cr.getString(Columnid_nome);
		
					// Setting a default is two steps: first every row loses the flag, then every
					// preferiti row with this id gets it, so only rows with that id end up
					// flagged.
					if (def) {
						db.execSQL("UPDATE preferiti set predefined=0");
						db.execSQL("UPDATE preferiti set predefined=1 where id = '" + id + "'");
					} else {
						// A favourite counts as a duplicate when both id and type match, so the
						// same numeric id may be stored once per type; a duplicate insert is
						// skipped silently.
						Cursor c = db.rawQuery("SELECT * from preferiti WHERE id=" + id + " and type = "+type, null);
						if (c.getCount() < 1) {
							Cursor ctemp = db.rawQuery("SELECT * from preferiti WHERE predefined=1", null);
							// The new row is flagged predefined=1 only when no row is flagged yet.
							// The first favourite saved therefore becomes the default, and later
							// ones are stored with 0.
							if (ctemp.getCount() > 0)
								db.execSQL("INSERT INTO preferiti (id, pid, nid, nome, type, predefined) VALUES (?, ?, ?, ?, ?, 0)",
										new Object[] { String.valueOf(id), pid, nid, nome, String.valueOf(type) });

							else

								db.execSQL("INSERT INTO preferiti (id, pid, nid, nome, type, predefined) VALUES (?, ?, ?, ?, ?, 1)",
										new Object[] { String.valueOf(id), pid, nid, nome, String.valueOf(type) });
							ctemp.close();
						}
						c.close();
					}
				}
			}
			cr.close();
			myDbHelper.close();
			return true;
		} catch (SQLException sqle) {
			throw sqle;
		}

	}

	/**
	 * Removes one favourite by its preferiti _id, the value getFavourites exposes as "zid", not
	 * the place id. It returns true even when no row matched.
	 */
	public static boolean delFavourites(String id, Context ctx) {

		try {
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx,"calterel.jpg");
			
			SQLiteDatabase db = myDbHelper.getReadableDatabase();

			// The id is bound as a parameter, so quotes in it need no escaping.
			db.execSQL("DELETE FROM preferiti WHERE _id = ?", new Object[] { id });

			Log.d("ilmeteofav", "ID da cancellare: " + id);
			myDbHelper.close();
			return true;
		} catch (SQLException sqle) {
			throw sqle;
		}

	}

	// PRELEVA LA LISTA DELLE CITTA' PER LA PROVINCIA DATA

	public static List<Map<String, String>> getCities(Context ctx, String provincia) {

		ArrayList<Map<String, String>> citta = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();

		try {
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx,"calterel.jpg");
			
			SQLiteDatabase db = myDbHelper.getReadableDatabase();

			// Lists the localities of one province (provincia is a pid), each marked as type "0"
			// with the symbolType[0] drawable, sorted by locality name.
			Cursor c = db
					.rawQuery(
							"SELECT localita._id as id, localita.nome as citta, province.nome as provincia FROM localita, province where localita.pid=province.pid and localita.pid=?"
									+ " ORDER by localita.nome", new String[] { provincia });

			int Columnid_id = c.getColumnIndex("id");
			int Columnid_citta = c.getColumnIndex("citta");
			int Columnid_provincia = c.getColumnIndex("provincia");

			if (c != null) {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						do {
							map = new HashMap<String, String>();
							map.put("id", c.getString(Columnid_id));
							map.put("citta", c.getString(Columnid_citta));
							map.put("provincia", c.getString(Columnid_provincia));
							map.put("restype", String.valueOf(symbolType[0]));
							map.put("type", "0");
							citta.add(map);

						} while (c.moveToNext());
					}
					
				} else
					Log.d("calteRel", (String) ctx.getResources().getText(R.string.location_notfound));
			}
			myDbHelper.close();

			c.close();
		} catch (SQLException e) {
			throw e;
		}

		return citta;
	}

	/**
	 * Searches by name prefix across coastal localities, seas and surf spots, so the result mixes
	 * types 1, 2 and 3. For example, key "Por" matches any of these whose name starts with Por.
	 */
	public static List<Map<String, String>> getAllCities(Context ctx, String key) {

		ArrayList<Map<String, String>> citta = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();

		try {
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx,"calterel.jpg");
			
			SQLiteDatabase db = myDbHelper.getReadableDatabase();

			// Quotes are doubled so the key stays inside the SQL literal: a'b becomes a''b. The
			// trailing % makes each part a prefix match. Rows are coastal localities (type 1),
			// seas (2) and surf spots (3). In a compound SELECT the GROUP BY belongs to the
			// surf_spot part only, which yields one row per surf spot.
			String query = "SELECT l._id as id, l.nome as citta, '1' as type FROM localita as l " +
					"WHERE l.mare = 1 AND citta like '" + key.replaceAll("\\'", "\\'\\'") + "%' " +
					"" +
					"UNION " +
					"" +
					"SELECT m._id as id, m.nome as citta, '2' as type FROM localita as l, mari as m " +
					"WHERE m.lid = l._id AND citta like '" + key.replaceAll("\\'", "\\'\\'") + "%' " +
					"" +
					"UNION " +
					"" +
					"SELECT s._id as id, s.nome as citta, '3' as type FROM localita as l, surf_spot as s " +
					"WHERE l._id = s.lid AND citta like '" + key.replaceAll("\\'", "\\'\\'") + "%' " +
					"GROUP BY s._id " +
					"" +
					"ORDER BY nome ASC";

			Cursor c = db.rawQuery(query, null);

			int Columnid_id = c.getColumnIndex("id");
			int Columnid_citta = c.getColumnIndex("citta");
			int Columnid_type = c.getColumnIndex("type");

			if (c != null) {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						do {
							map = new HashMap<String, String>();
							map.put("id", c.getString(Columnid_id));
							map.put("citta", c.getString(Columnid_citta));
							// The type arrives as the text '1', '2' or '3' from the query; getInt
							// converts it, so "type" holds 1, 2 or 3 and restype the matching
							// drawable id.
							map.put("restype", String.valueOf(symbolType[c.getInt(Columnid_type)]));
							map.put("type", String.valueOf(c.getInt(Columnid_type)));
							citta.add(map);
						} while (c.moveToNext());
					}
				} else
					Log.d("calteRel", (String) ctx.getResources().getText(R.string.location_notfound));
			}
			myDbHelper.close();

			c.close();
		} catch (SQLException e) {
			throw e;
		}

		return citta;
	}

	/**
	 * Returns the region list for a browsing mode. Type 0 gives every region as type 0. Type 1
	 * gives Italian regions that have coastal localities or surf spots, as type 6, plus Italian
	 * seas listed directly as type 2. Any other type leaves the cursor null.
	 */
	public static List<Map<String, String>> getRegions(Context ctx, int type) {

		ArrayList<Map<String, String>> regioni = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		
		String query = "";
		
		try {
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx,"calterel.jpg");
			
			SQLiteDatabase db = myDbHelper.getReadableDatabase();

			Cursor c = null;

			switch (type) {
			case 0:
				// lid is null for every region row; only sea rows in type 1 fill it with a sea id.
				query = "SELECT null as lid, rid, nome, 0 as type FROM regioni ORDER by nome";
				c = db.rawQuery(query, null);
				break;

			case 1:
				// In the sea part, regioni has no join condition, so each sea repeats once per
				// region. UNION then drops the duplicate rows. Sea rows carry the sea id in lid
				// and 'zzz' as rid. GROUP BY names l.rid: both localita and regioni have a rid.
				query =	"SELECT null as lid, l.rid as rid, r.nome as nome, 6 as type " +
						"FROM localita as l, regioni as r WHERE mare = 1 AND l.nid = 'IT' AND l.rid = r.rid " +
						"GROUP BY l.rid" +
						"" +
						" UNION " +
						"" +
						"SELECT m._id as lid, 'zzz' as rid, m.nome as nome, 2 as type " +
						"FROM localita as l, mari as m, regioni as r WHERE m.lid = l._id AND l.nid = 'IT' AND l.rid = 'SEA'" +
						"" +
						" UNION " +
						"" +
						"SELECT null as lid, l.rid as rid, r.nome as nome, 6 as type " +
						"FROM localita as l, surf_spot as s, regioni as r WHERE l._id = s.lid AND l.nid = 'IT' AND r.rid = l.rid " +
						"GROUP BY l.rid " +
						"ORDER BY nome";
				c = db.rawQuery(query, null);
				
				break;
			}
			
			int Columnid_lid = c.getColumnIndex("lid");
			int Columnid_rid = c.getColumnIndex("rid");
			int Columnid_nome = c.getColumnIndex("nome");
			int Columnid_type = c.getColumnIndex("type");

			if (c != null) {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						do {
							map = new HashMap<String, String>();
							map.put("lid", c.getString(Columnid_lid));
							map.put("rid", c.getString(Columnid_rid));
							map.put("nome", c.getString(Columnid_nome));
							map.put("type", c.getString(Columnid_type));
							// Region rows of type 6 get restype "0", while sea rows of type 2 get
							// the sea drawable.
							map.put("restype", String.valueOf(symbolType[c.getInt(Columnid_type)]));
							regioni.add(map);
						} while (c.moveToNext());
					}
				} else
					Log.d("calteRel", (String) ctx.getResources().getText(R.string.region_notfound));
			}
			myDbHelper.close();

			c.close();
		} catch (SQLException e) {
			throw e;
		}

		return regioni;
	}

	/**
	 * Lists provinces of region regione: type 0 gives all of them, type 1 only those holding at
	 * least one coastal locality. Each map carries pid and nome.
	 */
	public static List<Map<String, String>> getProvince(Context ctx, String regione, int type) {

		ArrayList<Map<String, String>> province = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();

		String query = "";

		try {
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx,"calterel.jpg");
			
			SQLiteDatabase db = myDbHelper.getReadableDatabase();

			Cursor c = null;
			
			switch (type) {
				case 0:
					query = "SELECT * FROM province WHERE rid=? ORDER by nome";
					c = db.rawQuery(query, new String[] { regione });
					break;

				case 1:
					// Joining localita repeats a province once per coastal locality; grouping by
					// name returns each province once.
					query = "SELECT p.pid as pid, p.nome as nome from province as p, localita as l " +
							"WHERE l.mare=1 and p.pid=l.pid and p.rid=? " +
							"group by p.nome order by p.nome";
					c = db.rawQuery(query, new String[] { regione });
					
					break;
				
			}

			int Columnid_pid = c.getColumnIndex("pid");
			int Columnid_nome = c.getColumnIndex("nome");

			if (c != null) {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						do {
							map = new HashMap<String, String>();
							map.put("pid", c.getString(Columnid_pid));
							map.put("nome", c.getString(Columnid_nome));
							
							province.add(map);
						} while (c.moveToNext());
					}
				} else
					Log.d("calteRel", (String) ctx.getResources().getText(R.string.province_notfound));
			}
			myDbHelper.close();
			c.close();
		} catch (SQLException e) {
			throw e;
		}

		return province;
	}

	/**
	 * Returns each continent that has at least one coastal locality, reached through localita to
	 * nazioni to continenti.
	 */
	public static List<Map<String, String>> getContinents(Context ctx) {

		ArrayList<Map<String, String>> continenti = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();

		try {
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx,"calterel.jpg");
			
			SQLiteDatabase db = myDbHelper.getReadableDatabase();

			// DISTINCT collapses the one row per matching locality down to one row per continent.
			Cursor c = db
					.rawQuery(
							"SELECT DISTINCT continenti.* FROM localita, nazioni, continenti "
									+ "where localita.mare = 1 and localita.nid=nazioni._id and nazioni.zid=continenti._id",
							null);

			int Columnid_id = c.getColumnIndex("_id");
			int Columnid_nome = c.getColumnIndex("nome");

			if (c != null) {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						do {
							map = new HashMap<String, String>();
							// The continent's _id is stored under the key "nid", which callers
							// must read instead of "_id".
							map.put("nid", c.getString(Columnid_id));
							map.put("nome", c.getString(Columnid_nome));
							continenti.add(map);
						} while (c.moveToNext());
					}
				} else
					Log.d("calteRel", (String) ctx.getResources().getText(R.string.continent_notfound));
			}
			myDbHelper.close();

			c.close();
		} catch (SQLException e) {
			throw e;
		}

		return continenti;
	}

	/**
	 * For type 1, lists nations that have coastal localities, seas or surf spots, each with a flag
	 * drawable id and its continent id in zid. Any other type leaves the cursor null.
	 */
	public static List<Map<String, String>> getNations(Context ctx, int type) {

		ArrayList<Map<String, String>> nazioni = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		int res;
		String query = "";
		
		try {
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx,"calterel.jpg");
			
			SQLiteDatabase db = myDbHelper.getReadableDatabase();

			Cursor c = null;

			switch(type){
				case 1:
					// The column names of a compound SELECT come from its first part, so the
					// nation id is read as _id even though the later parts alias it nid. UNION
					// then merges nations found in more than one part.
					query = "SELECT l.nid as _id, n.nome as nome, n.zid as zid FROM localita as l, nazioni as n WHERE mare = 1 AND n._id = l.nid " +
							"GROUP BY l.nid " +
							"" +
							"UNION " +
							"" +
							"SELECT l.nid as nid, n.nome as nome, n.zid as zid FROM localita as l, mari as m, nazioni as n WHERE m.lid = l._id AND n._id = l.nid " +
							"GROUP BY l.nid " +
							"" +
							"UNION " +
							"" +
							"SELECT l.nid as nid, n.nome as nome, n.zid as zid FROM localita as l, surf_spot as s, nazioni as n WHERE l._id = s.lid AND n._id = l.nid " +
							"order by nome";
					c = db.rawQuery(query, null);
						break;
			}
			
			int Columnid_id = c.getColumnIndex("_id");
			int Columnid_nome = c.getColumnIndex("nome");

			if (c != null) {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						do {
							map = new HashMap<String, String>();
							map.put("_id", c.getString(Columnid_id));
							// The flag drawable is looked up by the lowercased nation id, so "FR"
							// resolves drawable/fr. "do" uses dox and " g" uses gg instead. When
							// no drawable has that name, getIdentifier returns 0 and resflag is
							// "0".
							if(c.getString(Columnid_id).toLowerCase().equals("do")) 
								res = ctx.getResources().getIdentifier("com.calterel.android.windsea:drawable/dox", null, null);
							else if(c.getString(Columnid_id).toLowerCase().equals(" g"))
								res = ctx.getResources().getIdentifier("com.calterel.android.windsea:drawable/gg", null, null);
							else
								res = ctx.getResources().getIdentifier("com.calterel.android.windsea:drawable/" + c.getString(Columnid_id).toLowerCase(), null, null);
							map.put("resflag", String.valueOf(res));
							map.put("nome", c.getString(Columnid_nome));
							// the continent, which the nations screen filters on
							map.put("zid", c.getString(c.getColumnIndex("zid")));
							nazioni.add(map);
						} while (c.moveToNext());
					}
				} else
					Log.d("calteRel", (String) ctx.getResources().getText(R.string.nation_notfound));
			}
			myDbHelper.close();

			c.close();
		} catch (SQLException e) {
			throw e;
		}

		return nazioni;
	}

	/**
	 * Lists the localities of one nation (nazione is a nazioni _id), with the nation name, sorted
	 * by locality name.
	 */
	public static List<Map<String, String>> getWWCity(Context ctx, String nazione) {

		ArrayList<Map<String, String>> citta = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();

		try {
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx,"calterel.jpg");
			
			SQLiteDatabase db = myDbHelper.getReadableDatabase();

			Cursor c = db
					.rawQuery(
							"SELECT localita._id as id, localita.nome as citta, nazioni.nome as nazione FROM localita, nazioni "
									+ "WHERE localita.nid=nazioni._id and localita.nid=?"
									+ " ORDER by localita.nome", new String[] { nazione });

			int Columnid_id = c.getColumnIndex("id");
			int Columnid_citta = c.getColumnIndex("citta");
			int Columnid_nazione = c.getColumnIndex("nazione");

			if (c != null) {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						do {
							map = new HashMap<String, String>();
							map.put("id", c.getString(Columnid_id));
							map.put("citta", c.getString(Columnid_citta));
							map.put("nazione", c.getString(Columnid_nazione));
							citta.add(map);
						} while (c.moveToNext());
					}
				} else
					Log.d("calteRel", (String) ctx.getResources().getText(R.string.foreigncity_notfound));
			}
			myDbHelper.close();
			c.close();
		} catch (SQLException e) {
			throw e;
		}

		return citta;
	}

	/**
	 * Lists the places a user can pick within an area. For Italy (nid "IT"), these are the coastal
	 * localities and surf spots of province pid. Any other nation gets coastal localities, seas
	 * and surf spots of that whole nation. Types are 1, 2 and 3.
	 */
	public static List<Map<String, String>> getSeas(Context ctx, String nid, String rid, String pid) {

		ArrayList<Map<String, String>> mari = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();

		String query = "";
		String[] args;

		try {
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx,"calterel.jpg");
			
			SQLiteDatabase db = myDbHelper.getReadableDatabase();
			
			if(nid.equals("IT")){
				// The Italian branch filters by province, so it needs pid; it returns no seas,
				// only types 1 and 3, sorted by name through the citta alias.
				query = "SELECT l._id as id, l.nome as citta, '1' as type from localita as l, province as p where mare=1 and l.pid=? and l.pid=p.pid " +
					    "UNION " +
					    "SELECT s._id as id, s.nome as citta, '3' as type from localita as l, surf_spot as s where l.pid=? and l._id=s.lid " +
					    "order by citta";
				// One pid per placeholder, in the order the ? marks appear in the two parts.
				args = new String[] { pid, pid };
			}else {
				// As above, this GROUP BY applies only to the surf_spot part, giving one row per
				// surf spot.
				query = "SELECT l._id as id, l.nome as citta, '1' as type FROM localita as l WHERE l.mare = 1 AND l.nid = ? " +
					    "" +
					    "UNION " +
					    "" +
					    "SELECT m._id as id, m.nome as citta, '2' as type FROM localita as l, mari as m WHERE m.lid = l._id AND l.nid = ? " +					    "" +
					    "UNION " +
					    "" +
					    "SELECT s._id as id, s.nome as citta, '3' as type FROM localita as l, surf_spot as s WHERE l._id = s.lid AND l.nid = ? " +
					    "GROUP BY s._id " +
					    "" +
					    "ORDER BY nome ASC";
				// Each of the three parts has its own placeholder, so nid is passed three times.
				args = new String[] { nid, nid, nid };
			}

			Cursor c = db.rawQuery(query, args);
			
			int Columnid_id = c.getColumnIndex("id");
			int Columnid_citta = c.getColumnIndex("citta");
			int Columnid_type = c.getColumnIndex("type");

			if (c != null) {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						do {
							map = new HashMap<String, String>();
							map.put("id", c.getString(Columnid_id));
							map.put("citta", c.getString(Columnid_citta));
							map.put("restype", String.valueOf(symbolType[c.getInt(Columnid_type)]));
							map.put("type", c.getString(Columnid_type));
							mari.add(map);
						} while (c.moveToNext());
					}
				} else
					Log.d("calteRel", (String) ctx.getResources().getText(R.string.foreigncity_notfound));
			}
			myDbHelper.close();
			c.close();
		} catch (SQLException e) {
			throw e;
		}

		return mari;
	}

	/**
	 * Lists snow sites from neve, by province pid for Italy and by nation nid elsewhere, sorted by
	 * name.
	 */
	public static List<Map<String, String>> getSnow(Context ctx, String nid, String rid, String pid) {

		ArrayList<Map<String, String>> neve = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();

		String query = "";
		String[] args;

		try {
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx,"calterel.jpg");
			
			SQLiteDatabase db = myDbHelper.getReadableDatabase();
			
			if(nid.equals("IT")){
				// id is the locality the snow site belongs to (s.lid), not the neve row, so two
				// sites on one locality share an id.
				query = "SELECT s.lid as id, s.nome as citta, 4 as type FROM neve AS s, localita AS l WHERE s.lid = l._id AND l.pid = ? ORDER BY s.nome";
				args = new String[] { pid };
			}else {
				query = "SELECT s.lid as id, s.nome as citta, 4 as type FROM neve AS s, localita AS l WHERE s.lid = l._id AND l.nid = ? ORDER BY s.nome";
				args = new String[] { nid };
			}

			Cursor c = db.rawQuery(query, args);
			
			int Columnid_id = c.getColumnIndex("id");
			int Columnid_citta = c.getColumnIndex("citta");
			int Columnid_type = c.getColumnIndex("type");

			if (c != null) {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						do {
							map = new HashMap<String, String>();
							map.put("id", c.getString(Columnid_id));
							map.put("citta", c.getString(Columnid_citta));
							// Type 4 indexes a 0 entry in symbolType, so restype is always "0" for
							// snow sites.
							map.put("restype", String.valueOf(symbolType[c.getInt(Columnid_type)]));
							map.put("type", c.getString(Columnid_type));
							neve.add(map);
						} while (c.moveToNext());
					}
				} else
					Log.d("calteRel", (String) ctx.getResources().getText(R.string.foreigncity_notfound));
			}
			myDbHelper.close();
			c.close();
		} catch (SQLException e) {
			throw e;
		}

		return neve;
	}

	/**
	 * Lists every road in strade ordered by its sigla code, each tagged type 5. The helper is
	 * fetched outside the try, but the handling is otherwise the same.
	 */
	public static List<Map<String, String>>getHighways(Context ctx){
		
		ArrayList<Map<String, String>> strade = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx,"calterel.jpg");

		try {
			SQLiteDatabase db = myDbHelper.getReadableDatabase();

			Cursor c = db.rawQuery("SELECT s._id as lid, s.sigla as sigla, s.nome as nome, 5 as type FROM strade as s ORDER BY sigla ASC", null);
			
			int Columnid_id = c.getColumnIndex("lid");
			int Columnid_sigla = c.getColumnIndex("sigla");
			int Columnid_nome = c.getColumnIndex("nome");
			int Columnid_type = c.getColumnIndex("type");

			if (c != null) {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						do {
							map = new HashMap<String, String>();
							
							map.put("id", c.getString(Columnid_id));
							map.put("sigla", c.getString(Columnid_sigla));
							map.put("nome", c.getString(Columnid_nome));
							// Type 5 gives restype "0", since symbolType has no drawable for
							// roads.
							map.put("restype", String.valueOf(symbolType[c.getInt(Columnid_type)]));
							map.put("type", c.getString(Columnid_type));
							
							strade.add(map);
							
						} while (c.moveToNext());
					}
				} else
					Log.d("calteRel", (String) ctx.getResources().getText(R.string.foreigncity_notfound));
			}
			myDbHelper.close();
			c.close();
		} catch (SQLException e) {
			throw e;
		}

		return strade;
	}

	/**
	 * Lists every segment in tratti across all roads, with its road id under "idstrada", sorted by
	 * segment name and tagged type 6.
	 */
	public static List<Map<String, String>>getHighwaySegment(Context ctx){
		
		ArrayList<Map<String, String>> strade_tratti = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx,"calterel.jpg");

		try {
			SQLiteDatabase db = myDbHelper.getReadableDatabase();

			Cursor c = db.rawQuery("SELECT t._id as tid, t.idstrada as idstrada, t.nome as nome, 6 as type FROM tratti as t ORDER BY nome ASC", null);
			
			int Columnid_id = c.getColumnIndex("tid");
			int Columnid_idstrada = c.getColumnIndex("idstrada");
			int Columnid_nome = c.getColumnIndex("nome");
			int Columnid_type = c.getColumnIndex("type");

			if (c != null) {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						do {
							map = new HashMap<String, String>();
							
							map.put("id", c.getString(Columnid_id));
							map.put("idstrada", c.getString(Columnid_idstrada));
							map.put("nome", c.getString(Columnid_nome));
							map.put("restype", String.valueOf(symbolType[c.getInt(Columnid_type)]));
							map.put("type", c.getString(Columnid_type));
							
							strade_tratti.add(map);
							
						} while (c.moveToNext());
					}
				} else
					Log.d("calteRel", (String) ctx.getResources().getText(R.string.foreigncity_notfound));
			}
			myDbHelper.close();
			c.close();
		} catch (SQLException e) {
			throw e;
		}

		return strade_tratti;
	}

	/**
	 * Lists only the segments of road idstrada, sorted by name. This overload leaves out the
	 * idstrada key, since every row shares the caller's road.
	 */
	public static List<Map<String, String>>getHighwaySegment(Context ctx, int idstrada){
		
		ArrayList<Map<String, String>> strade_tratti = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx,"calterel.jpg");

		try {
			SQLiteDatabase db = myDbHelper.getReadableDatabase();

			// idstrada is an int, so putting it straight into the SQL text can only add digits and
			// an optional minus sign.
			Cursor c = db.rawQuery("SELECT t._id as tid, t.nome as nome, 6 as type FROM tratti as t WHERE t.idstrada = "+ idstrada +" ORDER BY nome ASC", null);
			
			int Columnid_id = c.getColumnIndex("tid");
			int Columnid_nome = c.getColumnIndex("nome");
			int Columnid_type = c.getColumnIndex("type");

			if (c != null) {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						do {
							map = new HashMap<String, String>();
							
							map.put("id", c.getString(Columnid_id));
							map.put("nome", c.getString(Columnid_nome));
							map.put("restype", String.valueOf(symbolType[c.getInt(Columnid_type)]));
							map.put("type", c.getString(Columnid_type));
							
							strade_tratti.add(map);
							
						} while (c.moveToNext());
					}
				} else
					Log.d("calteRel", (String) ctx.getResources().getText(R.string.foreigncity_notfound));
			}
			myDbHelper.close();
			c.close();
		} catch (SQLException e) {
			throw e;
		}

		return strade_tratti;
	}

	/**
	 * Lists the stops in caselli of segment idtratto, sorted by name and tagged type 7. The id
	 * column is aliased tid here too.
	 */
	public static List<Map<String, String>>getHighwayStop(Context ctx, int idtratto){
		
		ArrayList<Map<String, String>> strade_caselli = new ArrayList<Map<String, String>>();
		Map<String, String> map = new HashMap<String, String>();
		DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx,"calterel.jpg");

		try {
			SQLiteDatabase db = myDbHelper.getReadableDatabase();

			// As with segments, the int idtratto is joined into the SQL text as digits only.
			Cursor c = db.rawQuery("SELECT c._id as tid, c.nome as nome, 7 as type FROM caselli as c WHERE c.idtratto = "+ idtratto +" ORDER BY nome ASC", null);
			
			int Columnid_id = c.getColumnIndex("tid");
			int Columnid_nome = c.getColumnIndex("nome");
			int Columnid_type = c.getColumnIndex("type");

			if (c != null) {
				if (c.getCount() > 0) {
					if (c.moveToFirst()) {
						do {
							map = new HashMap<String, String>();
							
							map.put("id", c.getString(Columnid_id));
							map.put("nome", c.getString(Columnid_nome));
							map.put("restype", String.valueOf(symbolType[c.getInt(Columnid_type)]));
							map.put("type", c.getString(Columnid_type));
							
							strade_caselli.add(map);
							
						} while (c.moveToNext());
					}
				} else
					Log.d("calteRel", (String) ctx.getResources().getText(R.string.foreigncity_notfound));
			}
			myDbHelper.close();
			c.close();
		} catch (SQLException e) {
			throw e;
		}

		return strade_caselli;
	}

	// Utility Methods

	// Rende Upcase la prima lettera

	public static String UpCase(String s) {

		String ustring = "";

		try {
			// Capitalises the first character and lowercases the rest; for example "rOMA" becomes
			// "Roma".
			ustring = new StringBuilder(String.valueOf(s.substring(0, 1).toUpperCase()))
					.append(s.substring(1, s.length()).toLowerCase()).toString();
		} catch (StringIndexOutOfBoundsException e) {
			// An empty s makes substring(0, 1) throw StringIndexOutOfBoundsException, which turns
			// into "". A null s instead throws NullPointerException, which is not caught here.
			ustring = "";
		}

		return ustring;

	}

	// Inizializza il database

	public static void initDB(Context ctx) {
		
		// Calls the shared helper's getDatabase and drops its result, so the database is prepared
		// before later reads; getFavourites calls this first.
		DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx,"calterel.jpg");
		myDbHelper.getDatabase();
	}

	// Recupera la regione della localita

	public static String getRegionId(String s, Context ctx) {

		String region = "";

		try {
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx,"calterel.jpg");
			
			SQLiteDatabase db = myDbHelper.getReadableDatabase();

			// Returns the rid of the locality whose _id is s, or "" when none matches. Unlike the
			// list methods, an SQLException shows a long db_err Toast and returns "" instead of
			// being rethrown.
			Cursor c = db.rawQuery("SELECT rid FROM localita WHERE _id = ?", new String[] { s });

			int Columnid = c.getColumnIndex("rid");

			if (c != null) {
				if (c.getCount() > 0) {
					if (c.moveToFirst())
						region = c.getString(Columnid);
				} else
					Log.d("calteRel", (String) ctx.getResources().getText(R.string.location_notfound) + ": " + s);
			}
			
			db.close();
			c.close();
		} catch (SQLException e) {
			// The Toast needs ctx to be usable for UI; region stays "" on this path.
			Toast toast = Toast.makeText(ctx, ctx.getResources().getText(R.string.db_err), Toast.LENGTH_LONG);
			toast.show();
		}

		return region;
	}

	public static String getProvinceId(String s, Context ctx) {

		String pid = "";

		try {
			DataBaseHelper myDbHelper = DataBaseHelper.getInstance(ctx,"calterel.jpg");
			
			SQLiteDatabase db = myDbHelper.getReadableDatabase();

			// Looks up the province by exact locality name with a bound parameter, so quotes need
			// no doubling. Only the first of several equally named localities counts, and "" comes
			// back when none matches.
			Cursor c = db.rawQuery("SELECT pid FROM localita WHERE nome = ?; ", new String[] { String.valueOf(s) });

			int Columnid = c.getColumnIndex("pid");

			if (c != null) {
				if (c.getCount() > 0) {
					if (c.moveToFirst())
						pid = c.getString(Columnid);
				} else
					Log.d("calteRel", (String) ctx.getResources().getText(R.string.location_notfound) + ": " + pid);
			}
			db.close();
			c.close();
		} catch (SQLException e) {
			// A failed query is only logged, and the caller gets "" just as for an unknown name.
			Log.d("CalteRelUtils", "Non posso recuperare ID della provincia");
		}

		return pid;
	}
}
