/*
 * Builds the header of a pull-to-refresh list. It inflates a layout that holds a main label, a
 * sub-label hidden at first and a group of images. The owner moves it through the pull, release
 * and refreshing states, and each state sets the labels and how the images move. showPullState and
 * showReleaseState turn image2 to 0 or 240 degrees through setRotate, and turn image3 by a twelfth
 * of that. showRefreshingState starts two endless spins, and reset clears every animation and the
 * stored angle so the next pull starts from zero.
 */
package cn.ralvitor.ecalendar.tools.pull;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.weather.cool.R;

public class PullToRefreshHeader extends FrameLayout {
	private final TextView pullText;
	private final TextView subText;
	private RelativeLayout animLayout;
	private ImageView image1, image2, image3;
	private String pullLabel;
	private String releaseLabel;
	private String refreshingLabel;

	private String pullSubLabel, releaseSubLabel, refreshingSubLabel;
	private Animation rotateFastAnim = null;
	private Animation rotateSlowAnim = null;
	/**
	 * When false, setRotate returns at once and setIsNeedShowAnim hides the image group.
	 */
	private boolean needShowAnim = true;
	/**
	 * Last target angle given to image2 by setRotate; image3 is kept at one twelfth of it.
	 */
	private float currentRotate = 0;
	/**
	 * True while a setRotate transition runs; cleared by image3's end listener or by reset.
	 */
	private boolean rotating = false;

	public PullToRefreshHeader(Context context, int headerStyle, String releaseLabel, String pullLabel, String refreshingLabel) {
		super(context);
		ViewGroup header = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this);
		pullText = (TextView) header.findViewById(R.id.pull_to_refresh_text);
		subText = (TextView) header.findViewById(R.id.pull_to_refresh_text_sub);
		subText.setVisibility(View.INVISIBLE);
		animLayout = (RelativeLayout) header.findViewById(R.id.rl_anim);
		image1 = (ImageView) header.findViewById(R.id.imageView1);
		image2 = (ImageView) header.findViewById(R.id.imageView2);
		image3 = (ImageView) header.findViewById(R.id.imageView3);
		// Refreshing spin for image2 is a linear 360-degree turn from 240 to 600 each second,
		// repeated forever, so it begins where the release state left image2.
		rotateFastAnim = new RotateAnimation(240, 600, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateFastAnim.setInterpolator(new LinearInterpolator());
		rotateFastAnim.setDuration(1000l);
		rotateFastAnim.setRepeatMode(Animation.RESTART);
		rotateFastAnim.setRepeatCount(Animation.INFINITE);
		rotateFastAnim.setStartOffset(-1);
		// Slow spin for image3 turns 360 degrees every six seconds from 20, which equals the
		// release angle 240/12 that setRotate leaves on image3.
		rotateSlowAnim = new RotateAnimation(20, 380, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotateSlowAnim.setInterpolator(new LinearInterpolator());
		rotateSlowAnim.setDuration(6000l);
		rotateSlowAnim.setRepeatMode(Animation.RESTART);
		rotateSlowAnim.setRepeatCount(Animation.INFINITE);
		rotateSlowAnim.setStartOffset(-1);
		this.releaseLabel = releaseLabel;
		this.pullLabel = pullLabel;
		this.refreshingLabel = refreshingLabel;
		pullText.setText(pullLabel);
	}

	private void startAnimations() {
		image2.startAnimation(rotateFastAnim);
		image3.startAnimation(rotateSlowAnim);
	}

	public void resetLabel() {
		pullText.setText(pullLabel);
	}

	public void setLabels(String releaseLabel, String pullLabel, String refreshingLabel) {
		this.releaseLabel = releaseLabel;
		this.pullLabel = pullLabel;
		this.refreshingLabel = refreshingLabel;

		// A null or empty pull label is stored but not shown, so the current text stays.
		if (!TextUtils.isEmpty(pullLabel)) {
			pullText.setText(pullLabel);
		}
	}

	public void showPullState() {
		pullText.setText(pullLabel);
		// The sub-label appears only once non-empty text is set; nothing in this class hides it
		// again, so it keeps its last text when a later state has none.
		if (!TextUtils.isEmpty(pullSubLabel)) {
			subText.setVisibility(View.VISIBLE);
			subText.setText(pullSubLabel);
		}
		setRotate(0);
	}

	public void showReleaseState() {
		pullText.setText(releaseLabel);
		if (!TextUtils.isEmpty(releaseSubLabel)) {
			subText.setVisibility(View.VISIBLE);
			subText.setText(releaseSubLabel);
		}
		setRotate(240);
	}

	public void showRefreshingState() {
		pullText.setText(refreshingLabel);
		if (!TextUtils.isEmpty(refreshingSubLabel)) {
			subText.setVisibility(View.VISIBLE);
			subText.setText(refreshingSubLabel);
		}
		// Starting the repeating spins replaces the fill-after rotation that setRotate left on
		// both images.
		startAnimations();
	}

	public void reset() {
		// Clearing the animations drops the held rotation, so currentRotate returns to 0 to match
		// what is drawn and rotating is cleared so the next setRotate is not blocked.
		image2.clearAnimation();
		image3.clearAnimation();
		currentRotate = 0;
		rotating = false;
		resetLabel();
	}

	public void setIsNeedShowAnim(boolean needShowAnim) {
		this.needShowAnim = needShowAnim;
		animLayout.setVisibility(this.needShowAnim ? View.VISIBLE : View.INVISIBLE);
	}

	public void setPullLabel(String pullLabel) {
		this.pullLabel = pullLabel;
		pullText.setText(pullLabel);
	}

	public void setRefreshingLabel(String refreshingLabel) {
		this.refreshingLabel = refreshingLabel;
	}

	public void setReleaseLabel(String releaseLabel) {
		this.releaseLabel = releaseLabel;
	}

	/**
	 * Turns image2 from currentRotate to degree over 200 ms and image3 by a twelfth of both
	 * angles, holding the end pose with fill-after. The call is dropped while the images are
	 * hidden, while a transition is still running, or when the angle is unchanged. Example: from 0
	 * to 240, image2 turns 0 to 240 and image3 turns 0 to 20.
	 */
	public void setRotate(float degree) {
		if (!needShowAnim) {
			return;
		}
		if (rotating) {
			return;
		}
		if (degree == currentRotate) {
			return;
		}
		rotating = true;
		RotateAnimation rotateAnimation = new RotateAnimation(currentRotate, degree, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation.setDuration(200l);
		rotateAnimation.setFillAfter(true);
		image2.startAnimation(rotateAnimation);

		RotateAnimation rotateAnimation1 = new RotateAnimation(currentRotate / 12, degree / 12, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateAnimation1.setDuration(200l);
		rotateAnimation1.setFillAfter(true);
		rotateAnimation1.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			// Only image3's listener clears the flag; both animations share the same 200 ms
			// duration.
			@Override
			public void onAnimationEnd(Animation animation) {
				rotating = false;
			}
		});
		image3.startAnimation(rotateAnimation1);

		// Stored at once, before the animation ends, so the next call starts from this target.
		currentRotate = degree;
	}

	/**
	 * Sets the sub-label for the pull and release states only; the refreshing sub-label is left as
	 * it was.
	 */
	public void setSubLables(String subLabel) {
		releaseSubLabel = pullSubLabel = subLabel;
	}

	public void setSubTextColor(int subTextColor) {
		subText.setTextColor(subTextColor);
	}

	public void setTextColor(int textColor) {
		pullText.setTextColor(textColor);
	}
}
