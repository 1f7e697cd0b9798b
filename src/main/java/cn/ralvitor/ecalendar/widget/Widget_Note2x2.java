/*
 * Draws a home-screen widget that shows one note. Each widget instance keeps a preference under
 * "note" plus its widget id, holding a background digit and then a note id. updateWidget parses
 * that value, and fillNoteData loads the note row into a NoteData. The result is pushed as
 * RemoteViews, with click intents that open the note or its configuration. onUpdate, the app's
 * change broadcasts and loaded remote thumbnails do not draw directly: each sends the
 * WIDGETNOTE2X2.UPDATE broadcast with a widget id, and onReceive turns that into updateWidget.
 * Deleting a widget removes its preference.
 */
package cn.ralvitor.ecalendar.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.EventLogger;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.manager.ImageCacheHelper;
import cn.ralvitor.ecalendar.provider.WidgetSkinProvider;
import cn.ralvitor.ecalendar.settings.ConfigureNote2x2Activity;
import cn.ralvitor.ecalendar.tools.notebook.RecordsDetialsActivity;
import cn.ralvitor.eloader.image.ETNetImageView;
import cn.weather.cool.R;

import com.umeng.analytics.MobclickAgent;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class Widget_Note2x2 extends AppWidgetProvider {
    /**
     * Rebuilt at the start of every updateWidget call; nothing outside that method reads it.
     */
    private RemoteViews remoteViews = null;
    /**
     * Set lazily by updateWidget or onReceive on first use.
     */
    CalendarPreferences settings;
    
    /**
     * Returns true only when nid is not -1 and the query returns at least one row; only then are
     * data's fields filled. On false, data keeps its defaults.
     */
    private boolean fillNoteData(Context context, int nid, NoteData data) {
        Cursor cursor = null;
        boolean isExist = false;
        String content = "";
        String title = "";
        int cid = 0;
        int record_type = 0;
        String media = "";
        CalendarDbManager mgr = CalendarDbManager.getInstance(context);
        // -1 means updateWidget could not parse an id, so no query runs and the note counts as
        // missing.
        if (nid != -1) {
            cursor = mgr.queryEventByIdNotDeleted(nid);
        }
        if (cursor != null && cursor.getCount() > 0) {
            isExist = true;
            if (cursor.moveToFirst()){
                // Columns are read by position in the query result: 5 type, 28 category id, 6
                // title, 7 content, 25 media JSON.
                record_type  = cursor.getInt(5);
                cid   = cursor.getInt(28);
                title   = cursor.getString(6);
                content  = cursor.getString(7);
                media       = cursor.getString(25);
            }
            // The cursor is closed on both paths, including when it holds no rows.
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (isExist) {                
            // For record_type 1 the columns are swapped. The content column becomes the title, and
            // the title column has tags and newlines removed, &nbsp; turned into a space, and
            // &gt;, &amp; and &lt; dropped. For example, "<p>a&amp;b</p>\n" becomes "ab".
            if(record_type == 1){
                data.title = content;
                data.content = title.replaceAll("(<.*?>)|\n", "").replaceAll("&nbsp;", " ").replaceAll("&gt;", "").replaceAll("&amp;", "").replaceAll("&lt;", "");
            } else {
                data.title = title;
                data.content = content;
            }
            
            // The media value is an object with a "medias" array of {path, type} items. Type 1,
            // which is also the default when type is missing, is an image; type 2 is voice. Items
            // with an empty path are not counted. An exception stops the loop but keeps the counts
            // and paths found before it.
            try {
                if (!TextUtils.isEmpty(media)) {
                    JSONArray mediaArray = new JSONObject(media).optJSONArray("medias");
                    int mediaCount = mediaArray != null ? mediaArray.length() : 0;
                    for (int i = 0; i < mediaCount; ++i){
                        JSONObject mediaJson = mediaArray.getJSONObject(i);
                        String mediaItemPath = mediaJson.optString("path", "");
                        int mediaItemType = mediaJson.optInt("type", 1);
                        if (mediaItemType == 1) {
                            if (!TextUtils.isEmpty(mediaItemPath)) {
                                // imageCount counts every image, but only the first two paths are
                                // kept. Three images give imageCount 3 with firstImagePath and
                                // secondImagePath set.
                                data.imageCount++;
                                if (data.imageCount == 1) {
                                    data.firstImagePath = mediaItemPath;
                                } else if (data.imageCount == 2) {
                                    data.secondImagePath = mediaItemPath;
                                }
                            }                            
                        } else if (mediaItemType == 2) {
                            if (!TextUtils.isEmpty(mediaItemPath)) {
                                data.voiceCount++;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            
            // The fallbacks run in this order: an empty title takes the category name; then an
            // empty content takes the title and clears it; then an empty title is picked from the
            // media counts.
            if (TextUtils.isEmpty(data.title)) {
                data.title = CommonUtils.getCategoryName(context, cid);
            }
            
            if (TextUtils.isEmpty(data.content)) {
                data.content = data.title;
                data.title = "";
            }
            
            if (TextUtils.isEmpty(data.title)) {
                // Voice but no images gives voiceNote, and images only gives picNote. Both voice
                // and images, or neither, give notitleNote.
                if (data.voiceCount > 0 || data.imageCount <= 0) {
                    data.title = (data.voiceCount>0&&data.imageCount<=0) ? context.getString(R.string.voiceNote) : context.getString(R.string.notitleNote);
                } else {
                    data.title = context.getString(R.string.picNote);
                }
            }
        }
        return isExist;
    }
    
    /**
     * Builds and pushes the widget for one id. If no preference is stored it returns before
     * updateAppWidget, so an unconfigured widget keeps what it already shows.
     */
    void updateWidget(Context context, int appWidgetId){
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_note_2_2);
        int noteId = -1;
        int bg = 1;
        if(settings == null){
            settings = CalendarPreferences.getInstance(context);
        }
        // For widget 42 the key is "note42".
        String note = settings.getStringPreference("note" + appWidgetId);
        if(TextUtils.isEmpty(note)){
            return;
        }
        // The stored value is the background digit followed by the note id
        try{
            // "312345" gives bg 3 and noteId 12345. An id of 15 or more characters is not parsed, so
            // noteId stays -1 and the note shows as deleted. The id is parsed before the digit, so an
            // id that does not fit an int also leaves bg at 1.
            String bgDigit = note.substring(0,1);
            String noteIdText = note.substring(1,note.length());
            
            if (noteIdText.length() < 15) { 
                noteId = Integer.valueOf(noteIdText).intValue();
            }
            bg = Integer.valueOf(bgDigit).intValue();
        }catch(Exception e){
            // fall back to the first background
            bg = 1;
        }
        // Only digits 1 to 5 choose a background; any other value leaves the image the layout
        // defines.
        if(bg ==1){
            remoteViews.setImageViewResource(R.id.img_widgetnote2x2_bg, R.drawable.widget_note_bg_1);
        }else if(bg ==2){
            remoteViews.setImageViewResource(R.id.img_widgetnote2x2_bg, R.drawable.widget_note_bg_2);
        }else if(bg ==3){
            remoteViews.setImageViewResource(R.id.img_widgetnote2x2_bg, R.drawable.widget_note_bg_3);
        }else if(bg ==4){
            remoteViews.setImageViewResource(R.id.img_widgetnote2x2_bg, R.drawable.widget_note_bg_4);
        }else if(bg ==5){
            remoteViews.setImageViewResource(R.id.img_widgetnote2x2_bg, R.drawable.widget_note_bg_5);
        }
        NoteData data = new NoteData();
        if (fillNoteData(context, noteId, data)) {
            remoteViews.setTextViewText(R.id.tv_widgetnote2x2_title, data.title);
             // Thumbnails are square with a side of a third of the screen width, so a 1080 px wide
             // screen gives 360 px.
             int screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            // Content made only of whitespace is treated as empty and its view is hidden.
            if (TextUtils.isEmpty(data.content) || TextUtils.isEmpty(data.content.trim())) {
                remoteViews.setViewVisibility(R.id.tv_widgetnote2x2_content, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.tv_widgetnote2x2_content, View.VISIBLE);
                remoteViews.setTextViewText(R.id.tv_widgetnote2x2_content, data.content);
            }
            // The voice view is only shown or hidden; the voice count itself is not displayed.
            if (data.voiceCount <= 0) {
                remoteViews.setViewVisibility(R.id.tv_widgetnote2x2_voice, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.tv_widgetnote2x2_voice, View.VISIBLE);
            }
            if (data.imageCount <= 0) {
                remoteViews.setViewVisibility(R.id.ll_widgetnote2x2_img, View.GONE);
                remoteViews.setViewVisibility(R.id.img_widgetnote2x2_first, View.GONE);
                remoteViews.setViewVisibility(R.id.img_widgetnote2x2_two, View.GONE);
            } else {
                remoteViews.setViewVisibility(R.id.ll_widgetnote2x2_img, View.VISIBLE);
                int width = screenWidth / 3;
                if(!TextUtils.isEmpty(data.firstImagePath)){
                    remoteViews.setViewVisibility(R.id.img_widgetnote2x2_first, View.VISIBLE);
                    String path = ImageCacheHelper.getInstance(context).getThumbPath(data.firstImagePath, width);
                    // getThumbPath's result is treated as remote when it starts with http or ftp,
                    // and as a local file path otherwise. On the remote branch no image is set on
                    // the widget during this pass.
                    if (path.startsWith("http") || path.startsWith("ftp")) {
                        // Load the remote image, then refresh the widget once it is available
                        ETNetworkImageView imageView = new ETNetworkImageView(context);
                        LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(width, width);
                        imageView.setLayoutParams(para);
                        
                        // The image view is never added to any layout; it exists only to run the
                        // load and the completion callback. The callback sends the UPDATE
                        // broadcast for this widget id, which runs updateWidget again.
                        imageView.loadImageWithListener(path, -1, new ETNetImageView.ImageLoadListener() {
                            @Override
                            public void onLoadCompleted(ETNetImageView view) {
                                Intent updateIntent = new Intent("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WIDGETNOTE2X2.UPDATE");
                                updateIntent.putExtra("appWidgetId", appWidgetId);
                                BroadcastUtils.sendBroadcast(context,updateIntent);
                            }
                            @Override
                            public void onLoadFailed(ETNetImageView view, String path) {
                                
                            }
                        });
                    } else {
                        File file = new File(path);
                        Uri imageUri;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            imageUri = Uri.fromFile(file);
                        } else {
                            imageUri = Uri.parse(WidgetSkinProvider.contentUri+path);
                        }
                        remoteViews.setImageViewUri(R.id.img_widgetnote2x2_first, imageUri);
                    }
                } else {
                    remoteViews.setViewVisibility(R.id.img_widgetnote2x2_first, View.GONE);
                }
                if(!TextUtils.isEmpty(data.secondImagePath)){
                    remoteViews.setViewVisibility(R.id.img_widgetnote2x2_two, View.VISIBLE);
                    // The second slot is handled in the same way as the first, with the same
                    // thumbnail width.
                    String path = ImageCacheHelper.getInstance(context).getThumbPath(data.secondImagePath, width);
                    if (path.startsWith("http") || path.startsWith("ftp")) {
                        ETNetworkImageView imageView = new ETNetworkImageView(context);
                        LinearLayout.LayoutParams para = new LinearLayout.LayoutParams(width, width);
                        imageView.setLayoutParams(para);
                        
                        imageView.loadImageWithListener(path, -1, new ETNetImageView.ImageLoadListener() {
                            @Override
                            public void onLoadCompleted(ETNetImageView view) {
                                Intent updateIntent = new Intent("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WIDGETNOTE2X2.UPDATE");
                                updateIntent.putExtra("appWidgetId", appWidgetId);
                                BroadcastUtils.sendBroadcast(context,updateIntent);
                            }
                            @Override
                            public void onLoadFailed(ETNetImageView view, String path) {
                                
                            }
                        });
                    } else {
                        File file = new File(path);
                        Uri imageUri;
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                            imageUri = Uri.fromFile(file);
                        } else {
                            imageUri = Uri.parse(WidgetSkinProvider.contentUri+path);
                        }
                        remoteViews.setImageViewUri(R.id.img_widgetnote2x2_two, imageUri);
                    }
                } else {
                    remoteViews.setViewVisibility(R.id.img_widgetnote2x2_two, View.GONE);
                }
            }
        } else {
            // A missing or deleted note shows the deleted message with both images hidden. The
            // click intents below still carry noteId, which may be -1.
            remoteViews.setTextViewText(R.id.tv_widgetnote2x2_title, context.getString(R.string.haveDel));
            remoteViews.setViewVisibility(R.id.tv_widgetnote2x2_content, View.VISIBLE);
            remoteViews.setTextViewText(R.id.tv_widgetnote2x2_content, context.getString(R.string.widget_note2x2_delete_content));
            
            remoteViews.setViewVisibility(R.id.img_widgetnote2x2_first, View.GONE);
            remoteViews.setViewVisibility(R.id.img_widgetnote2x2_two, View.GONE);
        }
        
        // Tapping the main area opens RecordsDetialsActivity for noteId, including when the note
        // is missing.
        Intent intent = new Intent(context, RecordsDetialsActivity.class);
        intent.putExtra("noteId", noteId);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Each build gets a new action string. PendingIntent.getActivity with request code 0 would
        // otherwise match an earlier intent and hand back its old extras.
        intent.setAction("note2x2" + System.currentTimeMillis());
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        remoteViews.setOnClickPendingIntent(R.id.ll_widgetnote2x2_main, pendingIntent);
        
        // The settings button passes the current note id, widget id and parsed background to
        // ConfigureNote2x2Activity.
        Intent configIntent = new Intent(context, ConfigureNote2x2Activity.class);
        configIntent.putExtra("noteId", noteId);
        configIntent.putExtra("widgetID", appWidgetId);
        configIntent.putExtra("bg", bg);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The action prefix differs from the open intent's, and the time makes it unique per
        // build, so this PendingIntent never matches the other one.
        configIntent.setAction("note2x" + System.currentTimeMillis());
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.bt_widgetnote2x2_set, configPendingIntent);
        
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        widgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // No drawing happens here; each id gets an UPDATE broadcast that onReceive routes to
        // updateWidget.
        for (int appWidgetId : appWidgetIds) {
            Intent updateIntent = new Intent("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WIDGETNOTE2X2.UPDATE");
            updateIntent.putExtra("appWidgetId", appWidgetId);
            BroadcastUtils.sendBroadcast(context,updateIntent);
        }
    }
    
    @Override
    public void onReceive(final Context context, Intent intent) {
        // AppWidgetProvider.onReceive dispatches the standard widget actions, such as update to
        // onUpdate and deleted to onDeleted, before the custom handling below.
        super.onReceive(context, intent);
        String action = intent.getAction();
        if(settings == null){
            settings = CalendarPreferences.getInstance(context);
        }
        // This check is separate from the else-if chain, so an update action is logged and then
        // also compared against the later actions.
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            EventLogger.logError(context, "enable_widget_w10");
        }
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) { // widget deleted
            EventLogger.logError(context, "disable_widget_w10");
            Bundle extras = intent.getExtras();
            // The id is read as a generic extra and parsed from its string form.
            String value = extras.get("appWidgetId").toString();
            int appWidgetId = Integer.valueOf(value);
            // Removing the key means a later UPDATE for this id finds no value and draws nothing.
            settings.removePreference("note" + appWidgetId);
        } else if (action.equals("cn.ralvitor.ecalendar.longshi_ACTION_ETOUCH_WIDGETNOTE2X2_STARTDIALOG")) {
            if (settings.isWidgetDialogShow()){
                Intent dialogIntent = new Intent(context,WidgetDialog.class);
                dialogIntent.setAction("widgetdialog" + System.currentTimeMillis());
                dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(dialogIntent);
            }
            MobclickAgent.onEvent(context, "ss_widget", "note2x2");
        } else if (action.equals("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WIDGETNOTE2X2.UPDATE")) {
            // -11 marks a missing extra, and no widget is updated for it.
            int appWidgetId = intent.getIntExtra("appWidgetId", -11);
            if(appWidgetId == -11){
                return;
            }
            updateWidget(context, appWidgetId);
        } else if (action.equals("cn.ralvitor.ecalendar.longshi_ACTION_ETOUCH_WIDGETNOTE2X2_STARTSEEDETAIL")) {
            int appWidgetId = intent.getIntExtra("appWidgetId", -11);
            // Only widgets with a stored note are redrawn. A missing extra gives the key
            // "note-11", which normally finds nothing.
            String note = settings.getStringPreference("note" + appWidgetId);
            if(!TextUtils.isEmpty(note)){
                updateWidget(context, appWidgetId);
            }
        } else if (action.equals("cn.ralvitor.ecalendar.longshi_CC_ETOUC_CALENDAR_WIDGET_UPDATE")
                ||action.equals("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ALARMWEATHER_SYNSUCCESS_OR_ClEARDATA")
                ||action.equals("cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ACTION_NOTEBOOKWIDGET_DBCHANGED")
                ) {
            AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
            // Collects every placed instance of this provider, so each of them gets its own UPDATE
            // broadcast.
            int[] appWidgetIds = widgetManager.getAppWidgetIds(new ComponentName(context, Widget_Note2x2.class));
            for (int appWidgetId : appWidgetIds) {
                Intent updateIntent = new Intent("cn.ralvitor.ecalendar.longshi_CN.ETOUCH.ECALENDAR.WIDGETNOTE2X2.UPDATE");
                updateIntent.putExtra("appWidgetId", appWidgetId);
                BroadcastUtils.sendBroadcast(context,updateIntent);
            }
        }
    }
    
    /**
     * Values for one render. The defaults are empty strings and zero counts, which updateWidget
     * reads as no text, no images and no voice.
     */
    class NoteData {
        String title = "";
        String content = "";
        String firstImagePath = "";
        String secondImagePath = "";
        int imageCount = 0;
        int voiceCount = 0;
    }
}
