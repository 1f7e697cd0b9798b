/*
 * A square image tile with a delete button, inflated from a layout into this LinearLayout. The
 * constructor stores the tile size before it builds the views, because initView reads it for the
 * image's layout params. Clicks on the image or the delete button are passed to the registered
 * OnImageOpeListener, together with the stored path, this view and the stored index.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.eloader.image.ETImageView;
import cn.weather.cool.R;

public class ImageItemView extends LinearLayout implements View.OnClickListener {
	private Activity activity;
	private View itemView;
	private ETNetworkImageView image;
	private String path = "";
	private int size;
	private ImageView deleteButton;
	/**
	 * Stays -1 until the constructor or setIndex assigns it, and onDeleteClick reports whatever
	 * value was set last.
	 */
	private int index = -1;
	
	private OnImageOpeListener listener;
	
	public ImageItemView(Activity activity,String path,int index,int size) {
		super(activity);
		this.activity = activity;
		this.path = path;
		this.index = index;
		// size has to be set before initView runs, because initView reads it. Called the other way
		// round, the image would get 0 by 0 params.
		this.size = size;
		initView(this.activity);
	}

	public void showAddButton() {
		image.setImageResource(R.drawable.add_des_more);
	}

	public void initView(Activity activity) {

		this.activity = activity;
		// Inflated with no root, so it is attached explicitly at the end of this method with
		// MATCH_PARENT in both directions.
		itemView = inflate(this.activity, R.layout.image_item, null);
		image = (ETNetworkImageView) itemView.findViewById(R.id.iv_image);
		
		// The same size is used for both width and height, which makes the image a square of size
		// pixels.
		RelativeLayout.LayoutParams lp=new android.widget.RelativeLayout.LayoutParams(size,size);
		image.setLayoutParams(lp);
		
		image.setOnClickListener(this);
		image.setDisplayMode(ETImageView.DisplayMode.ROUNDED);
		image.setImageRoundedPixel(4);
		deleteButton = (ImageView) itemView.findViewById(R.id.btn_delete);

		deleteButton.setOnClickListener(this);

		addView(itemView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

	}

	public void setImagePath(String path, boolean showDelete) {
		this.path = path;
		image.loadImage(path,-1);
		// showDelete decides whether the delete button shows. GONE also removes its space from
		// the layout.
		deleteButton.setVisibility(showDelete ? View.VISIBLE : View.GONE);
	}
	
	public int getIndex(){
	    return index;
	}

	@Override
	public void onClick(View v) {
		// Only the image and the delete button register this listener. With no listener set,
		// clicks are ignored.
		switch (v.getId()) {
		case R.id.iv_image:
		    if(listener!=null){
		        listener.onImageClick(path,this);
		    }
			break;
		case R.id.btn_delete:
		    if(listener!=null){
		        listener.onDeleteClick(path,this,index);
		    }
			break;
		default:
			break;
		}

	}
	
	public void setImageOpeListener(OnImageOpeListener listener){
		this.listener = listener;
	}
	
	public void setIndex(int index){ this.index = index;};
	
	public interface OnImageOpeListener{
		public void onImageClick(String path,ImageItemView itemView);

		public void onDeleteClick(String path,ImageItemView itemView,int index);
	}

}
