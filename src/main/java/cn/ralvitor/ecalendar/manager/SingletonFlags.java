/*
 * Holds process-wide static fields, enabled and count, and isCountZero reads count. getInstance
 * creates a single instance lazily and without synchronization.
 */
package cn.ralvitor.ecalendar.manager;

public class SingletonFlags {

	private SingletonFlags(){
	}

	public boolean isCountZero(){
		return count == 0;
	}

	private boolean initialized = false;

	private static SingletonFlags instance = null;
	public static boolean enabled = false;
	public static int count = 0;

	public static SingletonFlags getInstance(){
		if(instance == null){
			instance = new SingletonFlags();
		}
		return instance;
	}
}
