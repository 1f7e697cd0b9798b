/*
 * Lets the user pick a note and one of five background colours for a 2x2 note widget. Notes are
 * loaded a page at a time by noteLoader, and its search callback feeds showNotes on the handler's
 * thread. Scrolling to the footer asks for the next page. An ItemData event reloads from page 1
 * and replaces the list. A tapped note, the back button or the back key all go through
 * closeActivity. onBeforeFinish then saves and updates the widget only when a note is chosen and
 * the note or colour differs from what the widget had.
 */
package cn.ralvitor.ecalendar.settings;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.model.ItemData;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingViewBottom;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.notebook.AddRichNoteActivity;
import cn.ralvitor.ecalendar.tools.record.RecordDataLoader;
import cn.ralvitor.ecalendar.tools.record.RecordDataLoader.DataCallback;
import cn.ralvitor.ecalendar.tools.record.RecordListAdapter;
import cn.ralvitor.ecalendar.tools.record.RecordLoader;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.List;

public class ConfigureNote2x2Activity extends EFragmentActivity implements OnClickListener {

    private Context context;
    private Button backButton;
    private ImageView addButton;
    private LinearLayout noDataView;
    /**
     * One button per background colour; button i stands for bgIndex i + 1.
     */
    private ImageButton[] colorButtons = new ImageButton[5];
    private ListView noteList;
    private RecordListAdapter noteAdapter;
    private CalendarPreferences settings;
    private int appWidgetId;
    /**
     * -1 means no note chosen yet; onBeforeFinish then skips saving.
     */
    private int selectedNoteId = -1;
    /**
     * Colour number from 1 to 5, matching colorButtons index plus one.
     */
    private int bgIndex = 1;
    /**
     * First visible row, cached by onScroll so the idle-scroll check can tell the list has moved
     * from the top.
     */
    private int firstVisibleItem = 0;
    /**
     * Note and colour the widget already had, read from the intent when reconfiguring; -1 marks a
     * new widget and makes updateWidget send the dialog broadcast.
     */
    private int originalNoteId = -1;
    private int originalBgIndex = 1;
    private RecordLoader noteManager;
    private boolean hasMore = false;

    private View footerView;
    /**
     * True while a reload from page 1 is pending; showNotes then clears the old items before
     * adding, and onEvent ignores further events.
     */
    private boolean refreshPending = false;
    /**
     * Page last requested from noteLoader; message 1 increments it and onEvent resets it to 1.
     */
    private int pageNumber = 1;
    private RecordDataLoader noteLoader;

    /**
     * Built on the thread that creates the activity, so posted runnables and delayed messages run
     * there along with showNotes.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            case 1:
                // load the next page of notes
                pageNumber++;
                noteLoader.enqueueRefresh(-2,pageNumber);
                break;

            default:
                break;
            }
        }
    };

    /**
     * The first call creates the adapter with the loaded list. Later calls append the page, or
     * replace all items when a reload is pending. A pending reload runs even when the new page is
     * empty, so the list can become empty. A null list leaves the items unchanged. The footer and
     * the no-data view are then updated, and the loading flag is cleared.
     */
    private void showNotes(List<EcalendarTableDataBean> noteData){
    	if(noteAdapter==null){
    	    noteAdapter = new RecordListAdapter(noteList, noteData, this, new RecordListAdapter.ItemListener(){
    		});
    		noteList.setAdapter(noteAdapter);
    	}else{
    		if(noteList.getAdapter()==null){
    			noteList.setAdapter(noteAdapter);
    		}
    		if (noteData != null) {
    		    if (noteData.size() != 0 || refreshPending) {
        			if (refreshPending) {
        				noteAdapter.items.clear();
        			}
        			noteAdapter.items.addAll(noteData);
        			noteAdapter.notifyDataSetChanged();
        			refreshPending = false;
        		}
    		};
    	}

        // The footer is only made invisible, so it keeps its row at the end of the list.
        if (hasMore) {
            footerView.setVisibility(View.VISIBLE);
        } else {
            footerView.setVisibility(View.INVISIBLE);
        }

        if (noteAdapter != null && noteAdapter.items.size() == 0) {
            noDataView.setVisibility(View.VISIBLE);
        } else {
            noDataView.setVisibility(View.GONE);
        }
        noteManager.setLoading(false);
    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.btn_back);
        backButton.setOnClickListener(this);
        addButton = (ImageView) findViewById(R.id.btn_add);
        addButton.setOnClickListener(this);
        colorButtons[0] = (ImageButton) findViewById(R.id.btn_widgetnote2x2_color1);
        colorButtons[1] = (ImageButton) findViewById(R.id.btn_widgetnote2x2_color2);
        colorButtons[2] = (ImageButton) findViewById(R.id.btn_widgetnote2x2_color3);
        colorButtons[3] = (ImageButton) findViewById(R.id.btn_widgetnote2x2_color4);
        colorButtons[4] = (ImageButton) findViewById(R.id.btn_widgetnote2x2_color5);
        for (ImageButton imageButton : colorButtons) {
            imageButton.setOnClickListener(this);
        }
        // Splits the screen width less 60dp among the five colour buttons: a 1080-pixel screen
        // where 60dp comes to 180 pixels gives (1080 - 180) / 5 = 180 pixels each.
        int width = (getResources().getDisplayMetrics().widthPixels - CommonUtils.dipToPx(this, 60)) / 5;
        for (int i = 0; i < 5; i++) {
            LayoutParams layoutParams = (LayoutParams) colorButtons[i].getLayoutParams();
            layoutParams.width = width;
            colorButtons[i].setLayoutParams(layoutParams);

        }
        // Highlights the button for the starting bgIndex; a value outside 1 to 5 leaves every
        // button blank.
        for (int i = 0; i < colorButtons.length; i++) {
            if (i == bgIndex - 1) {
                colorButtons[i].setImageResource(R.drawable.btn_sel);
                bgIndex = i + 1;
            } else {
                colorButtons[i].setImageResource(R.drawable.blank);
            }
        }

        noteList = (ListView) findViewById(R.id.lv_widgetnote2x2_list);
        noteList.setOnScrollListener(new OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                    // Pages only when no load is running, the list has scrolled, the footer shows
                    // more data exists, and the last visible row is the final row, which is the
                    // footer.
                    if (noteManager != null && !noteManager.isLoading() && noteAdapter != null && firstVisibleItem != 0 && footerView.getVisibility() == View.VISIBLE
                            && view.getLastVisiblePosition() == view.getCount() - 1) {

                        if (!noteManager.isLoading())
                            handler.sendEmptyMessageDelayed(1, 100);
                    }
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                ConfigureNote2x2Activity.this.firstVisibleItem = firstVisibleItem;
            }
        });
        noteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past the items are the footer row, which carries no note.
                if (position >= noteAdapter.items.size()) {
                    return;
                }
                EcalendarTableDataBean noteData = (EcalendarTableDataBean) noteAdapter.getItem(position);
                selectedNoteId = noteData.id;
                closeActivity();
            }
        });

        noDataView = (LinearLayout) findViewById(R.id.linearLayou_nodata);
        noDataView.setOnClickListener(this);
        
        // Supplies the hasMore and loading flags; showNotes clears the loading flag after each
        // page is shown.
        noteManager = RecordLoader.getInstance(ApplicationManager.appContext);
        noteLoader=new RecordDataLoader(getApplicationContext(), new DataCallback() {
			
			@Override
			public void onNextMonthLoaded(ArrayList<EcalendarTableDataBean> data) {
			}
			
			@Override
			public void onMonthLoaded(ArrayList<EcalendarTableDataBean> data) {
			}
			
			@Override
			public void onSearchResult(final ArrayList<EcalendarTableDataBean> data) {
				 handler.post(new Runnable() {

	                    @Override
	                    public void run() {
	                        if (noteManager != null) {
	                            hasMore = noteManager.hasMore();
	                        }
	                        // Marks each loaded item as shown in a widget before it reaches the
	                        // adapter.
	                        if (data != null && data.size() > 0) {
	                            for (EcalendarTableDataBean item : data) {
	                                item.isWidget = true;
	                            }
	                        }
	                        showNotes(data);
	                    }
	                });
			}
		});

        footerView = new LoadingViewBottom(this);
        noteList.addFooterView(footerView);
        footerView.setVisibility(View.INVISIBLE);
        // First page request; results come back through onSearchResult.
        noteLoader.enqueueRefresh(-2,pageNumber);
    }

    @Override
    public boolean useGestureView() {
        return false;
    }

    @Override
    public boolean shouldShowLock() {
        return true;
    }

    @Override
    protected void onBeforeFinish() {
        // Saves only when a note is chosen and either the note or the colour changed; reopening
        // and leaving without changes writes nothing.
        if (selectedNoteId == -1 || (selectedNoteId == originalNoteId && bgIndex == originalBgIndex)) {

        } else {
            // Colour and note id are joined as text: colour 3 and note 42 give "342", under "note"
            // plus the widget id.
            settings.setPreferenceString("note" + appWidgetId, "" + bgIndex + selectedNoteId);
            updateWidget();
        }
        super.onBeforeFinish();
    }

    public void updateWidget() {

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        RemoteViews views = new RemoteViews(getApplicationContext()
                .getPackageName(), R.layout.widget_note_2_2);
        appWidgetManager.updateAppWidget(appWidgetId, views);

        Intent resultValue = new Intent();
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The update broadcast carries the widget id so the receiver can tell which widget to
        // redraw.
        Intent updateIntent = new Intent("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WIDGETNOTE2X2.UPDATE");
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        BroadcastUtils.sendBroadcast(this, updateIntent);
        setResult(RESULT_OK, resultValue);

        // Sent only for a newly added widget, since originalNoteId stays -1 unless the intent
        // supplied a note id.
        if (originalNoteId == -1) {
            Intent dialogIntent = new Intent("cn.ralvitor.ecalendar.longshi_ACTION_ETOUCH_WIDGETNOTE2X2_STARTDIALOG");
            dialogIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            BroadcastUtils.sendBroadcast(this, dialogIntent);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            closeActivity();
        } else if (v == addButton || v == noDataView) {
            Intent intent = new Intent(this, AddRichNoteActivity.class);
            intent.putExtra("isWidgetAdd", true);
            // Opens the note editor with isWidgetAdd set; request code 5 identifies this launch.
            startActivityForResult(intent, 5);
        } else {
            // Any other view is treated as a colour button: the tapped one is highlighted and sets
            // bgIndex, and all others are blanked.
            for (int i = 0; i < colorButtons.length; i++) {
                if (v == colorButtons[i]) {
                    colorButtons[i].setImageResource(R.drawable.btn_sel);
                    bgIndex = i + 1;
                } else {
                    colorButtons[i].setImageResource(R.drawable.blank);
                }

            }
        }
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_ID, android.appwidget.AppWidgetManager.INVALID_APPWIDGET_ID);
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            setResult(RESULT_CANCELED, resultValue);
        }
        // appWidgetId stays 0 without extras, the value of INVALID_APPWIDGET_ID, so this branch
        // covers both missing extras and extras without a widget id.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {// no widget id in the extras: take the existing widget's note, id and background from the intent
            // Reconfiguration path: the widget id comes from the widgetID extra instead of the
            // standard widget-id extra, along with the current note and colour.
            originalNoteId = intent.getIntExtra("noteId", -1);
            appWidgetId = intent.getIntExtra("widgetID", -1);
            originalBgIndex = intent.getIntExtra("bg", 1);
            // A bg value of -1 makes closeActivity run during onCreate.
            if (originalBgIndex == -1) {
                closeActivity();
            }
        }
        // Starting from the original choice lets onBeforeFinish detect when nothing changed.
        selectedNoteId = originalNoteId;
        bgIndex = originalBgIndex;
        context = this;
        settings = CalendarPreferences.getInstance(context);
        setContentView(R.layout.configure_note2x2_activity);
        applyTheme((RelativeLayout) findViewById(R.id.rl_note2x2_root));
        initViews();
        // Registers for onEvent; the matching unregister is in onDestroy.
        de.greenrobot.event.EventBus.getDefault().register(this);

    }
    
    @Override
    protected void onDestroy() {
    	 de.greenrobot.event.EventBus.getDefault().unregister(this);
    	super.onDestroy();
    }
    
    public void onEvent(ItemData data) {
        // Further events are ignored until showNotes handles the pending reload and clears the
        // flag.
        if (refreshPending) {
            return;
        }
        refreshPending = true;
        if (noteLoader!= null) {
            // Starts over at page 1; with refreshPending set, showNotes replaces the list instead
            // of appending.
            pageNumber = 1;
            noteLoader.enqueueRefresh(-2,pageNumber);
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key takes the same closeActivity path as the back button.
            closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
    	// Stops the loader while the screen is paused, and onResume starts it again.
    	if(noteLoader!= null){
    		noteLoader.stopLoader();
    	}
        super.onPause();
    }

    @Override
    public void onResume() {
    	if(noteLoader!= null){
    		noteLoader.startLoader();
    	}
        super.onResume();
    }
}
