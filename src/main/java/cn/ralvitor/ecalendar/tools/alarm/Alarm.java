/*
 * Holds one alarm's settings as public fields and lets Android pass it between components through
 * a Parcel. The no-argument constructor fills in defaults from the current clock. The Parcel
 * constructor and writeToParcel must read and write the same twelve values in the same order, with
 * booleans carried as 1 or 0 ints and the repeat setting carried as its raw int. CREATOR is what
 * the platform calls to rebuild an instance.
 */
package cn.ralvitor.ecalendar.tools.alarm;

import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;

public final class Alarm implements Parcelable {
	
	/**
	 * Starts from the current hour and minute. vibrate, snoozed, label and timeInMillis are not
	 * set here and keep the Java defaults false, false, null and 0.
	 */
	public Alarm() {
		this.alarmId = -1;
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		this.hour = cal.get(Calendar.HOUR_OF_DAY);
		this.minute = cal.get(Calendar.MINUTE);
		this.enabled = true;
		this.repeat = new Repeat(0);	//新建闹钟默认是不重复的
		this.ringtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);	//Alarm默认的铃声Uri
		this.snoozeMinutes = 10;	//暂停分钟数，默认10分钟
		this.snoozeCount = 0;
		
	}
	
	/**
	 * A field added to the class must go in at the same position here and in writeToParcel, or
	 * every later value is read from the wrong slot.
	 */
	public Alarm(Parcel in) {	//从序列化数据中按写入顺序读取
        alarmId = in.readInt();
        vibrate = in.readInt() == 1;
        hour = in.readInt();
        minute = in.readInt();
        repeat = new Repeat(in.readInt());
        timeInMillis = in.readLong();
        enabled = in.readInt() == 1;
        label = in.readString();
        ringtone = in.readParcelable(null);
        snoozed = in.readInt() == 1;
        snoozeMinutes = in.readInt();
        snoozeCount = in.readInt();
    }
	
	//Implement the Parcelable interface 主要方法
    @Override 
    public void writeToParcel(Parcel dest, int flags) {//实现写序列化数据的方法
    	//布尔值以1、0写入
        dest.writeInt(alarmId);
        dest.writeInt(vibrate ? 1 : 0);
        dest.writeInt(hour);
        dest.writeInt(minute);
        dest.writeInt(repeat.getValue());
        dest.writeLong(timeInMillis);
        dest.writeInt(enabled ? 1 : 0);
        dest.writeString(label);
        // A null ringtone is written as a null entry, which readParcelable returns as null.
        dest.writeParcelable(ringtone, flags);
        dest.writeInt(snoozed ? 1 : 0);
        dest.writeInt(snoozeMinutes);
        dest.writeInt(snoozeCount);
    }
    
    /**
     * 0 means the parcel carries no file descriptors.
     */
    public int describeContents() {//内容接口描述的默认值
        return 0;
    }
    
    //指定创建这个类型的对象的类,通过调用Parcel中不同的方法来获得数据。
    public static final Parcelable.Creator<Alarm> CREATOR = new Parcelable.Creator<Alarm>() {
		
		@Override
		public Alarm[] newArray(int size) {
			return new Alarm[size];
		}
		
		@Override
		public Alarm createFromParcel(Parcel source) {
			return new Alarm(source);//返回类中自定义的构造函数，创建实例
		}
	};
	
	/**
	 * Wraps the raw repeat int; only value crosses the parcel, through getValue() and the
	 * Repeat(int) constructor.
	 */
	static final class Repeat {
		//Sunday=1
		private static int[] weekDays = new int[] {
			Calendar.MONDAY,
			Calendar.TUESDAY,
			Calendar.WEDNESDAY,
			Calendar.THURSDAY,
			Calendar.FRIDAY,
			Calendar.SATURDAY,
			Calendar.SUNDAY
		};
		
		private int value;
		
		Repeat(int value) {
			this.value = value;	//初始值为0表示不重复
		}
		
		public int getValue() {
			return value;
		}
		
	}
	
	/**
	 * The default constructor sets -1; the Parcel constructor copies whatever was written.
	 */
	public int alarmId;//声明该闹钟的ID标识
	public boolean vibrate;//声明是否响的时候振动
	/**
	 * Hour is 0–23, taken from HOUR_OF_DAY in the default constructor.
	 */
	public int hour;//声明闹钟时间
	public int minute;
	public long timeInMillis;
	public Repeat repeat;//重复
	public boolean enabled;//该闹钟是否使能
	public String label;
	public Uri ringtone;//用发闹钟声音的Uri对象
	public boolean snoozed;

	public int snoozeMinutes;//暂停分钟数
	/**
	 * Starts at 0 in the default constructor and is kept across parceling.
	 */
	public int snoozeCount;//已经执行了多少次暂停
	

}
