/*
 * Plays a ripple of two rings from an inflated layout: each ring grows from nothing to full size
 * about its center while fading out, over 2000 ms, repeating forever. show() starts the first
 * ring, and that ring's start callback posts message 0 to start the second ring 600 ms later, so
 * the rings pulse out of step. hide() cancels that pending message, then stops and hides both
 * rings; the root view itself stays visible.
 */
package cn.ralvitor.ecalendar.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import cn.weather.cool.R;

public class RemindAnimView {
	private View rootView;
	private Activity activity;
	private ImageView imageView1;
	private ImageView imageView2;
	private AnimationSet animSet1, animSet2;
	private boolean isShowing = false;

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
		}
	};

	public RemindAnimView(Activity activity) {
		this.activity = activity;
		rootView = LayoutInflater.from(this.activity).inflate(R.layout.remind_anim_view, null);

		initAnimations();
	}

	private void initAnimations() {

		imageView1 = (ImageView) rootView.findViewById(R.id.imageView_animation1);
		imageView2 = (ImageView) rootView.findViewById(R.id.imageView_animation2);

		// 透明度动画
		AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
		alphaAnimation.setRepeatCount(Animation.INFINITE);

		// 扫描效果动画，缩放变化
		ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setRepeatCount(Animation.INFINITE);

		// 当设置帧动画为true的时候表示所有的动画效果共用的一份interpolator,如果设置为false的话,则每一个都使用自己特有的P效果
		animSet1 = new AnimationSet(true);
		animSet1.addAnimation(scaleAnimation);
		animSet1.addAnimation(alphaAnimation);
		animSet1.setDuration(2000);
		animSet1.setRepeatCount(Animation.INFINITE);
		animSet1.setRepeatMode(Animation.RESTART);
		animSet1.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Clearing a pending message first keeps at most one delayed start of the second
				// ring queued when the first ring starts again.
				handler.removeMessages(0);
				handler.sendEmptyMessageDelayed(0, 600);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		AlphaAnimation secondRingAlpha = new AlphaAnimation(1, 0);
		secondRingAlpha.setRepeatCount(Animation.INFINITE);

		ScaleAnimation secondRingScale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		secondRingScale.setRepeatCount(Animation.INFINITE);

		// This set has no listener, so only message 0 ever starts the second ring.
		animSet2 = new AnimationSet(true);
		animSet2.addAnimation(secondRingScale);
		animSet2.addAnimation(secondRingAlpha);
		animSet2.setDuration(2000);
		animSet2.setRepeatCount(Animation.INFINITE);
		animSet2.setRepeatMode(Animation.RESTART);
	}

	public View getView() {
		return rootView;
	}

	public void show() {
		rootView.setVisibility(View.VISIBLE);
		isShowing = true;
		imageView1.startAnimation(animSet1);
		imageView1.setVisibility(View.VISIBLE);
	}

	public void hide() {
		isShowing = false;
		// Removing message 0 stops the second ring from appearing after hide when hide comes
		// within 600 ms of show.
		handler.removeMessages(0);
		imageView1.clearAnimation();
		imageView2.clearAnimation();
		imageView1.setVisibility(View.INVISIBLE);
		imageView2.setVisibility(View.INVISIBLE);
	}

	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {

			case 0:
				// Runs on the looper of the thread that built this object.
				imageView2.startAnimation(animSet2);
				imageView2.setVisibility(View.VISIBLE);
				break;

			default:
				break;
			}
		}
	};
}
