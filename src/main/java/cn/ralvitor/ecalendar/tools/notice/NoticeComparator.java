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
		
		EcalendarNoticeLightBean notie1 = (EcalendarNoticeLightBean) object1;
		EcalendarNoticeLightBean notie2 = (EcalendarNoticeLightBean) object2;
		
		return compareNotices(notie1, notie2);
		
	}
	
	/**
	 * Order: targetId first, then not-marked-tomorrow before marked, then days >= 0 before
	 * negative days. Equal days sort by nextHour and then nextMinute.
	 */
	public int compareNotices(EcalendarNoticeLightBean notie1, EcalendarNoticeLightBean notie2) {
		if(notie1.id == targetId) {
			return -1;
		} else if(notie2.id == targetId) {
			return 1;
		}
		
		if(notie1.isMark2Tomorrow || notie2.isMark2Tomorrow) {
			if(notie1.isMark2Tomorrow && !notie2.isMark2Tomorrow) {
				return 1;
			} else if(notie2.isMark2Tomorrow && !notie1.isMark2Tomorrow) {
				return -1;
			}
		}
		
		if((notie1.jiangeDays < 0 && notie2.jiangeDays >= 0) || (notie1.jiangeDays >= 0 && notie2.jiangeDays < 0)) {
			if(notie1.jiangeDays < 0) {
				return 1;
			} else {
				return -1;
			}
		}
		
		if (notie1.jiangeDays == notie2.jiangeDays) {
			if (notie1.nextHour > notie2.nextHour) {
				return 1;
			} else if(notie1.nextHour < notie2.nextHour) {
				return -1;
			}
			
			if (notie1.nextMinute > notie2.nextMinute) {
				return 1;
			} else if(notie1.nextMinute < notie2.nextMinute) {
				return -1;
			}
			
			return 0;
		}
		
		// Non-negative days sort ascending, and negative days sort nearest to zero first.
		if(notie1.jiangeDays >= 0 && notie2.jiangeDays >= 0) {
			if(notie1.jiangeDays < notie2.jiangeDays) {
				return -1;
			}
		} else {
			if(notie1.jiangeDays < notie2.jiangeDays) {
				return 1;
			}
			return -1;
		}
		
		return 1;
	}
}
