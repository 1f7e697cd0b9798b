/*
 * Sorts EcalendarNoticeLightBean notices for display. The notice whose id equals targetId comes
 * first. Next come notices not marked for tomorrow, then those with non-negative jiangeDays,
 * before negative ones. Equal jiangeDays are ordered by nextHour and then nextMinute. The raw
 * Comparator casts both arguments, so any other type throws ClassCastException.
 */
package cn.ralvitor.ecalendar.tools.notice;

import cn.ralvitor.ecalendar.bean.EcalendarNoticeLightBean;

import java.util.Comparator;

public class NoticeComparator  implements Comparator {
	
	private int targetId = 0;
	
	public NoticeComparator(int targetId) {
		this.targetId = targetId; 
	}

	@Override
	public int compare(Object object1, Object object2) {
		
		EcalendarNoticeLightBean first = (EcalendarNoticeLightBean) object1;
		EcalendarNoticeLightBean second = (EcalendarNoticeLightBean) object2;
		
		return compareNotices(first, second);
		
	}
	
	public int compareNotices(EcalendarNoticeLightBean first, EcalendarNoticeLightBean second) {
		if(first.id == targetId) {
			return -1;
		} else if(second.id == targetId) {
			return 1;
		}
		
		if(first.isMark2Tomorrow || second.isMark2Tomorrow) {
			if(first.isMark2Tomorrow && !second.isMark2Tomorrow) {
				return 1;
			} else if(second.isMark2Tomorrow && !first.isMark2Tomorrow) {
				return -1;
			}
		}
		
		if((first.jiangeDays < 0 && second.jiangeDays >= 0) || (first.jiangeDays >= 0 && second.jiangeDays < 0)) {
			if(first.jiangeDays < 0) {
				return 1;
			} else {
				return -1;
			}
		}
		
		if (first.jiangeDays == second.jiangeDays) {
			if (first.nextHour > second.nextHour) {
				return 1;
			} else if(first.nextHour < second.nextHour) {
				return -1;
			}
			
			if (first.nextMinute > second.nextMinute) {
				return 1;
			} else if(first.nextMinute < second.nextMinute) {
				return -1;
			}
			
			return 0;
		}
		
		// Non-negative values run in ascending order. Negative values run in descending order, so
		// -1 precedes -5.
		if(first.jiangeDays >= 0 && second.jiangeDays >= 0) {
			if(first.jiangeDays < second.jiangeDays) {
				return -1;
			}
		} else {
			if(first.jiangeDays < second.jiangeDays) {
				return 1;
			}
			return -1;
		}
		
		return 1;
	}
}
