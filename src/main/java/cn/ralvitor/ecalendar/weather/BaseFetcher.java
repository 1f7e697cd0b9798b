/*
 * Abstract base whose constructor accepts a Context but stores nothing.
 */
package cn.ralvitor.ecalendar.weather;

import android.content.Context;

public abstract class BaseFetcher {
	public BaseFetcher(Context context){
		
	}
}
