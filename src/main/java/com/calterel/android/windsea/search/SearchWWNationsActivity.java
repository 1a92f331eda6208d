/*
 * Lists the nations from Utils.getNations with argument 1, narrowed to one continent when one is
 * given, and shows each row's "resflag" and "nome" values. A tap passes the row's "_id" on as the
 * "nation" extra, and query type 1 is added only on the regions route.
 */
package com.calterel.android.windsea.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.calterel.android.windsea.R;
import com.calterel.android.windsea.data.Utils;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SearchWWNationsActivity extends Activity {	
	/**
	 * Held as a field so the click listener reads the filtered rows that the adapter shows.
	 */
	List<Map<String, String>> list;
	private ListView nationlist;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setTitle(getResources().getText(R.string.search_nations));
		setContentView(R.layout.activity_search);
		
    	list = Utils.getNations(this, 1);
    	// From the continents screen, only the chosen continent's nations are listed.
    	String continent = getIntent().getStringExtra("continent");
    	// Without the extra, as when opened from SearchActivity, every nation stays. Removing
    	// through the iterator avoids ConcurrentModificationException, and a row with no "zid" is
    	// dropped because equals(null) is false.
    	if (continent != null)
    		for (Iterator<Map<String, String>> it = list.iterator(); it.hasNext();)
    			if (!continent.equals(it.next().get("zid"))) it.remove();

        String[] from = { "resflag", "nome"};
        nationlist = (ListView) findViewById(R.id.SearchPage);
        SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), list, R.layout.regions_row, from, new int[] { R.id.Type ,R.id.Region});
        nationlist.setAdapter(adapter);
              
      
        nationlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      	    @Override
      	    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
      	    	Intent i;
      	    	Bundle b = new Bundle();
      	    	// Italy is browsed by region, other nations go straight to the list of seas
      	    	if (list.get(position).get("_id").equals("IT")) {
      	    		i = new Intent(SearchWWNationsActivity.this, SearchRegionsActivity.class);
      	    		b.putInt("querytype", 1);
      	    	} else {
      	    		i = new Intent(SearchWWNationsActivity.this, SearchSeasActivity.class);
      	    	}
      	    	b.putString("nation", list.get(position).get("_id"));
  				i.putExtras(b);
      	    	startActivity(i);
      	    }	
        });	

	}

}
