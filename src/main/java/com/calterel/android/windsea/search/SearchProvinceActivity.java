/*
 * Lists the provinces of one region, loaded by Utils.getProvince from the "region" and "querytype"
 * extras, each row showing its "type" and "nome" values. Tapping a row in query type 1 opens
 * SearchSeasActivity with nation "IT", the region id and the row's "pid" as the province.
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

import java.util.List;
import java.util.Map;

public class SearchProvinceActivity extends Activity {	
	String rid;
	Intent i;
	private ListView provincelist;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setTitle(getResources().getText(R.string.search_province));		
		setContentView(R.layout.activity_search);

		rid = getIntent().getStringExtra("region");
		// Defaults to 0 when the extra is absent; the switch below creates the target intent only
		// in case 1.
		final int type = getIntent().getIntExtra("querytype",0);

		final List<Map<String, String>> list = Utils.getProvince(this,rid,type);

		String[] from = { "type", "nome" };
		provincelist = (ListView) findViewById(R.id.SearchPage);
		SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), list, R.layout.regions_row, from, new int[] { R.id.Type, R.id.Region});
		provincelist.setAdapter(adapter);

		provincelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				Bundle b = new Bundle();
				switch(type) {
				case 1 :
					i = new Intent(SearchProvinceActivity.this, SearchSeasActivity.class);
					b.putString("nation", "IT");
					b.putString("region", rid);

					break;
				default :
					break;
				}
				// The adapter shows the same list, so the tapped position indexes the right row.
				b.putString("province", list.get(position).get("pid"));
				i.putExtras(b);
				startActivity(i);
			}	
		});	
	}
}
