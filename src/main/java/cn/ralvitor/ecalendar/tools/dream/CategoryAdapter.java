/*
 * Adapts a list of category name strings to rows inflated from dream_category_item. Each row shows
 * its name in one TextView, cut to its first five characters. A ViewHolder kept as the row's tag
 * spares repeated view lookups when rows are recycled.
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

public class CategoryAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<String> items;
	/**
	 * Reassigned on every getView call to the holder of the row being bound, so it carries nothing
	 * from one call to the next.
	 */
	private ViewHolder holder;
	
	public CategoryAdapter(Activity context,ArrayList<String> items) {
		inflater = LayoutInflater.from(context);
		this.items = items;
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
			
			convertView = inflater.inflate(R.layout.dream_category_item, null);
			holder = new ViewHolder();		
			holder.categoryText = (TextView)convertView.findViewById(R.id.tv_category);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// An empty or missing list returns the inflated row without setting its text.
		if(items == null || items.size() == 0)
			return convertView;
		
		String item = items.get(position);
		// Names longer than five characters are cut: a seven-character name shows only its first
		// five, while names of five or fewer show whole.
		if(item.length()>5){
			holder.categoryText.setText(item.substring(0,5));
		}else {
			holder.categoryText.setText(item);
		}
		return convertView;
	}
	
	class ViewHolder{
		TextView categoryText;
	}

}
