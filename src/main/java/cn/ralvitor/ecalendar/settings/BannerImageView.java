/*
 * Wraps one ETNetworkImageView that fills this FrameLayout and center-crops its picture.
 * initImageView must run before loadImage, because it creates the image view that loadImage calls
 * into. The view shows R.drawable.blank until loadImage fetches the url with a loading
 * placeholder. recycle releases the held AppsGamesBean when one is set.
 */
package cn.ralvitor.ecalendar.settings;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.ralvitor.ecalendar.bean.AppsGamesBean;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.weather.cool.R;

import java.util.concurrent.ExecutorService;

/**
 * 封装管理banner的图片显示
 */
public class BannerImageView extends FrameLayout {
    private Context context = null;
    private ETNetworkImageView image;
    private AppsGamesBean bean = null;
    private boolean loaded = false;

    public BannerImageView(Context context) {
        super(context);
        this.context = context;
    }

    public void initImageView() {
        image = new ETNetworkImageView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        image.setLayoutParams(layoutParams);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(image, layoutParams);
        image.setImageResource(R.drawable.blank);
    }

    /**
     * Uses the image created by initImageView; calling this first throws a NullPointerException.
     */
    public void loadImage(String url, ExecutorService executor) {
        if (!loaded) {
            image.loadImage(url, R.drawable.note_pic_loading);
        }
    }

    public void recycle() {
        if (bean != null) {
            bean.recycle();
        }
    }
}
