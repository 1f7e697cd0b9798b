/*
 * Shows the entries of one second-level dream category, with a side drawer listing all sibling
 * categories under the same first-level id. onCreate reads ids and names from the starting intent,
 * loads the siblings into the parallel ids and items lists and fills searchResults for the chosen
 * one; both adapters share these lists. Picking a drawer row retitles the screen, moves the
 * selection, reloads searchResults for that row's id and closes the drawer. The share button takes
 * a screenshot and opens a share dialog with the current name and a URL built from firstId and
 * secondId.
 */
package cn.ralvitor.ecalendar.tools.dream;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.log.Logger;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.ScreenShot;
import cn.ralvitor.ecalendar.manager.AlmanacDatabase;
import cn.ralvitor.ecalendar.manager.ImageDownloader;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.weather.cool.R;

import java.util.ArrayList;

public class DreamSecondActivity extends EFragmentActivity {

	private String firstName="";
	private String secondName="";
	private int firstId=0;
	/**
	 * Database ids of the sibling categories, kept index-aligned with items so that a drawer
	 * position maps to its id.
	 */
	private ArrayList<Integer> ids=new ArrayList<Integer>();
	private ArrayList<DreamItem> items=new ArrayList<DreamItem>();
	private ArrayList<String> searchResults=new ArrayList<String>();
	private FrameLayout contentFrame;
    private ListView drawerList,searchList;
    RelativeLayout rootLayout;
    private RelativeLayout titleBar;
    private TextView titleView;
    private Button backButton, shareButton;
    
    private DrawerLayout drawerLayout;
	SearchAdapter searchAdapter;
	DrawerAdapter drawerAdapter;
	/**
	 * Index of the category chosen on the previous screen; it preselects a drawer row and picks
	 * the first results to load.
	 */
	int secondPosition=0;
	int secondId;
    
	@Override
	public boolean useGestureView() {
		return false;
	}
	
	/**
	 * Rebuilds ids and items from queryStep2Dreams(id), reading the id from column 0 and the name
	 * from column 2. Only the row whose index equals secondPosition is flagged selected, so with
	 * secondPosition 2 the third row starts highlighted. The cursor is closed whether or not it
	 * had rows.
	 */
	public void loadItems(int id){
		ids.clear();
		items.clear();
		AlmanacDatabase db = AlmanacDatabase.getInstance(this);
		Cursor cursor = db.queryStep2Dreams(id);
		if (cursor != null&& cursor.moveToFirst()) {
			int i=0;
			do {
				ids.add(cursor.getInt(0));
				DreamItem item=new DreamItem();
				item.name=cursor.getString(2);
				if(secondPosition==i){
					item.selected=true;
				}else{
					item.selected=false;
				}
				items.add(item);
				i++;
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	
	/**
	 * Fills searchResults from column 2 of queryStep3Dreams(smallId), turning each literal
	 * backslash-n pair into a line break followed by a star. For example, the text a\nb becomes a,
	 * a newline, then ★b. The list is cleared first, so repeated calls replace rather than
	 * accumulate.
	 */
	public void loadSearchResults(int smallId){
		searchResults.clear();
		AlmanacDatabase db = AlmanacDatabase.getInstance(this);
		Cursor cursor = db.queryStep3Dreams(smallId);
		if (cursor != null&& cursor.moveToFirst()) {
			do {
				searchResults.add(cursor.getString(2).replace("\\n", "\n★"));
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
	}
	
	// Opens the drawer when it is closed, closes it when it is open
	public void toggleDrawer() {
        if (drawerLayout.isDrawerOpen(drawerList)) {
            drawerLayout.closeDrawer(drawerList);
        } else {
            drawerLayout.openDrawer(drawerList);
        }
    }
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dream_second);
		firstName=getIntent().getStringExtra("firstName");
		firstId=getIntent().getIntExtra("firstId", 0);
		secondPosition=getIntent().getIntExtra("secondPosition", 0);
		secondId=getIntent().getIntExtra("secondId", 0);	
		secondName=getIntent().getStringExtra("secondName");
		// Loaded before the drawer adapter is built, because that adapter wraps this same items
		// list.
		loadItems(firstId);	
		rootLayout=(RelativeLayout)findViewById(R.id.ll_dreamsecond_root);
		titleBar = (RelativeLayout)findViewById(R.id.rl_dreamsecond_title);
		applyTheme(rootLayout);
		titleBar.setOnClickListener(createClickListener());
		titleView = (TextView)findViewById(R.id.tv_dreamsecond_title);
		titleView.setText(secondName);
		backButton = (Button)findViewById(R.id.btn_dreamsecond_back);
		backButton.setOnClickListener(createClickListener());
		shareButton = (Button)findViewById(R.id.btn_share);
		shareButton.setOnClickListener(createClickListener());
		contentFrame = (FrameLayout)findViewById(R.id.content_frame);
		drawerLayout= (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The name and selection update first, then results are reloaded into the shared
				// list before the search adapter is told to redraw.
				titleView.setText(items.get(position).name);
				secondName=items.get(position).name;
				drawerAdapter.setSelectedPosition(position);
				loadSearchResults(ids.get(position));
				secondId=ids.get(position);
				searchAdapter.updateItems(searchResults);
				// The drawer is toggled 200 ms later; since the click came from the open drawer,
				// this closes it shortly after the lists update.
				new Handler().postDelayed(new Runnable() {
					public void run() {
						toggleDrawer();
					}
				}, 200);
			}
		});
		drawerAdapter=new DrawerAdapter(this, items);
		drawerList.setAdapter(drawerAdapter);
		LinearLayout layout =(LinearLayout)LayoutInflater.from(this).inflate(R.layout.dream_second_drawer, null);
		contentFrame.addView(layout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));		
		searchList=(ListView)layout.findViewById(R.id.lv_dream_search_list);
		// Skipped when the category has no children; otherwise secondPosition must be below
		// ids.size().
		if(ids.size()>0){
			loadSearchResults(ids.get(secondPosition));
		}
		searchAdapter=new SearchAdapter(this, searchResults);
		searchList.setAdapter(searchAdapter);
		// Scrolls the drawer so the preselected row is visible.
		drawerList.setSelection(secondPosition);
		// Without a mounted SD card, the results list is replaced by a single message row shown
		// through a new adapter.
		if(!ImageDownloader.isSdCardMounted()){
        	searchResults.clear();
        	searchResults.add("SD卡错误，请检查您的SD卡!");
        	SearchAdapter adapter = new SearchAdapter(DreamSecondActivity.this, searchResults);
        	searchList.setAdapter(adapter);
        }
	}
	private android.view.View.OnClickListener createClickListener(){
		return new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(v==backButton){
					finish();
				}else if(v==titleBar){
					toggleDrawer();
				}
				else if(v==shareButton){
					// The dialog is created on the first share and reused afterwards.
					if(shareDialog==null)
						shareDialog = new ShareDialog(DreamSecondActivity.this);
					
					//处理截屏
		            handler.postDelayed(new Runnable() {
		                @Override
		                public void run() {
		                    ScreenShot.saveScreenshot(DreamSecondActivity.this);
		                }
		            }, 100);

					// The screenshot is saved 100 ms after the click, so the image at the path
					// passed here is written after show() has been called.
					shareDialog.setShareInfo(
							getString(R.string.mr_zhou_by_zhwnl),
							secondName+getString(R.string.mr_zhou_link),
							AppConstants.tempDir + "shot.jpg",
							getShareUrl());
					shareDialog.show();
				}
					
			}
		};
	}
	ShareDialog shareDialog;
	 Handler handler = new Handler() {
	    };
		 
	/**
	 * Builds the share link from the first-level id and the currently selected second-level id.
	 * With firstId 3 and secondId 12, the query part is id=3&parentId=12. secondId follows drawer
	 * picks, so sharing reflects the category now shown.
	 */
	public String getShareUrl(){
			StringBuilder url = new StringBuilder(
					"http://share.example/jiemeng/index.html?");
			url.append("id=" + firstId);
			url.append("&parentId=" + secondId);
			
			Logger.log("getShareUrl="+url.toString());
			
			return url.toString();
			}
	/**
	 * One drawer row: a category name and whether it is the highlighted choice. DrawerAdapter
	 * reads and changes both fields.
	 */
	public class DreamItem{
		String name;
		boolean selected=false;
	}
}
