package cn.ralvitor.ecalendar.myday.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableDataBean;
import cn.ralvitor.ecalendar.bean.EcalendarTableNoteBook;
import cn.ralvitor.ecalendar.common.util.BroadcastUtils;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ETNetworkImageView;
import cn.ralvitor.ecalendar.myday.TodoItemView;
import cn.ralvitor.ecalendar.myday.adapter.ItemDispatcher.ViewHolder;
import cn.weather.cool.R;

public class NoteItem extends ItemView {
	private String plainTitle = "";
	private String sourceNote = "";

	/**
	 * Stores the new HTML as the event title, then broadcasts the notebook widget's
	 * database-changed action.
	 */
	private void updateNoteBook(Context mContext,
			EcalendarTableNoteBook noteBook, String content) {
		CalendarDbManager.getInstance(mContext).updateEventTitle(noteBook.id,
				content);
		BroadcastUtils.sendBroadcastAction(mContext,
				"cn.ralvitor.ecalendar.longshi_ACTION_SUISENT_ACTION_NOTEBOOKWIDGET_DBCHANGED");
	}

	// Rewrites the checkbox tag of one todo item inside the note's HTML and saves it off the UI thread.
	private void toggleCheckbox(final Context mContext, final String strChecked,
			final EcalendarTableNoteBook noteBook, final int index) {
		// The string edit and the background save lock the same bean, so the save never reads
		// sourceTitle in the middle of an edit.
		synchronized (noteBook) {
				StringBuffer buffer = new StringBuffer();
				// Rebuilds the tag exactly as it appears for the item's old state. For example, an
				// unchecked item with content milk gives an input tag of type checkbox carrying
				// only value milk.
				buffer.append("<input type=\"checkbox\" ");

				buffer.append(("checked".equals(strChecked) ? ("checked=\""
						+ strChecked + "\" value=\"") : ("value=\""))
						+ noteBook.todolist.get(index).content + "\"/>");
				String todoItemTag = buffer.toString();
				String replaceValue = "";
				// For a checked item the checked attribute is stripped. For an unchecked one,
				// checked equal to checked is inserted at the space before value, so the milk tag
				// gains that attribute just ahead of its value.
				if (strChecked.equals("checked")) {
					replaceValue = todoItemTag.replaceAll(" checked=\".*?\"",
							"");
				} else {
					StringBuffer stringBuffer = new StringBuffer(
							buffer.toString());
					int valueIndex = stringBuffer.indexOf(" value=");
					stringBuffer.insert(valueIndex, " checked=\"checked\"");
					replaceValue = stringBuffer.toString();
				}
				noteBook.sourceTitle = noteBook.sourceTitle.replace(
						buffer.toString(), replaceValue);
		}
		// The database write runs off the calling thread. sourceTitle is already updated in
		// memory, so a rebind can show the new state before the save finishes.
		new Thread() {

			public void run() {
				super.run();
				synchronized (noteBook) {
					updateNoteBook(mContext, noteBook, noteBook.sourceTitle);
				}
			}
		}.start();

	}

	@Override
	public View getView(final Context mContext, EcalendarTableDataBean data,
			final BaseAdapter adapter, View convertView, boolean todayPage,
			int position) {
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = ((Activity) mContext).getLayoutInflater().inflate(R.layout.myday_timeline_item_newnote, null);
			holder.noteContentText = (TextView) convertView.findViewById(R.id.tv_mydayItem_timeline_noteContent);
			holder.timeText = (TextView) convertView.findViewById(R.id.tv_mydayItem_timeline_noteTime);
			holder.titleText = (TextView) convertView.findViewById(R.id.tv_mydayItem_timeline_titile);
			holder.todoContainer = (LinearLayout) convertView.findViewById(R.id.ll_todolist);

			for (int i = 0; i < 3; i++) {
				TodoItemView item = new TodoItemView(mContext);
				holder.todoContainer.addView(item);
				holder.noteList.add(item);
			}
			holder.pictureImage = (ETNetworkImageView) convertView.findViewById(R.id.iv_pic);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final EcalendarTableNoteBook noteBook = (EcalendarTableNoteBook) data;
		parseSourceTitle(mContext, noteBook);

		resolveSourceNote(mContext, noteBook);

		// This visibility is provisional: the branch below hides the content again when there is
		// no sourceNote, because plainTitle then becomes the title.
		if (TextUtils.isEmpty(plainTitle)) {
			holder.noteContentText.setVisibility(View.GONE);
		} else {
			holder.noteContentText.setVisibility(View.VISIBLE);
		}

		int applicationColor = mContext.getResources().getColor(
				R.color.myday_note_text);
		holder.timeText.setText(data.getHourAndMinute());
		if (TextUtils.isEmpty(sourceNote)) {
			holder.titleText.setText(plainTitle);
			holder.noteContentText.setVisibility(View.GONE);

		} else {
			holder.titleText.setText(sourceNote);
			holder.noteContentText.setText("" + plainTitle);
		}

		if (noteBook.todolist != null && noteBook.todolist.size() > 0) {
			for (int i = 0; i < noteBook.todolist.size() && i < holder.noteList.size(); i++) {
				// The bean, and the item index keyed by the checkbox's id, are stored on the
				// checkbox, so the listener reads the current row's data from the clicked view.
				holder.noteList.get(i).checkBox.setTag(noteBook);
				holder.noteList.get(i).checkBox.setTag(holder.noteList.get(i).checkBox.getId(),i);
				holder.noteList.get(i).checkBox.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						EcalendarTableNoteBook book = (EcalendarTableNoteBook) v.getTag();
						int index = (Integer) v.getTag(v.getId());
						// The old state is read before flipping because toggleCheckbox finds the
						// tag by that old state. The in-memory sourceTitle is changed before
						// notifyDataSetChanged, so the re-parse on rebind picks up the new state.
						String checked = book.todolist.get(index).checked;
						if (checked.equals("checked")) {
							book.todolist.get(index).checked = "check";
						} else {
							book.todolist.get(index).checked = "checked";
						}
						toggleCheckbox(mContext, checked, book, index);
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				});
				holder.noteList.get(i).setContent(noteBook.todolist.get(i).content);
				holder.noteList.get(i).setCheckBox(noteBook.todolist.get(i).checked.equals("checked"));
				holder.noteList.get(i).setVisibility(View.VISIBLE);
			}
			// Hides the unused slots; with three or more items this loop does not run.
			for (int j = noteBook.todolist.size(); j < 3; j++) {
				holder.noteList.get(j).setVisibility(View.GONE);
			}
		} else {
			for (int j = 0; j < holder.noteList.size(); j++) {
				holder.noteList.get(j).setVisibility(View.GONE);
			}
		}

		if (noteBook.picList != null && noteBook.picList.size() > 0) {
			holder.pictureImage.setVisibility(View.VISIBLE);
			// Only the first picture is shown, with the blank drawable as placeholder.
			holder.pictureImage.setImageUrl(noteBook.picList.get(0).path,R.drawable.blank);
		} else {
			holder.pictureImage.setVisibility(View.GONE);
		}
		return convertView;
	}

	// Falls back to a voice or picture label when the note has no text of its own.
	public void resolveSourceNote(Context mContext, EcalendarTableNoteBook note) {
		int countImage = (note.picList == null ? 0 : note.picList.size());
		int countVoice = (note.voiceList == null ? 0 : note.voiceList.size());
		this.sourceNote = note.sourceNote;
		// With no text of its own, a note with voice only gets the voiceNote label and one with
		// pictures only gets the picNote label. A note with both, or with neither, gets an empty
		// string.
		if (TextUtils.isEmpty(note.sourceNote)) {
			if (countVoice > 0 && countImage <= 0) {
				this.sourceNote = mContext.getString(R.string.voiceNote);
			} else if (countVoice <= 0 && countImage > 0) {
				this.sourceNote = mContext.getString(R.string.picNote);
			} else {
				this.sourceNote = "";
			}
		}
	}

	public void parseSourceTitle(Context mContext, EcalendarTableNoteBook note) {
		String sourceTitle = note.sourceTitle;
		if (sourceTitle.contains("<inputs")) {
			note.todolist = CommonUtils.parseTodoList(sourceTitle);
			this.plainTitle = sourceTitle.replaceAll("<inputs.*?</inputs>", "");
		}
		this.plainTitle = CommonUtils.toPlainText(sourceTitle.replaceAll("(<.*?>)|\n", "")).trim();
	}
}
