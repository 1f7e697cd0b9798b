/*
 * Binds drawer rows from a list of DreamSecondActivity.DreamItem, showing each item's name. The
 * row whose selected flag is set gets a highlighted background and a ticked icon. The list is
 * shared with the caller, so flag changes made through setSelectedPosition appear after the
 * notifyDataSetChanged it triggers. selectedPosition tracks which index currently carries the flag
 * so the old one can be cleared.
 */
package cn.ralvitor.ecalendar.tools.dream;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.weather.cool.R;

import java.util.ArrayList;

public class DrawerAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<DreamSecondActivity.DreamItem> items;
	private ViewHolder holder;
	
	public DrawerAdapter(Activity context,ArrayList<DreamSecondActivity.DreamItem> items) {
		inflater = LayoutInflater.from(context);
		this.items = items;
	}
	/**
	 * Index of the selected row. It changes in setSelectedPosition and in getView.
	 */
	int selectedPosition=0;
	/**
	 * Moves the selection flag: it sets the flag on the new index, clears it on the previous one,
	 * then redraws. Both indexes must be valid in items, and choosing the already selected index
	 * does nothing. Example: going from 0 to 3 sets items[3].selected, clears items[0].selected
	 * and stores 3.
	 */
	public void setSelectedPosition(int position){
		if(position!=selectedPosition){
			items.get(position).selected=true;
			items.get(selectedPosition).selected=false;
			selectedPosition=position;
			notifyDataSetChanged();
		}
	}
	@Override
	public int getCount() {
		if(items == null)
			return 0;
		else 
			return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		
		if(convertView == null){	
			
			convertView = inflater.inflate(R.layout.dream_drawer_item, null);
			holder = new ViewHolder();		
			holder.titleText = (TextView)convertView.findViewById(R.id.tv_category);
			holder.checkIcon = (ImageView) convertView.findViewById(R.id.img_dream_ischeck);
			holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.ll_dream_drawer_item);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// An empty or missing list returns the inflated row unbound.
		if(items == null || items.size() == 0)
			return convertView;
		holder.titleText.setText(items.get(position).name);
		if(items.get(position).selected){
			holder.itemLayout.setBackgroundResource(R.drawable.dialog_btn_sel);
			holder.checkIcon.setImageResource(R.drawable.tick_on);
			// Keeps selectedPosition in step with flags set by the caller, so a selection loaded
			// before any setSelectedPosition call is the one cleared later.
			selectedPosition=position;
		}else{
			// White background and unticked icon are set explicitly because a recycled row may
			// still show the selected look.
			holder.itemLayout.setBackgroundColor(0xffffffff);
			holder.checkIcon.setImageResource(R.drawable.tick_off);
		}
		return convertView;
	}
	
	class ViewHolder{
		TextView titleText;
		ImageView checkIcon;
		LinearLayout itemLayout;
	}

}
