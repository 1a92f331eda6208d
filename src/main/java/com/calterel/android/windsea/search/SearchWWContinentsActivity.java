/*
 * Lists the continents from Utils.getContinents by their "nome" value. A tap opens
 * SearchWWNationsActivity with the row's "nid" as the "continent" extra, and that screen keeps
 * only the nations whose "zid" matches it.
 */
package com.calterel.android.windsea.search;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.actionbarsherlock.app.SherlockActivity;
import com.calterel.android.windsea.R;
import com.calterel.android.windsea.data.Utils;

import java.util.List;
import java.util.Map;

public class SearchWWContinentsActivity extends SherlockActivity {	
    private ListView continentlist;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setTitle(getResources().getText(R.string.search_continents));
		setContentView(R.layout.activity_search);
		// Final so the click listener can map a tapped position back to its row; the adapter shows
		// this same list, so the positions line up.
		final List<Map<String, String>> list = Utils.getContinents(this);
		

        String[] from = { "nome"};
        // Only the name is bound, so the Type view in regions_row keeps whatever the layout
        // defines.
        int[] to = {R.id.Region};
        continentlist = (ListView) findViewById(R.id.SearchPage);
        SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), list, R.layout.regions_row, from, to);
        continentlist.setAdapter(adapter);
     
        continentlist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      	    @Override
      	    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
      	    	Intent i = new Intent(SearchWWContinentsActivity.this, SearchWWNationsActivity.class);
      	    	Bundle b = new Bundle();
				b.putString("continent", list.get(position).get("nid"));
				i.putExtras(b);
      	    	startActivity(i);
      	    	
      	    }	
        });	

	}

}
