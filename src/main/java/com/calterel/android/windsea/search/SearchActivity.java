/*
 * Shows the top search menu as a two-row list and forwards system search queries. When started
 * with ACTION_SEARCH, the typed text goes to SearchSeasActivity under the "city" key and this
 * screen finishes. Otherwise row 0 opens the nation browser in query type 1, and row 1 opens the
 * platform search box, whose query comes back here as a search intent.
 */
package com.calterel.android.windsea.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.calterel.android.windsea.R;

public class SearchActivity extends SherlockActivity {
	/**
	 * Row icons, indexed by list position, so their order must match the searchactivity string
	 * array; a third entry in that array would throw ArrayIndexOutOfBoundsException in getView.
	 */
	int[] type_sect = {R.drawable.mare, R.drawable.lens};
	
	
	String[] sections;
	
	private ListView search;
	
	/**
	 * List positions of the two menu rows, matched by the click switch; any other position does
	 * nothing.
	 */
	private static final int SEAS= 0;
    private static final int SEARCH=1;
    

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_search);
		
		String[] sections = getResources().getStringArray(R.array.searchactivity);
		
		Intent intent = getIntent();
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            String query = intent.getStringExtra(SearchManager.QUERY);
            Intent i = new Intent(this, SearchSeasActivity.class);
            Bundle b = new Bundle();
            b.putString("city", query);
            i.putExtras(b);
            startActivity(i);
            
            finish();
        }
	   
     	search = (ListView) findViewById(R.id.SearchPage);
     	search.setAdapter(new SectionsAdapter(this, R.layout.sections_row, sections));
     	
        search.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	    @Override
        	    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        	    	
        	    	switch (position){
        	    	case SEAS:
        	    		 Intent seas = new Intent(SearchActivity.this, SearchWWNationsActivity.class);
        	    		 Bundle b_seas = new Bundle();
        	    		 // Query type 1 is handed on through the nations, regions and provinces
        	    		 // screens.
        	    		 b_seas.putInt("querytype", 1);
        	    		 seas.putExtras(b_seas);
        	     	     startActivity(seas);
        	    		break;
        	    	case SEARCH:
        	    		SearchActivity.this.onSearchRequested();
        	    		break;
        	    	}
        	  }	
        });	

		
		}

	
	/**
	 * Builds each row from sections_row, taking the label from its own copy of the string array
	 * and the icon from type_sect at the same position.
	 */
	public class SectionsAdapter extends ArrayAdapter<String> {

		String[] sections = getResources().getStringArray(R.array.searchactivity);

		public SectionsAdapter(Context context, int textViewResourceId, String[] objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A new row is inflated on every call and convertView is not reused.
			View row = getLayoutInflater().inflate(R.layout.sections_row, parent, false);
			
			TextView label = (TextView)row.findViewById(R.id.Sections);
			label.setText(sections[position]);

			ImageView icon = (ImageView)row.findViewById(R.id.Type);
			icon.setImageResource(type_sect[position]);

			return row;
		}
	}
}
