/*
 * Builds and runs a full-screen pop-up menu of five entries over an Activity, where each entry
 * opens an editor screen for a new entry, with a preset date if one was given. toggle() builds the
 * per-item animations once, then calls show() or hide(). Each of these sends a chain of Handler
 * messages that animate the items one at a time, 50 ms apart. Listeners on the last animation in a
 * chain and on the background fade update the anim and isOpen flags, which block new taps and
 * toggles while a sequence runs. A tap on an item plays a grow-and-fade on it, shrinks the others,
 * and 200 ms later starts the chosen editor through openEditor.
 */
package cn.ralvitor.ecalendar;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.alarm.AlarmSettingActivity;
import cn.ralvitor.ecalendar.tools.life.LifePublishActivity;
import cn.ralvitor.ecalendar.tools.notebook.AddRecordActivity;
import cn.ralvitor.ecalendar.tools.notebook.AddRichNoteActivity;
import cn.ralvitor.ecalendar.tools.notice.AddFestivalActivity;
import cn.ralvitor.ecalendar.tools.todo.TodoEditActivity;
import cn.weather.cool.R;

/**
 * The menu view is inflated with no parent, so what getMenuView() returns is drawn only after a
 * caller attaches it to its own layout.
 */
public class AddMenuView implements View.OnClickListener {
    private Activity activity;
    private View menuView;
    private RelativeLayout content;
    /**
     * items, imgs, texts, showAnims and hideAnims are parallel arrays indexed 0 to 4 and match
     * imgIds and stringIds by index; items 0 to 2 animate by upOffset and items 3 and 4 by
     * downOffset.
     */
    private LinearLayout[] items = new LinearLayout[5];
    private ImageView[] imgs = new ImageView[5];
    private TextView[] texts = new TextView[5];
    private AnimationSet[] showAnims = new AnimationSet[5];
    private AnimationSet[] hideAnims = new AnimationSet[5];
    private Animation scaleOutAnim;
    private Animation scaleInAnim;
    private Animation bgShowAnim, bgHideAnim;
    private Animation rotateAnim, rotateBackAnim;
    private ImageView bgView;
    private ImageView ivClose;
    /**
     * Values for Message.what, telling handleMessage whether to run the show chain or the hide
     * chain.
     */
    private final int showState = 1, hideState = 2;
    /**
     * hasDate holds the date passed to setDate and is the value sent as the date extra; when it is
     * 0, openEditor sends no date extras at all.
     */
    private int year, month, date;
    private int hasDate;
    private final int[] imgIds = { R.drawable.main_add_remind, R.drawable.main_add_note, R.drawable.main_add_todo, R.drawable.main_add_festival, R.drawable.main_add_alarm };
    private final int[] stringIds = { R.string.task_str, R.string.manager_login_jishi, R.string.manager_login_daiban, R.string.festival, R.string.catid_name7 };
    /**
     * anim is true from the start of any show, hide or item-tap sequence until showEndListener or
     * bgHideListener clears it; isOpen turns true when the show chain ends and false only after
     * the background fade ends.
     */
    private boolean anim = false;
    private boolean isOpen = false;
    /**
     * Zero means the offsets have not been measured yet, and toggle tests upOffset for that.
     */
    private int upOffset = 0;
    private int downOffset = 0;
    private String[] mMusicPathArr = null;
    /**
     * Nothing in this class changes catId from -1, so a menu tap never adds a catId extra.
     */
    private int catId = -1;
    private OnToggleListener toggleListener;
    private OnHideListener hideListener;

    public interface OnToggleListener {
        void onToggle();
    }
    
    public interface OnHideListener {
    	void onHidden();
    }

    /**
     * Field initializers have already run at this point, so bgHideListener exists when
     * initAnimations attaches it to bgHideAnim. The Handler field was built on this thread's
     * Looper, so construct this object on the UI thread.
     */
    public AddMenuView(Activity activity) {
        this.activity = activity;
        initAnimations();
        menuView = activity.getLayoutInflater().inflate(R.layout.main_add_view, null);
        initViews();
    }

    private void initAnimations() {
        if (rotateBackAnim == null)
            rotateBackAnim = createRotateAnim(false);
        if (rotateAnim == null)
            rotateAnim = createRotateAnim(true);
        if (bgShowAnim == null)
            bgShowAnim = createFadeAnim(false, null);
        if (bgHideAnim == null)
            bgHideAnim = createFadeAnim(true, bgHideListener);
        if (scaleOutAnim == null)
            scaleOutAnim = createScaleAnim(300, true);
        if (scaleInAnim == null)
            scaleInAnim = createScaleAnim(300, false);
        // The sets start empty; toggle fills them on its first call, because their slide distance
        // needs the items' on-screen positions.
        for (int i = 0; i < items.length; i++) {
            showAnims[i] = new AnimationSet(true);
            hideAnims[i] = new AnimationSet(true);
        }
    }

    private void initViews() {
        ivClose = (ImageView) menuView.findViewById(R.id.iv_close);
        // On API 19 and up, the close icon is moved down by the status bar's height.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {// >=19
            RelativeLayout.LayoutParams closeLp = new RelativeLayout.LayoutParams(ivClose.getLayoutParams());
            closeLp.setMargins(0, CommonUtils.getStatusBarHeight(activity), 0, 0);
            ivClose.setLayoutParams(closeLp);
        }
        content = (RelativeLayout) menuView.findViewById(R.id.rl_content);
        items[0] = (LinearLayout) menuView.findViewById(R.id.item_0);
        items[1] = (LinearLayout) menuView.findViewById(R.id.item_1);
        items[2] = (LinearLayout) menuView.findViewById(R.id.item_2);
        items[3] = (LinearLayout) menuView.findViewById(R.id.item_3);
        items[4] = (LinearLayout) menuView.findViewById(R.id.item_4);

        for (int i = 0; i < items.length; i++) {
            items[i].setOnClickListener(this);
            // Items stay invisible until the show chain reaches each one.
            items[i].setVisibility(View.INVISIBLE);

            imgs[i] = (ImageView) items[i].findViewById(R.id.iv);
            texts[i] = (TextView) items[i].findViewById(R.id.tv_title);
            imgs[i].setImageResource(imgIds[i]);
            texts[i].setText(activity.getString(stringIds[i]));
        }
        // Laid out though not shown, so that the first toggle reads the items' real screen places.
        content.setVisibility(View.INVISIBLE);

        bgView = (ImageView) menuView.findViewById(R.id.iv_bg);
        bgView.setOnClickListener(this);
        // The background stays GONE until show() runs; taps on it close the menu through onClick.
        bgView.setVisibility(View.GONE);
    }

    private static Animation createRotateAnim(boolean clockwise) {
        // clockwise true turns from 135 to 0 degrees and false from 0 to 135, both about the
        // view's centre; fillAfter holds the final angle.
        Animation rotate = new RotateAnimation(clockwise ? 135 : 0, clockwise ? 0 : 135, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setStartOffset(0);
        rotate.setDuration(200);
        rotate.setInterpolator(new DecelerateInterpolator());
        rotate.setFillAfter(true);
        return rotate;
    }

    private Animation createDelayedScaleAnim(boolean show, long duration) {
    	// Forwards its arguments in swapped order, so show true gives the growing variant of
    	// createScaleAnim.
    	return createScaleAnim(duration, show);
    }

    /**
     * fadeOut true runs alpha from 1 to 0, and false runs it from 0 to 1. bgShowAnim uses false and
     * bgHideAnim uses true.
     */
    private static Animation createFadeAnim(boolean fadeOut, Animation.AnimationListener listener) {
        Animation anim = new AlphaAnimation(fadeOut ? 1 : 0, fadeOut ? 0 : 1);
        anim.setDuration(200);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setAnimationListener(listener);
        return anim;
    }

    /**
     * zoomOut true grows the view to twice its size, and false shrinks it to nothing. Both fade
     * to 0, and fillAfter keeps the end state.
     */
    private static Animation createScaleAnim(long duration, boolean zoomOut) {
        AnimationSet anim = new AnimationSet(true);
        Animation scale;
        // Example: with zoomOut true, a 100 px view grows to 200 px about its centre while fading
        // out; with false, it shrinks to a point.
        scale = new ScaleAnimation(1, zoomOut ? 2.0f : 0, 1, zoomOut ? 2.0f : 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.addAnimation(scale);
        anim.addAnimation(new AlphaAnimation(1, 0));

        anim.setDuration(duration);
        anim.setInterpolator(new DecelerateInterpolator());
        anim.setFillAfter(true);
        return anim;
    }

    private void show() {
        // Ignores the call while any sequence is running, so repeated toggles can't start
        // overlapping chains.
        if (anim)
            return;
        anim = true;
        content.setVisibility(View.VISIBLE);
        bgView.setVisibility(View.VISIBLE);
        bgView.startAnimation(bgShowAnim);
        Message msg = handler.obtainMessage();
        msg.what = showState;
        // Starts the chain at item 0; handleMessage then steps upward to the last item.
        msg.arg1 = 0;
        handler.sendMessage(msg);
        rotateButtonOpen();
    }

    private void hide() {
        // Does nothing unless the menu is fully open and idle, so a hide request made during the
        // show chain is dropped.
        if (!isOpen)
            return;
        if (anim)
            return;
        anim = true;
        Message msg = handler.obtainMessage();
        msg.what = hideState;
        // Walks from the last item down to item 0, the reverse of the show order.
        msg.arg1 = items.length - 1;
        handler.sendMessage(msg);
        rotateButtonClose();
    }

    private void animateItemClick(View clickedItem) {
        // Sets the flag without checking it, because onClick has already returned early when anim
        // is true.
        anim = true;
        Animation clickItemAnim = createDelayedScaleAnim(true, 300);
        clickItemAnim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // When the tapped item's animation ends, the menu closes the same way as at the
                // end of the hide chain; bgHideListener later clears anim and isOpen.
                content.setVisibility(View.GONE);
                bgView.startAnimation(bgHideAnim);
                ivClose.setVisibility(View.GONE);
				if(hideListener != null)
					hideListener.onHidden(); 

            }
        });
        clickedItem.startAnimation(clickItemAnim);
        // The other items shrink at the same moment, and every animation lasts 300 ms, so they all
        // finish together.
        for (int i = 0, N = items.length; i < N; i++) {
            if (items[i] != clickedItem) {
                Animation hideItem = createDelayedScaleAnim(false, 300);
                items[i].startAnimation(hideItem);
            }
        }
    }    
    private void rotateButtonOpen() {
        if (ivClose != null) {
            ivClose.setVisibility(View.VISIBLE);
            // Turns the close icon to 135 degrees over 300 ms; fillAfter keeps it there until
            // rotateButtonClose turns it back to 0.
            Animation animation = new RotateAnimation(0.0f, 135.0f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
            animation.setDuration(300);
            animation.setFillAfter(true);
            ivClose.startAnimation(animation);
        }
    }
    private void rotateButtonClose() {
        if (ivClose != null) {
            Animation animation = new RotateAnimation(135.0f, 0.0f, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(300);
            animation.setFillAfter(true);
            ivClose.startAnimation(animation);
        }
    }

    public View getMenuView() {
        return menuView;
    }

    /**
     * The date is stored in hasDate, so passing 0 makes later editor launches carry no year, month
     * or date extras.
     */
    public void setDate(int year, int month, int date) {
        this.year = year;
        this.month = month;
        this.hasDate = date;
    }

    public void openEditor(int type, int catId, int year, int month, int date) {
    	// A catId below -2 is treated as -1; -1 and -2 both mean no catId extra is sent.
    	if(catId < -2) {
    		catId = -1;
    	}
        Intent intent = null;
        if (type == 0) {
            intent = new Intent(activity, AddRichNoteActivity.class);
            if (hasDate != 0) {
                intent.putExtra("year", year);
                intent.putExtra("month", month);
                intent.putExtra("date", date);
            }
            if (catId != -1 && catId != -2) {
                intent.putExtra("catId", catId);
            }
        } else if (type == 1) {
            intent = new Intent(activity, AddRecordActivity.class);
            // The record editor receives a fixed "type" extra of 1.
            intent.putExtra("type", 1);
            if (hasDate != 0) {
                intent.putExtra("year", year);
                intent.putExtra("month", month);
                intent.putExtra("date", date);
            }
            if (catId != -1 && catId != -2) {
                intent.putExtra("catId", catId);
            }
        } else if (type == 2) {
            intent = new Intent(activity, TodoEditActivity.class);
            if (hasDate != 0) {
                intent.putExtra("year", year);
                intent.putExtra("month", month);
                intent.putExtra("date", date);
            }
        } else if (type == 3) {
            intent = new Intent(activity, AddFestivalActivity.class);
            if (hasDate != 0) {
                intent.putExtra("year", year);
                intent.putExtra("month", month);
                intent.putExtra("date", date);
            }
        } else if (type == 5) {
            intent = new Intent(activity, AlarmSettingActivity.class);
        } else if (type == 4) {
            intent = new Intent(activity, LifePublishActivity.class);
        } else {
            // An unknown type returns without starting any activity.
            return;
        }
        activity.startActivity(intent);
    }

    public void setHideListener(OnHideListener listener) {
        this.hideListener = listener;
    }

    public boolean isShowing() {
        // Returns true while any sequence runs or while the menu is open. When the menu is fully
        // open, the call also starts closing it; while it is animating, it only reports true.
        boolean showing = anim || isOpen;
        if (showing && isOpen) {
            hide();
        }
        return showing;
    }

    public void toggle() {
        if (toggleListener != null) {
            toggleListener.onToggle();
        }
        // Runs once. Example: with screenHeight 1920 and item 0 at y 1200, upOffset is 720, so
        // items 0 to 2 start 720 px lower and slide up into place.
        if (upOffset == 0) {
            // 需要动态适配，保证item不延伸出屏幕可见区
            upOffset = AppConstants.screenHeight - getScreenLocation(items[0])[1];
            downOffset = AppConstants.screenHeight - getScreenLocation(items[3])[1];
            for (int i = 0, N = items.length; i < N; i++) {
                // show
                AlphaAnimation fadeIn = new AlphaAnimation(0, 1);
                ScaleAnimation scaleUp = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                float endY = i < 3 ? upOffset : downOffset;
                OvershootInterpolator showInterpolator = new OvershootInterpolator(1.f);
                Animation slideIn = new TranslateAnimation(0, 0, endY, 0);
                showAnims[i].addAnimation(scaleUp);
                showAnims[i].addAnimation(fadeIn);
                showAnims[i].addAnimation(slideIn);
                showAnims[i].setDuration(300);
                showAnims[i].setInterpolator(showInterpolator);
                showAnims[i].setFillAfter(true);

                // hide
                AlphaAnimation fadeOut = new AlphaAnimation(1, 0);
                ScaleAnimation scaleDown = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                float hideEndY = i < 3 ? upOffset : downOffset;
                AnticipateInterpolator hideInterpolator = new AnticipateInterpolator(1.f);
                // The hide slide is the mirror of the show slide: from the item's place down by
                // the same offset.
                Animation slideOut = new TranslateAnimation(0, 0, 0, hideEndY);
                hideAnims[i].addAnimation(scaleDown);
                hideAnims[i].addAnimation(fadeOut);
                hideAnims[i].addAnimation(slideOut);
                hideAnims[i].setInterpolator(hideInterpolator);
                hideAnims[i].setDuration(300);
                hideAnims[i].setFillAfter(true);
            }
        }

        // isOpen is still true during the hide chain, but hide() and show() both return early
        // while anim is set.
        if (isOpen) {
            hide();
        } else {
            show();
        }
    }

    @Override
    public void onClick(final View view) {
        // A background tap goes straight to hide, which applies its own isOpen and anim checks.
        if (view == bgView) {// background click
            hide();
            return;
        }
        // Item taps are ignored while any show, hide or tap sequence is running.
        if (anim)
            return;
        // show current click item
        animateItemClick(view);

        // The editor starts 200 ms after the tap, before the 300 ms tap animation has finished.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Maps each item to an editor type: item 0 to 1, item 1 to 0, item 2 to 2, item 3
                // to 3 and item 4 to 5. hasDate is passed as the date.
                if (view == items[0]) {// 记提醒
                    openEditor(1, catId, year, month, hasDate);
                } else if (view == items[1]) {// 记点事
                    openEditor(0, catId, year, month, hasDate);
                } else if (view == items[2]) {// 日程
                    openEditor(2, catId, year, month, hasDate);
                } else if (view == items[3]) {// 记纪念日
                    openEditor(3, catId, year, month, hasDate);
                } else if (view == items[4]) {// 闹钟
                    openEditor(5, catId, year, month, hasDate);
                }
            }
        }, 200);
    }

    /**
     * Returns the view's top-left corner as {x, y} in screen pixels.
     */
    private int[] getScreenLocation(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return location;
    }

    private Animation.AnimationListener showEndListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        // Runs when the last item's show animation ends, the last step of the show chain. Example:
        // item 4 starts at 200 ms and ends at 500 ms.
        public void onAnimationEnd(Animation animation) {
            CommonUtils.log("onAnimationEnd-show_end");
            anim = false;
            isOpen = true;
            for (int i = 0,N = items.length; i < N; i++)
                items[i].setVisibility(View.VISIBLE);
        }
    };

    private Animation.AnimationListener hideEndListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        // Runs when item 0's hide animation ends. It then fades the background, and bgHideListener
        // clears the flags when that fade ends.
        public void onAnimationEnd(Animation animation) {
            CommonUtils.log("onAnimationEnd-hide_end");
            for (int i = 0,N = items.length; i < N; i++)
                items[i].setVisibility(View.INVISIBLE);
            content.setVisibility(View.GONE);
            bgView.startAnimation(bgHideAnim);
            ivClose.setVisibility(View.GONE);
			if(hideListener != null)
				hideListener.onHidden(); 
        }
    };

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Message message;
            switch (msg.what) {
            case showState:
                // Example: arg1 0 starts item 0 at 0 ms, then item 1 at 50 ms, and so on up to
                // item 4 at 200 ms, which is the only one that gets showEndListener.
                int i = msg.arg1;
                items[i].clearAnimation();
                items[i].setVisibility(View.VISIBLE);
                if (i == items.length - 1) {
                    showAnims[i].setAnimationListener(showEndListener);
                }
                items[i].startAnimation(showAnims[i]);
                if (i < items.length - 1) {
                	message = handler.obtainMessage();
                    message.what = showState;
                    message.arg1 = i + 1;
                    handler.sendMessageDelayed(message, 50);
                }
                break;
            case hideState:
                int j = msg.arg1;
                // The item is marked invisible before its animation starts, so it stays hidden
                // once the animation ends.
                items[j].setVisibility(View.INVISIBLE);
                items[j].startAnimation(hideAnims[j]);
                if (j == 0) {
                    // Only item 0's set carries hideEndListener, because item 0 is the last one
                    // the hide chain reaches.
                    hideAnims[j].setAnimationListener(hideEndListener);
                }
                if (j > 0) {
                	message = handler.obtainMessage();
                    message.what = hideState;
                    message.arg1 = j - 1;
                    handler.sendMessageDelayed(message, 50);
                }
                break;
            }
        }
    };

    private Animation.AnimationListener bgHideListener = new Animation.AnimationListener() {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
            // The last step of both the hide chain and the item-tap close; only after this can
            // show() run again.
            anim = false;
            isOpen = false;
            bgView.setVisibility(View.GONE);
        }
    };
}
