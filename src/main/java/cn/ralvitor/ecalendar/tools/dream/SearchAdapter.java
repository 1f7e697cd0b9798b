/*
 * Shows a list of strings, one per row inflated from dream_search_item, with a ViewHolder cached
 * in each row's tag for reuse. updateItems swaps in a list and redraws. DreamSecondActivity passes
 * back the same searchResults list after refilling it, so there the call serves to trigger the
 * redraw.
 */
package cn.ralvitor.ecalendar.tools.dream;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.weather.cool.R;

import java.util.ArrayList;

public class SearchAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<String> items;
	private ViewHolder holder;
	
	public SearchAdapter(Activity context,ArrayList<String> items) {
		inflater = LayoutInflater.from(context);
		this.items = items;
	}
	
	/**
	 * Replaces the list reference and asks attached views to rebind; passing null makes getCount
	 * report 0.
	 */
	public void updateItems(ArrayList<String> items){		
		this.items = items;
		notifyDataSetChanged();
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
			
			convertView = inflater.inflate(R.layout.dream_search_item, null);
			holder = new ViewHolder();		
			holder.titleText = (TextView)convertView.findViewById(R.id.tv_category);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// An empty or missing list returns the row without setting its text.
		if(items == null || items.size() == 0)
			return convertView;
		String item = items.get(position);
		holder.titleText.setText(item);
		return convertView;
	}
	
	class ViewHolder{
		TextView titleText;
	}

}
