/*
 * Lays out picture paths as a grid of square ImageItemView tiles. setData stores the column count,
 * the paths, a visible limit and whether tiles show a delete control, then layoutItems builds one
 * horizontal row per group of columns paths under this vertical layout. Tiles report through the
 * shared itemListener: a delete is passed to the PicturesLayoutListener and then the tile is
 * removed, with later tiles moved up one row and renumbered; an image tap is passed on directly.
 * The items list holds tiles in index order, so an index reported by a tile points into it.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.app.Activity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;

public class RecordsPicturesLayout extends LinearLayout{
    private Activity activity;
    private LinearLayout[] rows;
    private int columns = 0;
    private int count = 0;
    /**
     * Same order as pictures; the tile at list index i carries index i until a removal shifts it.
     */
    private ArrayList<ImageItemView> items = new ArrayList<ImageItemView>();
    private ArrayList<String> pictures;
    private PicturesLayoutListener listener;
    /**
     * Tiles at or past this index are hidden, but only last-row tiles are checked.
     */
    private int limit = 0;
    private boolean showDelete = false;
    
    public RecordsPicturesLayout(Activity activity) {
        super(activity);
        this.activity = activity;
        setOrientation(LinearLayout.VERTICAL);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        setLayoutParams(params);
    }

    private void layoutItems() {
        // Square tiles share the width left after spacing: with 3 columns, a 720 px screen and
        // 48dp at two pixels per dp, each is (720 - 96) / 3 = 208 px.
        int itemWidth = (AppConstants.screenWidth - CommonUtils.dipToPx(activity, 24 + columns * 8)) / columns;
        LayoutParams params = new LayoutParams(itemWidth, itemWidth);
        params.setMargins(4, 4, 4, 4);
        params.gravity = Gravity.CENTER;

        // Rounds rows up, so 5 paths in 3 columns give 2 rows and an empty list gives none.
        int modColumn = count % columns;
        int rowNum = 0;
        if (modColumn > 0) {
            rowNum = count / columns + 1;
        } else {
            rowNum = count / columns;
        }
        rows = new LinearLayout[rowNum];
        items.clear();
        ImageItemView item;
        for (int i = 0; i < rowNum; i++) {
            rows[i] = new LinearLayout(activity);
            rows[i].setOrientation(LinearLayout.HORIZONTAL);
            if (i == rowNum - 1) {
                for (int j = 0; j < (modColumn > 0 ? modColumn : columns); j++) {
                    item = new ImageItemView(activity, pictures.get(i * columns + j), j + i * columns, itemWidth);
                    item.setLayoutParams(params);
                    // Only the last row checks for an empty path, turning it into an add button;
                    // earlier rows always call setImagePath.
                    if (!TextUtils.isEmpty(pictures.get(i * columns + j))) {
                        item.setImagePath(pictures.get(i * columns + j),showDelete);
                    } else {
                        item.showAddButton();
                    }
                    item.setImageOpeListener(itemListener);
                    if (i * columns + j >= limit) {
                        item.setVisibility(View.GONE);
                    }
                    rows[i].addView(item);
                    items.add(item);
                }
            } else {
                for (int j = 0; j < columns; j++) {
                    // The tile width is passed in as well as set through the layout params.
                    item = new ImageItemView(activity, pictures.get(i * columns + j), j + i * columns, itemWidth);
                    item.setLayoutParams(params);
                    item.setImagePath(pictures.get(i * columns + j),showDelete);
                    item.setImageOpeListener(itemListener);
                    rows[i].addView(item);
                    items.add(item);
                }
            }
            this.addView(rows[i]);
        }
    }
    
    private void removeItem(ImageItemView item,int position){
        for(int i = 0; i < rows.length; i++){
            if(position >= columns * (i + 1) || position < columns * i){
                continue;
            }
            // Row i covers positions columns*i up to columns*(i+1)-1; the loop stops after the row
            // holding the position.
            rows[i].removeView(item);
            // Pull the first child of each following row up one row
            if(i < rows.length - 1){
                // Each later row gives its first child to the row before, so earlier rows stay
                // full; an emptied row is hidden.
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
        
        // The removed tile is decremented along with every later tile before it is taken out of
        // the list.
        for(int i = position;i < items.size();i++){
            ImageItemView temp = items.get(i);
            temp.setIndex(temp.getIndex() - 1);
        }
        items.remove(position);
        // Reaching the limit exposes the tile at limit-1: with limit 9 and 10 tiles, one delete
        // leaves 9 and shows the tile previously hidden at index 9.
        if(items.size() == limit){
            items.get(limit - 1).setVisibility(ImageItemView.VISIBLE);
        }
    }
    
    /**
     * column must be positive; count is read once here, so later edits to mPictures do not change
     * the grid.
     */
    public void setData(int column,ArrayList<String> mPictures,int mLimit,boolean isShowDelete){
        columns = column;
        pictures = mPictures;
        count = pictures.size();
        limit = mLimit;
        showDelete = isShowDelete;
        layoutItems();
    }
    
	public View getRecordsPicturesView() {
		return this;
	}

	/**
	 * Deletes notify the outer listener before the tile is removed and renumbered; image taps are
	 * forwarded as they come.
	 */
	ImageItemView.OnImageOpeListener itemListener = new ImageItemView.OnImageOpeListener() {

		@Override
		public void onDeleteClick(String path, ImageItemView item, int index) {
			if (listener != null) {
				listener.onPictureDelete(path, item, index);
			}
			removeItem(item, index);
		}

		@Override
		public void onImageClick(String path, ImageItemView item) {
			listener.onPictureClick(path, item);
		}
	};
    
    public void setRecordsPicturesListener(PicturesLayoutListener listener){
        this.listener = listener;
    }
    
    public interface PicturesLayoutListener{
        void onPictureDelete(String path,ImageItemView item,int index);
        void onPictureClick(String path,ImageItemView item);
    }

}
