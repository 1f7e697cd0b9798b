/*
 * Supplies the rows of the dream category grid. Each row is inflated once, and its name and icon
 * views are cached in a ViewHolder stored as the view's tag. Each position binds one
 * NoticeCategoryBean's icon resource and title.
 */
package cn.ralvitor.ecalendar.tools.dream;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.NoticeCategoryBean;
import cn.weather.cool.R;

import java.util.ArrayList;

/**
 * 列表内容适配器
 */
public class DreamCategoryAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<NoticeCategoryBean> categories;

	/**
	 * The list is held by reference, not copied.
	 */
	public DreamCategoryAdapter(Activity context, ArrayList<NoticeCategoryBean> categories) {
		inflater = LayoutInflater.from(context);
		this.categories = categories;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the grid shows no rows instead of failing.
		if (categories == null) {
			return 0;
		}
		return categories.size();
	}

	@Override
	public Object getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private ViewHolder holder;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// A recycled row already carries its ViewHolder in its tag, so inflation and view
			// lookups happen only for new rows.
			convertView = inflater.inflate(R.layout.dream_category_item2, null);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.tv_category);
			holder.iconView = (ImageView) convertView.findViewById(R.id.img_cat);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (categories != null && categories.size() != 0) {
			// catId carries a drawable resource id, not a database id, because DreamSearchView
			// fills it with R.drawable values.
			holder.iconView.setImageResource(categories.get(position).catId);
			holder.nameView.setText(categories.get(position).title);

		}
		return convertView;
	}

	class ViewHolder {
		TextView nameView;
		ImageView iconView;
	}
}
