/*
 * Robolectric tests of three screens: the image viewer's delete flow, the list of events not yet
 * synced, and the local picture picker. The list tests insert events through the shared
 * CalendarDbManager, then run the main looper in short rounds until the list fills, because the
 * rows arrive after setup returns. The picker test serves its media from OnePictureMedia. That
 * provider's static path must be set before the provider is registered under the "media" authority
 * and queried. Each test reads results from the Robolectric shadow of the activity: the result
 * intent, result code or next started activity.
 */
package cn.ralvitor.ecalendar;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.customviews.imageviewer.ImageViewer;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.tools.ToolsTestSupport;
import cn.ralvitor.ecalendar.tools.life.LifeTestSupport;
import cn.ralvitor.ecalendar.tools.notebook.imagelvjing.SelectLocalPicturesActivity;
import cn.weather.cool.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	@Test
	public void theImageViewerDeletesAPictureAndReportsItsPosition() {
		// Two paths, with position 1 open, so the counter reads "2/2", a 1-based index over the
		// count; after one delete it reads "1/1".
		Intent intent = new Intent().putExtra("pic_paths", new String[]{"/sdcard/a.jpg", "/sdcard/b.jpg"})
				.putExtra("position", 1).putExtra("isAddData", true);
		ImageViewer viewer = Robolectric.buildActivity(ImageViewer.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		assertEquals("2/2", ((TextView) viewer.findViewById(R.id.textView_count)).getText().toString());
		viewer.findViewById(R.id.imageView_delete).performClick();
		// Confirms the delete in the dialog the delete button opened; button1 is the dialog's
		// positive button.
		ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("1/1", ((TextView) viewer.findViewById(R.id.textView_count)).getText().toString());
		// closeActivity sets the result that the shadow reads below: RESULT_OK and the list of
		// deleted positions, here just index 1.
		viewer.closeActivity();
		Intent result = Shadows.shadowOf(viewer).getResultIntent();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(viewer).getResultCode());
		ArrayList<Integer> deleted = result.getIntegerArrayListExtra("DelPositionArray");
		assertEquals(1, deleted.size());
		assertEquals(1, (int) deleted.get(0));
	}

	@Test
	public void theNotSyncedListShowsUnsyncedEventsOfTheType() throws Exception {
		// lineType 3 matches the screen's intent extra, and isSyn 0 marks the event as not synced;
		// the date is today, taken from the default Calendar.
		EcalendarTableDataBean bean = new EcalendarTableDataBean();
		bean.title = "未同步的日程";
		bean.note = "";
		bean.lineType = 3;
		bean.sub_catid = 1000;
		bean.isSyn = 0;
		Calendar c = Calendar.getInstance();
		bean.syear = c.get(Calendar.YEAR);
		bean.smonth = c.get(Calendar.MONTH) + 1;
		bean.sdate = c.get(Calendar.DATE);
		CalendarDbManager.getInstance(RuntimeEnvironment.getApplication()).insertEvent(bean);
		bean.title = ""; // untitled, of group -1: the list shows the group's name, as the group list does
		CalendarDbManager.getInstance(RuntimeEnvironment.getApplication()).insertEvent(bean);

		ShowNotSyncDataActivity act = Robolectric.buildActivity(ShowNotSyncDataActivity.class,
				new Intent().putExtra("lineType", 3)).setup().get();
		ListView list = (ListView) act.findViewById(R.id.lv_searchAllData);
		// Polls at most 50 rounds, each advancing the looper by 100 ms and sleeping 20 ms in real
		// time, and stops as soon as the adapter has rows.
		for (int i = 0; i < 50 && (list.getAdapter() == null || list.getAdapter().getCount() == 0); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		boolean found = false, grouped = false;
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof EcalendarTableDataBean && "未同步的日程".equals(((EcalendarTableDataBean) item).title)) {
				found = true;
			}
			// The untitled second event must appear under the group name "默认分类" rather than an
			// empty title.
			grouped |= item instanceof EcalendarTableDataBean && "默认分类".equals(((EcalendarTableDataBean) item).title);
		}
		assertTrue(found);
		assertTrue(grouped);
	}

	@Test
	public void aTapOnTheNotSyncedListsLoadingRowOpensNothing() throws Exception {
		EcalendarTableDataBean bean = new EcalendarTableDataBean();
		bean.note = "";
		bean.lineType = 3;
		bean.sub_catid = 1000;
		bean.syear = 2026;
		bean.smonth = 1;
		bean.sdate = 1;
		for (int i = 0; i < 20; i++) { // a full page, so the list ends with its loading row
			bean.title = "日程" + i;
			CalendarDbManager.getInstance(RuntimeEnvironment.getApplication()).insertEvent(bean);
		}
		ShowNotSyncDataActivity act = Robolectric.buildActivity(ShowNotSyncDataActivity.class,
				new Intent().putExtra("lineType", 3)).setup().get();
		ListView list = (ListView) act.findViewById(R.id.lv_searchAllData);
		// The footer is added once a full page has loaded, so its presence marks the end of the
		// load.
		for (int i = 0; i < 50 && list.getFooterViewsCount() == 0; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(20);
		}
		// 20 events plus the loading row gives 21 adapter rows.
		assertEquals(21, list.getAdapter().getCount());
		// Position 20 is the loading row; a tap there must start no activity.
		list.performItemClick(null, 20, 0);
		assertEquals(null, Shadows.shadowOf(act).getNextStartedActivity());
	}

	/** The media store of a phone with one picture (id 7, no EXIF rotation) in the folder "Camera". */
	public static class OnePictureMedia extends ContentProvider {
		/**
		 * Static, because Robolectric creates the provider instance itself; the test sets it
		 * before the provider is registered.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Every query returns this same single row, whatever the URI, selection or order.
			MatrixCursor c = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++) {
				String col = projection[i];
				// Each requested column is filled by name: "_data" gives path, "_id" 7, any
				// "COUNT…" column 1, "bucket_display_name" "Camera", "_display_name" "a.jpg", and
				// any other column 0. For example, {"_id", "_data", "orientation"} gives {7, path,
				// 0}.
				row[i] = col.equals("_data") ? path : col.equals("_id") ? 7 : col.startsWith("COUNT") ? 1
						: col.equals("bucket_display_name") ? "Camera" : col.equals("_display_name") ? "a.jpg" : 0;
			}
			c.addRow(row);
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void theGalleryListsEachFolderOnceAndReturnsAPickWithItsRotationInDegrees() throws Exception {
		// The path returned for the generated 48 × 64 blue picture becomes the provider's "_data"
		// value.
		OnePictureMedia.path = LifeTestSupport.picture("upright.jpg", 48, 64, Color.BLUE);
		// Registers the provider under the "media" authority, so the picker's MediaStore queries
		// reach it.
		Robolectric.setupContentProvider(OnePictureMedia.class, "media");
		// The picker reads external storage, so the permission is granted before the activity
		// starts.
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		SelectLocalPicturesActivity picker = Robolectric.buildActivity(SelectLocalPicturesActivity.class,
				new Intent().putExtra("only", true)).setup().get();
		GridView grid = (GridView) picker.findViewById(R.id.gridView1);
		// the camera and paint tiles, then the picture
		ToolsTestSupport.settle(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 3);
		Thread.sleep(500); // time for any second folder load to finish
		ShadowLooper.idleMainLooper();
		// "all pictures" and "Camera", each once
		assertEquals(2, ((ListView) picker.findViewById(R.id.listView1)).getAdapter().getCount());
		// Position 2 is the picture, after the camera and paint tiles.
		grid.performItemClick(null, 2, 2);
		Intent result = Shadows.shadowOf(picker).getResultIntent();
		assertEquals(Arrays.asList(OnePictureMedia.path), result.getStringArrayListExtra("pictures"));
		// Rotation is 0 degrees because the provider answers 0 for any column it does not name,
		// including the orientation column.
		assertEquals(Arrays.asList(0), result.getIntegerArrayListExtra("orientation"));
	}
}
