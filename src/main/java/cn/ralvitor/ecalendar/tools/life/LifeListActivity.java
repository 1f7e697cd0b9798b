/*
 * Hosts a single LifeFragment in rl_life_list and enables the swipe gesture only while that
 * fragment is on its first page. After recreation, the fragment already in the container is reused
 * and only its callback is set again. A newly created fragment is added and put on the back stack.
 */
package cn.ralvitor.ecalendar.tools.life;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.weather.cool.R;

public class LifeListActivity extends EFragmentActivity {
	private RelativeLayout rootLayout;
	private LifeFragment lifeFragment;

	private void initFragment() {
		rootLayout = (RelativeLayout) findViewById(R.id.rl_life_list);
		applyTheme(rootLayout);
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		lifeFragment = (LifeFragment) getSupportFragmentManager().findFragmentById(R.id.rl_life_list);
		boolean restored = lifeFragment != null;
		if (lifeFragment == null) {
			lifeFragment = new LifeFragment();
		}
		// Set on both new and restored fragments, so each refresh from the fragment rechecks the
		// gesture.
		lifeFragment.setRefreshCallback(new LifeFragment.RefreshCallback() {

			@Override
			public void refresh() {
				updateGestureForPage();
			}
		});
		if (!restored) {
			ft.replace(R.id.rl_life_list, lifeFragment);
			ft.addToBackStack(null);
			ft.commitAllowingStateLoss();
		}
	}

	@Override
    protected void onBeforeFinish() {
        super.onBeforeFinish();
    }

	public void updateGestureForPage() {
		// Page 0, or no fragment, enables the gesture; any other page disables it.
		int position = lifeFragment == null ? 0 : lifeFragment.getCurrentPage();
		if (position == 0) {
			setGestureEnabled(true);
		} else {
			setGestureEnabled(false);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_life_list);
		initFragment();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			closeActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
