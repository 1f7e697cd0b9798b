/*
 * Callback through which AstroView forwards its scroll view's position changes.
 */
package cn.ralvitor.ecalendar.tools.astro;

import android.view.View;

public interface ScrollListener {
    public void onScrollChanged(View view, int x, int y, int oldx, int oldy);
}
