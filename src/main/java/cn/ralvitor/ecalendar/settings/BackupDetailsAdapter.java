/*
 * Binds a list of EcalendarTableDataBean records to rows with a title, an optional content line
 * and a bold time line. getView reuses row views through a holder stored as the view tag. It picks
 * the title and content text by lineType. It formats the time either from the next lunar
 * occurrence, when isNormal is 0, or as a dotted Gregorian date. The list is held by reference, so
 * the adapter shows whatever the caller's list holds when it next binds.
 */
package cn.ralvitor.ecalendar.settings;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.common.EventReminderUtil;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Calendar;

public class BackupDetailsAdapter extends BaseAdapter{
	private Activity activity;
	private ArrayList<EcalendarTableDataBean> data;
	/**holder**/
	class BackupDetailHolder{
		TextView titleView,timeView,contentView;
	}
	/**
	 * Shared across calls and reassigned in every getView, so it points only at the row being
	 * bound during the current call.
	 */
	private BackupDetailHolder holder;
	/**constructor
	 * @param list
	 * @param activity
	 */
	public BackupDetailsAdapter(ArrayList<EcalendarTableDataBean> list, Activity activity) {
		super();
		this.activity = activity;
		this.data = list;
	}
	

	@Override
	public int getCount() {
		// A null list shows as an empty list instead of failing.
		if(data == null)return 0;
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are the positions themselves, so they move when the list order changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View backupView = convertView;
		if(backupView == null){
			holder = new BackupDetailHolder();
			backupView = activity.getLayoutInflater().inflate(R.layout.backupdetails_item, null);
			holder.titleView = (TextView) backupView.findViewById(R.id.tv_title);
			holder.contentView = (TextView) backupView.findViewById(R.id.tv_content);
			holder.timeView = (TextView) backupView.findViewById(R.id.tv_time);
			backupView.setTag(holder);
		} else {
			holder = (BackupDetailHolder) backupView.getTag();
		}
		EcalendarTableDataBean dataBean = (EcalendarTableDataBean)getItem(position);
		// Notes (lineType 1) show note as the title and title as the second line, which stays
		// visible only when both sourceNote and title are non-empty.
		if(dataBean.lineType == 1){//笔记
			if (!TextUtils.isEmpty(dataBean.sourceNote)) {
				holder.contentView.setVisibility(View.VISIBLE);
				if (TextUtils.isEmpty(dataBean.title)) {
					holder.contentView.setVisibility(View.GONE);
				}
			} else {
				holder.contentView.setVisibility(View.GONE);
			}
			holder.contentView.setText(dataBean.title);
			holder.titleView.setText(dataBean.note);
		}else{
			// lineType 8 shows note as its title; every other type shows title, or the category
			// name for sub_catid when title is blank after trimming.
			if (dataBean.lineType == 8){
				holder.titleView.setText(dataBean.note);
			}else {
				if (TextUtils.isEmpty(dataBean.title.trim())) {
					holder.titleView.setText(CommonUtils.getCategoryName(activity,
							dataBean.sub_catid));
				} else {
					holder.titleView.setText(dataBean.title);
				}
			}
			holder.contentView.setVisibility(View.GONE);
		}
		if(dataBean.isNormal == 0){ //农历日历时间处理
			Calendar calendar = Calendar.getInstance();
			CnNongLiManager manager = new CnNongLiManager();
			// Today's Gregorian date, with Calendar's 0-based month raised by 1, is converted, and
			// its first three elements are passed on below as the current lunar year, month and
			// day.
			long[] nongliData = manager.calGongliToNongli(
					calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DAY_OF_MONTH));

			// Next occurrence from today's lunar date. nextOccurrence[2] is the month and nextOccurrence[3] the day,
			// both 1-based, hence the -1 when indexing the name arrays.
			int[] nextOccurrence = EventReminderUtil.calcNextOccurrence(false, (int)nongliData[0],
					(int)nongliData[1], (int)nongliData[2], false, dataBean.syear,
					dataBean.smonth, dataBean.sdate, dataBean.cycle, dataBean.cycleWeek);
			StringBuilder sb = new StringBuilder();
			sb.append(CnNongLiManager.lunarMonth[nextOccurrence[2] - 1]);
			sb.append(CnNongLiManager.lunarDate[nextOccurrence[3] - 1]);
			sb.append(" " + dataBean.getHourAndMinute());
			holder.timeView.setText(sb);
		}else{//公历时间处理
			// Gregorian entries show the dotted date, two spaces, then the hour and minute.
			holder.timeView.setText(formatDate(dataBean)+ "  " + dataBean.getHourAndMinute());
		}
		// Set on every bind, so a recycled row always carries the bold time style.
		holder.timeView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		return backupView;
	}
	/**
	 * @Description:格式化日期
	 * @param dataBean
	 * @return
	 */
	private String formatDate(EcalendarTableDataBean dataBean){
		StringBuilder sb = new StringBuilder();
		// No zero padding is added: month 5 and day 7 end the string as ".5.7".
		sb.append(dataBean.syear).append(".").append(dataBean.smonth).append(".").append(dataBean.sdate);
		return sb.toString();
	}

}
