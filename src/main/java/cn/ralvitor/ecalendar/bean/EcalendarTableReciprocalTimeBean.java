/*
 * Data bean whose no-argument constructor sets lineType to 2.
 */
package cn.ralvitor.ecalendar.bean;

/**
 * 倒计时数据实体类
 * 
 */
public class EcalendarTableReciprocalTimeBean extends EcalendarTableDataBean {

	public EcalendarTableReciprocalTimeBean() {
		this.lineType = 2;
	}

}
