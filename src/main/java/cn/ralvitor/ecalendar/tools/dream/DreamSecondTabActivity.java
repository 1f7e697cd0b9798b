/*
 * Lists the second-level dream categories under one first-level id in a grid, then hands the
 * chosen one to DreamSecondActivity. loadItems fills the parallel ids and names lists from
 * queryStep2Dreams, and names feeds a CategoryAdapter. A grid tap passes the first-level id and
 * name, plus the chosen name, position and id, as intent extras. It then finishes this screen, so
 * back does not return to it.
 */
package cn.ralvitor.ecalendar.tools.dream;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.manager.AlmanacDatabase;
import cn.weather.cool.R;

import java.util.ArrayList;

public class DreamSecondTabActivity extends EFragmentActivity {

	RelativeLayout rootLayout;
	private String firstName="";
	private int firstId=0;
	private Button backButton;
	private GridView gridView;
	private ArrayList<Integer> ids=new ArrayList<Integer>();
	private ArrayList<String> names=new ArrayList<String>();
	private View.OnClickListener createClickListener() {
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v==backButton){
					finish();
				}
			}
		};
	}
	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent=new Intent(DreamSecondTabActivity.this, DreamSecondActivity.class);
			intent.putExtra("firstId", firstId);
			intent.putExtra("firstName", firstName);
			intent.putExtra("secondName", names.get(position));
			// The position lets DreamSecondActivity preselect a drawer row, because that screen
			// builds its list from queryStep2Dreams for the same firstId.
			intent.putExtra("secondPosition", position);
			intent.putExtra("secondId", ids.get(position));
			startActivity(intent);
			finish();
		}
	};
	/**
	 * Reads the id from column 0 and the name from column 2 of each row, keeping the two lists
	 * index-aligned. Both lists are cleared first, so a repeated call replaces rather than
	 * appends.
	 */
	public void loadItems(int id){
		ids.clear();
		names.clear();
		AlmanacDatabase db = AlmanacDatabase.getInstance(this);
		Cursor cursor = db.queryStep2Dreams(id);
		if (cursor != null&& cursor.moveToFirst()) {
			do {
				ids.add(cursor.getInt(0));
				names.add(cursor.getString(2));
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dream_second_tab);
		firstName=getIntent().getStringExtra("firstName");
		firstId=getIntent().getIntExtra("firstId", 0);
		loadItems(firstId);
		
		rootLayout=(RelativeLayout)findViewById(R.id.LinearLayout01);
		applyTheme(rootLayout);
		backButton=(Button)findViewById(R.id.button1);
		backButton.setOnClickListener(createClickListener());
		gridView=(GridView)findViewById(R.id.gv_dream_second_tab);
		loadItems(firstId);
		gridView.setOnItemClickListener(itemClickListener);
		CategoryAdapter adapter=new CategoryAdapter(DreamSecondTabActivity.this, names);
		gridView.setAdapter(adapter);
	}
}
