/*
 * Builds one tile of a people grid from an inflated layout holding an icon, a name and a delete
 * button, configured by a type code given at construction. Type 1 shows the delete button; type 2
 * makes the tile open a menu to dial or text its phone number; type 3 shows an add icon with no
 * name and reports taps as an add request. onClick forwards delete and add taps to a
 * PeopleItemListener set by the owner, passing the tile and its current index, which the owner can
 * later renumber through setIndex.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.settings.ChoiceDialog;
import cn.ralvitor.eloader.image.ETImageView;
import cn.weather.cool.R;

public class RecordsPeopleItem extends LinearLayout implements View.OnClickListener {
	private ETNetworkImageView iconView;
	private TextView nameText;
	private ImageView deleteButton;
	private Activity activity;
	private Bitmap bitmap;
	private String name;
	private View itemView;
	private String phone = "";
	private static final int ADD_PEOPLE = 1;
	private static final int EXIST_PEOPLE = 2;
	private static final int CHOICE_PEOPLE = 3;
	/**
	 * Must equal one of the three constants above to configure the tile; any other value leaves
	 * icon, name and delete button as the inflated layout defines them.
	 */
	private int type = 0;
	private int index;
	private LinearLayout peopleLayout;
    private PeopleItemListener listener;
    
	public RecordsPeopleItem(Activity activity, Bitmap bitmap, String name, String phone, int type, int index) {
		super(activity);
		this.activity = activity;
		this.bitmap = bitmap;
		this.name = name;
		this.phone = phone;
		this.type = type;
		this.index = index;
		// Inflated with no parent, so the XML root's layout params are not applied; the view is
		// attached by addView at the end of initViews.
		itemView = this.activity.getLayoutInflater().inflate(R.layout.records_people, null);
		initViews();
	}

	private void initViews() {
		peopleLayout = (LinearLayout) itemView.findViewById(R.id.ll_people);
		nameText = (TextView) itemView.findViewById(R.id.text_people_name);
		iconView = (ETNetworkImageView) itemView.findViewById(R.id.iv_people_icon);
		// Corners are rounded by 4 pixels.
		iconView.setDisplayMode(ETImageView.DisplayMode.ROUNDED);
		iconView.setImageRoundedPixel(4);
		deleteButton = (ImageView) itemView.findViewById(R.id.btn_delete);
		// Add-type tiles get no click listener on the tile body, so only their delete button
		// reacts.
		if (type == ADD_PEOPLE) {
			deleteButton.setVisibility(View.VISIBLE);
			if (bitmap != null) {
				iconView.setImageBitmap(bitmap);
			} else {
				// A null bitmap falls back to the default person drawable, decoded anew for each
				// tile.
				iconView.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(),
						R.drawable.person_default));
			}
			nameText.setText(name);
		} else if (type == EXIST_PEOPLE) {
			peopleLayout.setOnClickListener(this);
			deleteButton.setVisibility(View.GONE);
			if (bitmap != null) {
				iconView.setImageBitmap(bitmap);
			} else {
				iconView.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(),
						R.drawable.person_default));
			}
			nameText.setText(name);
		} else if (type == CHOICE_PEOPLE) {
			peopleLayout.setOnClickListener(this);
			deleteButton.setVisibility(View.GONE);
			iconView.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), R.drawable.add_des_more));
			nameText.setText("");
		}
		// Registered for every type, but the button is GONE for types 2 and 3, so only type 1
		// tiles can report a delete.
		deleteButton.setOnClickListener(this);
		addView(itemView);
	}

	
	/**
	 * Kept in a field so the item click handler can cancel the dialog after starting an activity.
	 */
	private ChoiceDialog dialog;
	
    // Offers to dial or text the given number
    private void showContactDialog(View view,final String phone){
        // Menu order must match the switch below: position 0 dials, position 1 texts.
        String[] menus = new String[] {"拨打电话","发送短信"};
        dialog = new ChoiceDialog(activity);
        dialog.showList(menus, new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    try {
                    switch (position) {
                        case 0:
                            Uri uri = null;
                            String number = phone;
                            // Only dialling strips a leading "+86", leaving the digits after it;
                            // texting uses the number unchanged.
                            if(phone.startsWith("+86")){
                                number = phone.substring(3);
                            }
                            uri = Uri.parse("tel:" + number);
                            Intent dialIntent = new Intent(Intent.ACTION_DIAL, uri);
                            activity.startActivity(dialIntent);
                            break;
                        case 1:
                            uri = Uri.parse("smsto:" + phone);
                            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, uri);
                            // Casts the hosting activity to RecordsDetialsActivity for the message
                            // body; any exception in either branch is caught and ignored, and
                            // finally still closes the dialog.
                            smsIntent.putExtra("sms_body", ((RecordsDetialsActivity)activity).getSmsContent());
                            activity.startActivity(smsIntent);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                } finally {
                    dialog.cancel();
                }
			}
		}, -1);
        dialog.show();
    }

	public int getIndex() {
		return index;
	}

	@Override
	public void onClick(View v) {
		// Views are compared by identity, since only these two views have this tile registered as
		// listener.
		if(v == peopleLayout){
			if(type == EXIST_PEOPLE){
				showContactDialog(iconView, phone);
			}else if(type == CHOICE_PEOPLE){
				if(listener != null)
					listener.onAddClick();
			}
		}else if(v == deleteButton){
			if(listener != null){
				// Passes the index as it stands now, which the owner may have shifted with
				// setIndex after earlier removals.
				listener.onDeleteClick(this, index);
			}
		}
	}
	
	public void setIndex(int i) {
		index = i;
	}
	
    public void setPeopleListener(PeopleItemListener listener){
    	this.listener = listener;
    }
    
    public interface PeopleItemListener{
        void onDeleteClick(RecordsPeopleItem recordsPeopleItem, int position);
        void onAddClick();
    }

}
