/*
 * Text field that suggests complete email addresses once the text has at least one character
 * before an '@'. The view is its own TextWatcher: afterTextChanged rebuilds the adapter's list
 * from a fixed set of domain suffixes, refreshes it and opens the dropdown, then forwards the text
 * to an optional TextChangeListener. setupSuggestions must run before any text change, because it
 * creates the adapter. attachTextWatcher must also be called, or afterTextChanged never fires. The
 * adapter's filter returns the prebuilt list as is.
 */
package cn.ralvitor.ecalendar.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * 基本的AutoCompleteTextView
 * 
 * 这里我们要从它扩展，来实现EditView后面自动联想的显示效果， 实现的主要方法就是重写AutoCompleteTextView的Adapter
 */
public class EmailAutoCompleteTextView extends AutoCompleteTextView implements
		TextWatcher {
	/**
	 * Suggestions appear in this order, 13 in all when every suffix matches.
	 */
	private static final String[] emailSuffixes = new String[] { "@qq.com",
			"@163.com", "@126.com", "@gmail.com", "@sina.com",
			"@hotmail.com", "@yahoo.cn", "@sohu.com", "@foxmail.com",
			"@139.com", "@yeah.net", "@vip.qq.com", "@vip.sina.com" };

	private Context context;

	// 重写一个Adapter
	private SuggestionAdapter suggestionAdapter;

	// 由于继承了TextWatcher，所以需要有一个外接的监听器实现该接口
	private TextChangeListener textChangeListener;

	class ViewHolder {
		TextView labelView;
		TextView editView;
	}

	public EmailAutoCompleteTextView(Context context) {
		this(context, null);
	}

	public EmailAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	// 当文字发生改变时，重建联想文字信息。
	private void buildSuggestions(String rawText) {

		if (rawText.length() > 0) {
			for (int i = 0; i < emailSuffixes.length; i++) {
				String email = "";

				// 如果已经有了这个@，就取这个@后面的字符，然后匹配联想信息
				if (rawText.contains("@")) {
					// @后面的字符
					String suffix = rawText.substring(
							rawText.indexOf("@") + 1, rawText.length());
					if (emailSuffixes[i].contains(suffix)) {
						// The local part stops at the first '@', so whatever follows it is
						// replaced by the full suffix.
						email = rawText.substring(0, rawText.indexOf("@"))
								+ emailSuffixes[i];
					} else {
						continue;
					}
				} else {
					// 没有@，则在原先文字尾部直接拼上剩余的邮箱后缀
					email = rawText + emailSuffixes[i];
				}
				// 加到Adapter中来
				suggestionAdapter.suggestions.add(email);
			}
		}
	}

	// 初始化Adapter
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	public void setupSuggestions() {

		// Must run before the watcher sees text, since afterTextChanged uses this adapter's list
		// directly.
		suggestionAdapter = new SuggestionAdapter(context);

		setAdapter(suggestionAdapter);
		// 设置联想信息触发的字符最小长度。
		setThreshold(1);

		Resources resource = getResources();
		Drawable drawable = resource.getDrawable(R.drawable.textbox);
		setDropDownBackgroundDrawable(drawable);
	}

	/**
	 * 实现TextWatcher接口需要的方法，主要重构Adapter的数据。
	 */
	@Override
	public void afterTextChanged(Editable s) {
		String toSearch = s.toString();
		if (!TextUtils.isEmpty(toSearch)) {
			// indexOf > 0 needs at least one character before the first '@', so text without one
			// or starting with '@' closes the dropdown. Empty text neither opens nor closes it but
			// is still passed to the listener.
			int at = toSearch.indexOf("@");
			if (at > 0) {
				CommonUtils.log("字符串里有@。。。。。。");
				// Cleared first because buildSuggestions only appends.
				suggestionAdapter.suggestions.clear();
				buildSuggestions(toSearch);
				suggestionAdapter.notifyDataSetChanged();
				showDropDown();
			} else {
				dismissDropDown();
			}
		}

		if (textChangeListener != null) {
			textChangeListener.onInputChanged(toSearch);
		}
	}

	/**
	 * 添加textchangelistenner
	 */
	public void attachTextWatcher() {
		addTextChangedListener(this);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * 卸载TextWatcher
	 */
	public void detachTextWatcher() {
		removeTextChangedListener(this);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onTextChanged(CharSequence text, int start, int before,
			int count) {
	}

	public void setAutoCompleteAfterTextChange(TextChangeListener l) {
		this.textChangeListener = l;
	}

	/*************************** 重写Adapter *****************************************************************/

	class SuggestionAdapter extends BaseAdapter implements Filterable {

		public List<String> suggestions;

		private Context context;

		private SuggestionFilter suggestionFilter;

		public SuggestionAdapter(Context context) {
			this.context = context;
			suggestions = new ArrayList<String>();
		}

		@Override
		public int getCount() {
			// The list is created in the constructor and again in performFiltering if missing, so
			// the null checks here only guard against outside reassignment of the public field.
			return suggestions == null ? 0 : suggestions.size();
		}

		@Override
		public Filter getFilter() {
			if (suggestionFilter == null) {
				suggestionFilter = new SuggestionFilter();
			}
			return suggestionFilter;
		}

		@Override
		public Object getItem(int position) {
			return suggestions == null ? null : suggestions.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			EmailAutoCompleteTextView.ViewHolder holder;
			// Row views are recycled: a new row is inflated only when no convertView is offered,
			// and the holder tag saves repeated lookups.
			if (convertView == null) {
				holder = new EmailAutoCompleteTextView.ViewHolder();
				convertView = LayoutInflater.from(EmailAutoCompleteTextView.this.context).inflate(
						R.layout.touxiang_listview, null);
				holder.labelView = convertView
						.findViewById(R.id.text_select);
				holder.editView = convertView
						.findViewById(R.id.text_select_edit);
				convertView.setTag(holder);
			} else {
				holder = (EmailAutoCompleteTextView.ViewHolder) convertView
						.getTag();
			}
			// Each row hides the label and shows only the edit text holding the suggestion.
			holder.labelView.setVisibility(View.GONE);
			holder.editView.setVisibility(View.VISIBLE);
			holder.editView.setText(suggestions.get(position));
			return convertView;
		}

		/*************************** 重写的Filter *****************************************************************/

		private class SuggestionFilter extends Filter {

			/**
			 * Does no real filtering. The typed constraint is ignored, and the list already built
			 * in afterTextChanged is returned with its size.
			 */
			@Override
			protected FilterResults performFiltering(CharSequence wordToSearch) {

				FilterResults filterResults = new FilterResults();

				if (suggestions == null) {
					suggestions = new ArrayList<String>();
				}

				filterResults.values = suggestions;
				filterResults.count = suggestions.size();

				return filterResults;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// An empty list invalidates the adapter, so the dropdown shows nothing instead of
				// stale rows.
				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		}
	}

	/**
	 * 外接TextWatcher
	 */
	public interface TextChangeListener {
		/**
		 * Called after every change with the full current text, including empty text.
		 */
		void onInputChanged(String s);
	}
}
