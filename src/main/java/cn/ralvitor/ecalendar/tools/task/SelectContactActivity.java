/*
 * Lets the user pick up to ten contacts from the phone's contacts, or names typed into the search
 * field, and returns them as a JSON array in the "contacts" extra of the launching intent.
 * onCreate loads the earlier selection from that extra and checks READ_CONTACTS. queryContacts
 * then starts an AsyncQueryHandler query whose cursor is turned into ContactBeans on a worker
 * thread. That thread fills allContacts and posts codes to handler, which does every view update.
 * ContactAdapter lists shownContacts with check marks, and AddedContactAdapter shows
 * selectedContacts as removable entries in a CustomLinearLayout. When catid is "1003", only one
 * pick is kept.
 */
package cn.ralvitor.ecalendar.tools.task;

import android.annotation.TargetApi;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.ralvitor.ecalendar.bean.ContactBean;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.LoadingView;
import cn.ralvitor.ecalendar.common.permission.PermissionHelper;
import cn.ralvitor.ecalendar.common.permission.PermissionListener;
import cn.ralvitor.ecalendar.manager.BitmapMemoryCache;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectContactActivity extends EFragmentActivity implements View.OnClickListener {
	private RelativeLayout rootLayout;
	private LinearLayout setPermissionLayout,noPermissionLayout;
	private LinearLayout addContactLayout;//确认选择并返回结果
	private EditText searchEdit; // 用于过滤联系人列表
	private Button backButton,addButton;// 返回按钮,添加输入的联系人按钮
	private ListView contactList;// 显示联系人的列表
	/**
	 * Points at allContacts itself once loading is done, or at a new list built by the search
	 * filter. It is null until the first load finishes, which getCount allows for.
	 */
	private ArrayList<ContactBean> shownContacts;// 填入列表条目的数组
	private SelectContactActivity.ContactAdapter contactAdapter;
    private AddedContactAdapter addedAdapter;
	private Intent resultIntent; // 返回的结果
	private TextView textNum;   //已经选定的联系人个数
	private CustomLinearLayout addedContainer = null;

	/**
	 * Caps the size of selectedContacts. The toast text in the click handlers spells out the same
	 * number, so both must change together.
	 */
	private final int maxCount = 10;
	private ArrayList<ContactBean> allContacts = new ArrayList<ContactBean>(); // 保存所有联系人

	private ArrayList<ContactBean> selectedContacts = new ArrayList<ContactBean>();// 保存已选择的联系人
	/**
	 * Holds the names and phone numbers of the restored selection as keys; the values are unused.
	 * The loader tests a row's name and number against these keys one by one.
	 */
	private Hashtable<String, String> selectedKeys = new Hashtable<String, String>();// 用来保存已选定的key
	/**
	 * The row at this index shows the phone-contact section label. It stays 0, so the first
	 * visible row carries the label, also after filtering.
	 */
	private int phoneHeaderIndex = 0;
	private LoadingView loadingView;
	private String catId = "";

    private boolean permissionGranted = true;

	private TextWatcher searchWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
			int count) {
			// The add button is shown only while there is text to add as a typed name.
			if (s != null && !"".equals(s.toString())) {
				addButton.setVisibility(View.VISIBLE);
			} else {
				addButton.setVisibility(View.GONE);
			}

			if (contactAdapter != null) {
				contactAdapter.getFilter().filter(s);
			}

		}

		@Override
		public void afterTextChanged(Editable s) {

		}

	};

	/**
	 * Created on the main thread during construction, so it handles messages there; it is how the
	 * loading thread's results reach the views. Codes: 0 show loading, 1 load done, 2 import
	 * error, 3 selection changed, 4 refresh list, 6 no contacts, 7 rebuild the selected strip, 8
	 * replace the list adapter.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages can still arrive after finish, for example when the loading thread
			// completes late, so a finishing activity ignores them.
			if(isFinishing()){
				return;
			}
			switch (msg.what) {
			case 0:
				loadingView.setVisibility(View.VISIBLE);
				break;
			case 1:
				loadingView.setVisibility(View.GONE);
				if (contactAdapter == null) {
					contactAdapter=new ContactAdapter();
					contactList.setAdapter(contactAdapter);
				} else {
				    contactAdapter.notifyDataSetChanged();
				}
				// Restored picks matched during loading are already in selectedContacts, so the
				// strip is rebuilt to show them.
				handler.sendEmptyMessage(7);
				break;
			case 2:
				loadingView.setVisibility(View.GONE);
				Toast.makeText(SelectContactActivity.this, R.string.import_error, Toast.LENGTH_SHORT).show();
				break;
			case 3://表示选择联系人状体改变
			    if(contactAdapter == null){
			        contactAdapter=new ContactAdapter();
			        contactList.setAdapter(contactAdapter);
                }else{
                    contactAdapter.notifyDataSetChanged();
                }
				// For example, three picks show "3/10".
				textNum.setText(""+selectedContacts.size()+"/"+maxCount);
				break;
			case 4:
				if(contactAdapter == null){
                    contactAdapter=new ContactAdapter();
                    contactList.setAdapter(contactAdapter);
                }else{
				    contactAdapter.notifyDataSetChanged();
                }
				break;
			case 6://无联系人
				loadingView.setVisibility(View.GONE);
				Toast.makeText(SelectContactActivity.this, R.string.no_contacts, Toast.LENGTH_SHORT).show();
				break;
			case 7://刷新已选择的联系人
                if(addedContainer.getVisibility() == View.GONE){
                    addedContainer.setVisibility(View.VISIBLE);
                }
                // A new adapter is set each time because CustomLinearLayout rebuilds its children
                // only in setAdapter or populateViews.
                addedAdapter = new AddedContactAdapter();
                addedContainer.setAdapter(addedAdapter);
                textNum.setText(""+selectedContacts.size()+"/"+maxCount);
				break;
			case 8:
                contactAdapter=new ContactAdapter();
                contactList.setAdapter(contactAdapter);
				break;
			}

		}

	};

	BitmapMemoryCache contactHelper = new BitmapMemoryCache();

	/**
	 * Parses the caller's JSON array of objects with name and phone. Entries with an empty phone
	 * become selected name-only beans at once, since no contact row can match them. Entries with a
	 * phone only record their name and phone in selectedKeys, so the loader can mark the matching
	 * row. Entries with both empty are skipped. For example, {"name":"Ann","phone":""} adds a
	 * selected bean "Ann". A parse error on the whole text returns 0. An error midway, such as a
	 * missing name or phone key, keeps the entries read so far and still returns the full array
	 * length.
	 */
	private int restoreSelection(String txt) {
		if (txt == null || "".equals(txt)) {
			return 0;
		}
		JSONArray contacts = null;
		try {
			contacts = new JSONArray(txt);
			for (int i = 0, size = contacts.length(); i < size; i++) {
				JSONObject contact = contacts.getJSONObject(i);
				if(!"".equals(contact.getString("phone")) || !"".equals(contact.getString("name"))) {
					if("".equals(contact.getString("phone"))){
						ContactBean bean=new ContactBean();
						bean.name=contact.getString("name");
						bean.isSelected=true;
						selectedContacts.add(bean);
					}
					selectedKeys.put(contact.getString("name"), "");
					selectedKeys.put(contact.getString("phone"), "");
				}
			}
		} catch (JSONException e) {
            e.printStackTrace();
		}
		return contacts == null ? 0 : contacts.length();
	}

	/**
	 * Looks up the views in select_contact_activity and wires their listeners; it loads no data.
	 */
	private void initViews() {
        rootLayout = (RelativeLayout) findViewById(R.id.linearLayout_root);
        applyTheme(rootLayout);
        addedContainer = (CustomLinearLayout)findViewById(R.id.customLinearLayout_contacts);
        addContactLayout = (LinearLayout)findViewById(R.id.ll_add_contact);
        addContactLayout.setOnClickListener(this);
		backButton = (Button) findViewById(R.id.button_back);
		backButton.setOnClickListener(this);

        textNum = (TextView) findViewById(R.id.text_num);
		addButton = (Button) findViewById(R.id.button_contact_add);
		searchEdit = (EditText) findViewById(R.id.editText_search);
		contactList = (ListView) findViewById(R.id.listView_contacts);
		loadingView = (LoadingView) findViewById(R.id.loadingView1);
		loadingView
				.setText(getResources().getString(R.string.readingContact));

		searchEdit.addTextChangedListener(searchWatcher);

		// In single-choice mode the "n/10" counter is hidden.
		if ("1003".equals(catId)) {
		    textNum.setVisibility(View.GONE);
		} else {
		    textNum.setVisibility(View.VISIBLE);
		}

		addButton.setOnClickListener(this);

		contactList.setTextFilterEnabled(true);
		contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
				// position indexes shownContacts, which after filtering is the filtered list. Its
				// beans are the same objects as in allContacts, so toggling isSelected shows in
				// both lists.
				ContactBean bean = shownContacts.get(position);
				CommonUtils.log("click:" + bean.name);
				if (bean.isSelected) {
					bean.isSelected = false;
					selectedContacts.remove(bean);
				} else {
					// Deselecting is always allowed; only a new pick is refused once the cap is
					// reached.
					if (selectedContacts.size() >= maxCount) {
						CommonUtils.showToast(SelectContactActivity.this, "您已经选择了10位联系人");
						return;
					}
					bean.isSelected = true;
					// Single choice: the old picks are dropped, and selectOnly resets the marks of
					// the rows in shownContacts so only this row stays checked.
					if ("1003".equals(catId)) {
						selectedContacts.clear();
						selectOnly(position);
					}
					selectedContacts.add(bean);
				}

				// Code 3 redraws the rows and the counter, and code 7 rebuilds the strip of picked
				// names.
				handler.sendEmptyMessage(3);
				handler.sendEmptyMessage(7);
			}

		});
        noPermissionLayout = (LinearLayout)rootLayout.findViewById(R.id.ll_no_permission);
        setPermissionLayout =  (LinearLayout)rootLayout.findViewById(R.id.ll_set_permission);
        setPermissionLayout.setOnClickListener(this);

	}

    /**
     * If the permission check throws, the permission is treated as granted and the query is tried
     * anyway.
     */
    private boolean hasContactPermission(){
        boolean result = false;
        try {
            result = PermissionChecker.checkSelfPermission(this, android.Manifest.permission.READ_CONTACTS)
                    == PermissionChecker.PERMISSION_GRANTED;
        } catch (Exception e) {
            e.printStackTrace();
            result = true;
		}
        return result;
    }

	/**
	 * Shows the loading view, then queries phone-number rows asynchronously. There is one row per
	 * number, so a contact with two numbers gives two beans. onQueryComplete reads the columns by
	 * index 0 to 3 in this projection's order, so the two must change together.
	 */
	@TargetApi(Build.VERSION_CODES.ECLAIR)
	private void queryContacts() {
		handler.sendEmptyMessage(0);
        Uri phone = Uri
                .parse(ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                        .toString());
        String[] phoneProjection = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, // 联系人姓名
                ContactsContract.CommonDataKinds.Phone.NUMBER, // 联系人号码
                ContactsContract.CommonDataKinds.Phone.PHOTO_ID, // 联系人照片
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID // 联系人id
        };

        ContentResolver resolver = getContentResolver();
        PhoneContactQuery phoneQuery = new PhoneContactQuery(resolver);
        phoneQuery.startQuery(0, null, phone, phoneProjection, null,
                null, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_contact_activity);
		resultIntent = getIntent();
		String txt = resultIntent.getStringExtra("contacts");
		// catId must be set before initViews, which reads it. A missing extra leaves
		// it null, and "1003".equals handles that.
		catId = resultIntent.getStringExtra("catid");
		this.initViews();

        //载入已有的数据
		restoreSelection(txt);

        // restoreSelection has already run, so selectedKeys is filled before the loader checks
        // each row. Without permission, the no-permission layout stays visible until the request
        // succeeds. A refusal leaves it shown, and no query runs.
        if(hasContactPermission()){
            permissionGranted = true;
            noPermissionLayout.setVisibility(View.GONE);
            queryContacts();
        } else {
            permissionGranted = false;
            noPermissionLayout.setVisibility(View.VISIBLE);
            PermissionHelper.requestPermissions(this, new PermissionListener() {
                @Override
                public void onResult(boolean result) {
                    if(result) {
                        permissionGranted = true;
                        noPermissionLayout.setVisibility(View.GONE);
                        queryContacts();
                    }
                }
            }, android.Manifest.permission.READ_CONTACTS);
        }
	}

	/**
	 * Checks only the row at index among shownContacts and clears the others. Beans outside the
	 * current filter keep their marks.
	 */
	public void selectOnly(int index) {
		int len = shownContacts.size();
		for (int i = 0; i < len; i++) {
			if (index == i) {
				shownContacts.get(i).isSelected = true;
			} else {
				shownContacts.get(i).isSelected = false;
			}
		}
	}

	/**
	 * Lists shownContacts. Its filter swaps that reference and tells the list to redraw.
	 */
	class ContactAdapter extends BaseAdapter implements Filterable {
		LayoutInflater inflater;
		ContactViewHolder holder;

		@Override
		public int getCount() {
			if (shownContacts == null) {
				return 0;
			}
			return shownContacts.size();

		}

		@Override
		public Object getItem(int position) {
			return shownContacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@TargetApi(Build.VERSION_CODES.ECLAIR)
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			inflater = LayoutInflater.from(SelectContactActivity.this);
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.select_contact_list_item, null);
				holder = new ContactViewHolder();
				holder.checkView = (ImageView) convertView.findViewById(R.id.imageView_isSelected);
				holder.fromView = (TextView) convertView.findViewById(R.id.textView_contact_from_where);
				holder.nameView = (TextView) convertView.findViewById(R.id.textView_contact_name);
				holder.phoneView = (TextView) convertView.findViewById(R.id.textView_contact_phone);
				holder.iconView = (ImageView) convertView.findViewById(R.id.imageView_contact_icon);
                convertView.setTag(holder);
			}else{
				holder = (ContactViewHolder) convertView.getTag();
			}

			ContactBean bean = shownContacts.get(position);

			// Only the row at phoneHeaderIndex shows the phone-contact label, as a section header.
			if (position == phoneHeaderIndex) {
				holder.fromView.setVisibility(View.VISIBLE);
				holder.fromView.setText(getResources().getString(R.string.phoneContact));
			} else {
				holder.fromView.setVisibility(View.GONE);
			}

			holder.nameView.setText(bean.name);
			holder.phoneView.setText(bean.phone);
			if (bean.bitmap == null) {
				holder.iconView.setImageResource(R.drawable.person_default);
			} else {
				holder.iconView.setImageBitmap(bean.bitmap);
			}
			if (bean.isSelected) {
				holder.checkView.setImageResource(R.drawable.check_box_sel);
			} else {
				holder.checkView.setImageResource(R.drawable.check_box_bg);
			}
			return convertView;
		}

		/**
		 * A new Filter is made on each call; searchWatcher calls it on every text change.
		 * performFiltering runs on the Filter's worker thread and publishResults on the UI thread.
		 * A name matches if it contains the query, ignoring case, so "jo" matches "John" and
		 * "Major", and an empty query yields every contact.
		 */
		@Override
		public Filter getFilter() {
			return new Filter() {

				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					String filterString = constraint.toString().toLowerCase();

					FilterResults results = new FilterResults();

					ArrayList<ContactBean> filterList = new ArrayList<ContactBean>();
					if (allContacts != null && allContacts.size() != 0) {
						for (int i = 0; i < allContacts.size(); i++) {
							if (allContacts.get(i).name.toLowerCase().contains(filterString)) {
								filterList.add(allContacts.get(i));
							}
						}
					}
					results.values = filterList;
					results.count = filterList.size();

					return results;
				}

				@Override
				protected void publishResults(CharSequence constraint,
					FilterResults results) {
					// The filtered list replaces what the adapter reads. An empty result
					// invalidates the list instead of only notifying a change.
					shownContacts = (ArrayList<ContactBean>) results.values;
					if (results.count > 0) {
						notifyDataSetChanged();
					} else {
						notifyDataSetInvalidated();
					}
				}

			};
		}

	}

	class ContactViewHolder {
		ImageView checkView;
		TextView fromView;
		TextView nameView;
		TextView phoneView;
		ImageView iconView;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through closeActivity so the keyboard is hidden, and it sets no result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.closeActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void closeActivity() {
		InputMethodManager inputManager = (InputMethodManager) this
			.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (inputManager.isActive()) {
			inputManager.hideSoftInputFromWindow(searchEdit.getWindowToken(),
				0);
		}
		super.closeActivity();
	}

	@Override
	public void onClick(View v) {
		if (v != backButton && v != addContactLayout) {
			if(v == addButton){
				// The cap and the single choice hold here as they do for a tapped row.
				if (selectedContacts.size() >= maxCount) {
					CommonUtils.showToast(SelectContactActivity.this, "您已经选择了10位联系人");
					return;
				}
				ContactBean bean = new ContactBean();
				// The typed text is trimmed and becomes a name-only pick, so text made only of
				// spaces gives an empty name.
				bean.name = searchEdit.getText().toString().trim();
				bean.isSelected=true;
				if ("1003".equals(catId)) {
					// Earlier picks lose their mark before the list is cleared, so their beans no
					// longer count as selected.
					for (ContactBean old : selectedContacts) {
						old.isSelected = false;
					}
					selectedContacts.clear();
				}
				selectedContacts.add(bean);
				// Clearing the field also fires searchWatcher, which hides the add button and
				// resets the filter to all contacts.
				searchEdit.setText("");
                handler.sendEmptyMessage(7);
				return;
			}
            if(v == setPermissionLayout){
                CommonUtils.hideSoftInput(searchEdit);
                Intent intent = new Intent();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Gingerbread and later open this app's details page in system settings. Froyo and
                // earlier open the older settings screen, with the package name passed as an
                // extra.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.fromParts("package", getPackageName(), null));
                } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                    intent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
                }
                startActivity(intent);
            }
            return;
		}
		if (v == addContactLayout) {
			// Builds [{name, phone, icon}] in selection order, where icon holds the contact id as
			// text. For example, one loaded contact gives
			// {"name":"Ann","phone":"123","icon":"42"}, and a typed name gives an empty icon.
			JSONArray result = new JSONArray();
			try {
				for (int i = 0, size = selectedContacts.size(); i < size; i++) {
					JSONObject contactJson=new JSONObject();
					contactJson.put("name",selectedContacts.get(i).name);
					contactJson.put("phone",selectedContacts.get(i).phone);
					if(selectedContacts.get(i).icon == null || "".equals(selectedContacts.get(i).icon)){
	                    contactJson.put("icon", "");
	                }else {
						contactJson.put("icon", selectedContacts.get(i).icon);
	                }
					result.put(contactJson);
				}
			} catch (JSONException e) {
	            e.printStackTrace();
			}
			// Concatenation uses JSONArray's toString, the same text restoreSelection parses when
			// the screen is opened again.
			resultIntent.putExtra("contacts", ""+result);
			this.setResult(RESULT_OK, resultIntent);
		}
		closeActivity();
	}

	/**
	 * Gets the cursor from the content resolver, then reads it on a new thread, so reading rows
	 * and decoding photos stay off the main thread.
	 */
	private class PhoneContactQuery extends AsyncQueryHandler {

		public PhoneContactQuery(ContentResolver cr) {
			super(cr);
		}

		@Override
		protected void onQueryComplete(int token, Object cookie,
			final Cursor cursor) {
			new Thread() {
				@Override
				public void run() {
					if (cursor != null && cursor.getCount() > 0) {
						cursor.moveToFirst();
						for (int i = 0, size = cursor.getCount(); i < size; i++) {
							cursor.moveToPosition(i);
							// Column indices follow phoneProjection: 0 name, 1 number, 2 photo id,
							// 3 contact id. A null number becomes "".
							String number = cursor.getString(1) == null ? "" : cursor.getString(1).trim();
							String name = cursor.getString(0);
							Long contactId = cursor.getLong(3);
							String photoId = cursor.getString(2);
							ContactBean bean = new ContactBean();

							if (name != null && !"".equals(name)) {
								bean.name = name;
							} else {
								// A contact with no display name is listed under its number.
								bean.name = number;
							}
							bean.phone = number;
							// The contact id is kept as text; the result sends it back as icon.
							bean.icon=""+contactId;

							// A photo is decoded only when the row has a photo id. It is read
							// through the contact's URI built from its id.
							if(!TextUtils.isEmpty(photoId)) {
								Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
								bean.bitmap = BitmapFactory.decodeStream(ContactsContract.Contacts.openContactPhotoInputStream(getContentResolver(), uri));
							}

							// The shown name (the number when there is no display name) and the
							// number are checked independently. A row matches when each appears in
							// any restored entry, not necessarily the same one.
							if(selectedKeys.containsKey(number) && selectedKeys.containsKey(bean.name)){
								bean.isSelected = true;
								selectedContacts.add(bean);
							}
							// Every row is added, including ones just added to selectedContacts,
							// so a matched bean is the same object in both lists. That is why
							// unticking it in the list finds it in selectedContacts.
							allContacts.add(bean);
						}
						// The reference to allContacts is shared, not copied, until the first
						// filter replaces it.
						shownContacts = allContacts;
						handler.sendEmptyMessage(1);
					} else {
						// A null or empty cursor reports no contacts with code 6 instead of
						// showing an empty list.
						handler.sendEmptyMessage(6);
					}
					if (cursor != null) {
						cursor.close();
					}
				}
			}.start();
		}
	}


    /**
     * Feeds CustomLinearLayout one entry per selected contact. That layout passes no convertView,
     * so each getView call inflates a new item.
     */
    class AddedContactAdapter extends BaseAdapter {
        AddedContactHolder holder;
        LayoutInflater inflater;

        @Override
        public int getCount() {
            return selectedContacts.size();
        }

        @Override
        public Object getItem(int position) {
            return selectedContacts.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                if (inflater == null){
                    inflater = LayoutInflater.from(SelectContactActivity.this);
                }
                convertView = inflater.inflate(R.layout.contact_added_item, null);
                holder = new AddedContactHolder();
                holder.container = (LinearLayout) convertView.findViewById(R.id.linearLayout_contact_added_name);
                holder.nameView = (TextView) convertView.findViewById(R.id.textView_contact_added_name);
                convertView.setTag(holder);
            }else{
                holder = (AddedContactHolder)convertView.getTag();
            }

            // 点击后移除该联系人
            final ContactBean bean = selectedContacts.get(position);

            holder.nameView.setText(bean.name);
            holder.container.setOnClickListener(createRemoveListener(holder.container,bean,position));
            return convertView;
        }

        /**
         * Tapping an entry clears the bean's mark and removes it. Codes 7 and 3 then rebuild the
         * strip and redraw the list and counter.
         */
        private View.OnClickListener createRemoveListener(final View container, final ContactBean bean, final int position) {
            return new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    bean.isSelected = false;
                    selectedContacts.remove(bean);
                    handler.sendEmptyMessage(7);
                    handler.sendEmptyMessage(3);
                }
            };
        }
    }
    class AddedContactHolder{
        LinearLayout container;
        TextView nameView;
    }
}
