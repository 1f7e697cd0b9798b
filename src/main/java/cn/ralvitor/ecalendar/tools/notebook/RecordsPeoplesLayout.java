/*
 * Arranges a list of Peoples entries as a grid of RecordsPeopleItem tiles. setData stores the
 * column count, the data and a visible limit, then layoutItems builds one horizontal row per group
 * of columns entries and adds each row under this vertical layout. Every tile reports to the
 * shared itemListener, which passes deletes and add taps on to a PeoplesLayoutListener; for a
 * delete it then removes the tile and closes the gap by pulling tiles up from later rows. The
 * items list holds tiles in index order, so a position reported by a tile indexes it directly.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.refactoring.bean.data.Peoples;

import java.util.ArrayList;

public class RecordsPeoplesLayout extends LinearLayout {
    private Activity activity;
    /**
     * One entry per row, sized from count when the grid is built.
     */
    private LinearLayout[] rows;
    private int columns = 0;
    private int count = 0;
    private ArrayList<RecordsPeopleItem> items = new ArrayList<RecordsPeopleItem>();
    private ArrayList<Peoples> peoples;
    private PeoplesLayoutListener listener;
    /**
     * Tiles at or past this index are hidden, but only tiles of the last row are checked against
     * it.
     */
    private int limit = 0;

    public RecordsPeoplesLayout(Activity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(LinearLayout.VERTICAL);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_VERTICAL;
        setLayoutParams(params);
    }

    private void layoutItems() {
        // `columns` must be positive, or this divides by zero. Width is the available span minus
        // 24dp plus 8dp per column, shared evenly. For example, with 4 columns, screenWidth 1080 and
        // 168 px of spacing, each tile is (1080 - 168) / 4 = 228 px.
        int itemWidth = (AppConstants.screenWidth - CommonUtils.dipToPx(activity, 24 + columns * 8)) / columns;
        // Tiles are 20dp taller than they are wide; margins below are raw pixels, not dp.
        int itemHeight = itemWidth + CommonUtils.dipToPx(this.activity, 20.0f);
        LayoutParams params = new LayoutParams(itemWidth, itemHeight);
        params.setMargins(4, 4, 4, 4);
        params.gravity = Gravity.CENTER;

        // Rounds the row count up: 7 entries in 3 columns give remainder 1 and 3 rows, 6 entries
        // give 2 rows, and 0 entries give no rows.
        int modColumn = count % columns;
        int rowNum = 0;
        if (modColumn > 0) {
            rowNum = count / columns + 1;
        } else {
            rowNum = count / columns;
        }
        rows = new LinearLayout[rowNum];
        items.clear();
        RecordsPeopleItem item;
        for (int i = 0; i < rowNum; i++) {
            rows[i] = new LinearLayout(activity);
            rows[i].setOrientation(LinearLayout.HORIZONTAL);
            LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            rows[i].setLayoutParams(rowParams);
            if (i == rowNum - 1) {
                // The last row holds only the remainder, or a full row when count divides evenly.
                for (int j = 0; j < (modColumn > 0 ? modColumn : columns); j++) {
                    item = new RecordsPeopleItem(activity, peoples.get(i * columns + j).bitmap,
                            peoples.get(i * columns + j).name, peoples.get(i * columns + j).phone,
                            peoples.get(i * columns + j).type, j + i * columns);
                    item.setLayoutParams(params);
                    item.setPeopleListener(itemListener);
                    // For example, with limit 5, 3 columns and 6 entries, the last row holds
                    // indices 3, 4 and 5, and index 5 is hidden.
                    if (i * columns + j >= limit) {
                        item.setVisibility(View.GONE);
                    }
                    rows[i].addView(item);
                    items.add(item);
                }
            } else {
                for (int j = 0; j < columns; j++) {
                    item = new RecordsPeopleItem(activity, peoples.get(i * columns + j).bitmap,
                            peoples.get(i * columns + j).name, peoples.get(i * columns + j).phone,
                            peoples.get(i * columns + j).type, j + i * columns);
                    item.setPeopleListener(itemListener);
                    item.setLayoutParams(params);
                    rows[i].addView(item);
                    items.add(item);
                }
            }
            this.addView(rows[i]);
        }
    }
    
    private void removeItem(RecordsPeopleItem item,int position){
        for(int i = 0; i < rows.length; i++){
            // Row i holds positions columns*i up to columns*(i+1)-1; with 3 columns, position 4
            // falls in row 1.
            if(position >= columns * (i + 1) || position < columns * i){
                continue;
            }
            rows[i].removeView(item);
            // Pull the first child of each following row up one row
            if(i < rows.length - 1){
                // Each later row hands its first child to the row before it, keeping earlier rows
                // full; a row emptied this way is hidden rather than removed.
                for(int j = i; j < rows.length -1;j++){
                    if(rows[j + 1].getChildCount() > 0){
                        View view = rows[j + 1].getChildAt(0);
                        rows[j + 1].removeView(view);
                        rows[j].addView(view);
                        if(rows[j + 1].getChildCount() <= 0){
                            rows[j + 1].setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
        }
        
        // Starts at the removed tile itself, so it and every later tile drop one index before the
        // removed entry leaves the list.
        for(int i = position;i < items.size();i++){
            RecordsPeopleItem tile = items.get(i);
            tile.setIndex(tile.getIndex() - 1);
        }
        items.remove(position);
        // When the remaining count reaches the limit, the tile at limit-1 is shown: with limit 5
        // and 6 tiles, one delete leaves 5 and reveals the tile that was hidden at index 5, now 4.
        if(items.size() == limit){
            items.get(limit - 1).setVisibility(RecordsPeopleItem.VISIBLE);
        }
    }
    
    /**
     * column must be positive; count is taken from the list at this call, so later changes to
     * mPeoples do not resize the grid.
     */
    public void setData(int column,ArrayList<Peoples> mPeoples,int mLimit){
        columns = column;
        peoples = mPeoples;
        count = peoples.size();
        limit = mLimit;
        layoutItems();
    }
    
    public View getRecordsPeoplesView(){
        return this;
    }
    
    /**
     * The outer listener is told first, so it sees the position before tiles are renumbered.
     */
    RecordsPeopleItem.PeopleItemListener itemListener = new RecordsPeopleItem.PeopleItemListener() {
		
		@Override
		public void onDeleteClick(RecordsPeopleItem item, int position) {
			if(listener != null){
				listener.onDeleteClick(position);
			}
			removeItem(item, position);
		}
		
		@Override
		public void onAddClick() {
			if(listener != null){
				listener.onAddClick();
			}
		}
	};
    
    public void setRecordsPeoplesListener(PeoplesLayoutListener listener){
        this.listener = listener;
    }
    
    public interface PeoplesLayoutListener{
        void onDeleteClick(int position);

		void onAddClick();
    }

}
