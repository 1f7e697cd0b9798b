package cn.ralvitor.ecalendar.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.CharacterStyle;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import cn.ralvitor.ecalendar.bean.NoteBookTodoBean;
import cn.ralvitor.ecalendar.manager.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

/**
 *
 * @description 支持富文本EditText
 */
public class MyRichEditText extends EditText implements NoteImageLoader.OnImageLoadedListener {

	// 加粗，斜体，下划线Toggle按钮
	private ToggleButton boldToggle;
	private ToggleButton italicsToggle;
	private ToggleButton underlineToggle;

	// 负责处理该对象其中事件的接口实例
	private RichEditTextListener listener = null;

	private Hashtable<String, String> mediaIds = new Hashtable<>();
	/**
	 * Keyed by loader source. An entry is added only in onImageLoaded, once a usable bitmap is
	 * shown, and is removed in pruneImageSpans when that image leaves the kept range.
	 */
	private Map<String, NoteImageLoader> imageSpans = new HashMap<>();

	/**
	 * Passed to every fromHtml call that parses img tags here; insertVideo passes null instead.
	 */
	public RichEditImageGetter imageGetter;

	/**
	 * 该接口内声明回调函数，供此RichEditText的调用者来实现
	 */
	public interface RichEditTextListener {

		// 当ImageSpan被删除后需要做的工作
		public void onImageRemoved(String imagePath);

		/**
		 * Called with the path of a tapped ViewDrawableSpan.
		 */
		public void onRecordClick(String recordPath);

		// 当VideSpan被删除后需要做的工作
		public void onVideoRemoved(String videoPath);

		public void onBlankClick();

		public void onTodoClick(TodoSpan span);

	}

	public MyRichEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public MyRichEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public MyRichEditText(Context context) {
		super(context);
		initView();
	}

	// 统一的初始化操作
	private void initView() {
		this.imageGetter = new RichEditImageGetter(this.getContext(), this);

		// The minimum height is the screen height less 115dp in pixels, so the editor fills most
		// of the screen even when it is empty.
		this.setMinHeight(getResources().getDisplayMetrics().heightPixels - CommonUtils.dipToPx(getContext(), 115.0F));

		// 初始化listener
		addTextChangedListener(new StyleTextWatcher());

		// Lets the view take taps and focus, so onTouchEvent and the selection callbacks are
		// driven.
		setClickable(true);
		setFocusable(true);
	}

	/**
	 * 手动释放已加载的图片
	 */
	public void releaseImageSpans() {
		// Only releases each loader; the entries stay in imageSpans and their spans stay in the
		// text.
		Iterator<Entry<String, NoteImageLoader>> iterator = imageSpans.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, NoteImageLoader> entry = iterator.next();
			NoteImageLoader imageLoader = entry.getValue();
			if (imageLoader != null) {
				imageLoader.release();
			}
		}
	}

	/**
	 * 释放不在指定范围内的图片，并重新加载范围内的图片
	 */
	public void pruneImageSpans(int start, int length) {

		Spanned text = getText();
		Editable editable = getEditableText();
		// The second argument is passed straight through as the end offset of the query. Loaders
		// whose spans overlap it are the ones to keep; if there are none, the method returns
		// without releasing anything.
		NoteImageLoader[] imageLoaders = text.getSpans(start, length, NoteImageLoader.class);
		if (imageLoaders.length == 0) {
			return;
		}
		// Starts from every cached source and strikes out the ones still in range. For example,
		// with a, b and c cached and only b in range, a and c are released.
		ArrayList<String> toRelease = new ArrayList<>(imageSpans.keySet());

		for (NoteImageLoader loader : imageLoaders) {
			String target = loader.getSource();
			if (!TextUtils.isEmpty(target) && imageSpans.containsKey(target)) {
				toRelease.remove(target);
			}
		}

		Iterator<String> iterator = toRelease.iterator();
		while (iterator.hasNext()) {
			String key = iterator.next();
			// Only the ImageSpan is removed from the text; the loader span stays, so the image can
			// be shown again when a later prune reloads it.
			NoteImageLoader loader = imageSpans.remove(key);
			ImageSpan imageSpan = loader.getImageSpan();
			editable.removeSpan(imageSpan);
			loader.release();
		}

		System.gc();

		// Every loader in range is loaded again with this view as its callback; results come back
		// through onImageLoaded, which re-lays the ImageSpan.
		for (NoteImageLoader loader : imageLoaders) {
			loader.load(this);
		}
	}

	/**
	 * Parses html off the main thread. uiHandler gets what 11 before the thread starts and what 15
	 * after the parsed result has been posted.
	 */
	public void convertInBackground(final Activity activity, final String html, final Handler uiHandler) {
		uiHandler.sendEmptyMessage(11);
		Thread t = new Thread() {
			@Override
			public void run() {
				super.run();
				Looper.prepare();
				Message msg = handler.obtainMessage();
				msg.what = 1;
				// The worker thread only builds the Spanned; the view itself is changed only
				// inside handler.
				msg.obj = HtmlConverter.fromHtml(html, imageGetter, null, activity);
				handler.sendMessage(msg);
				uiHandler.sendEmptyMessage(15);
			}

		};
		t.start();
	}

	/**
	 * A no-argument Handler binds to the looper of the thread that builds this view, so append
	 * runs there rather than on the worker thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:

				append((Spanned) msg.obj);
			}
		}
	};

	/**
	 * Lays the loaded ImageSpan over the same range as the loader span and caches the loader under
	 * its source.
	 */
	@Override
	public void onImageLoaded(NoteImageLoader imageLoader) {
		ImageSpan span = imageLoader.getImageSpan();
		if (span != null) {
			BitmapDrawable bd = (BitmapDrawable) span.getDrawable();
			Bitmap bmp = bd.getBitmap();
			if (bmp != null && !bmp.isRecycled()) {
				Editable editable = getText();
				int start = editable.getSpanStart(imageLoader);
				int end = editable.getSpanEnd(imageLoader);
				// A start of -1 means the loader span is no longer in the text, for example
				// because it was deleted while loading. Such an image is neither shown nor cached.
				if (start <= -1) {
					return;
				}
				if (end < start) {
					return;
				}
				String key = imageLoader.getSource();
				imageSpans.put(key, imageLoader);
				editable.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	public void removeTodoSpan(TodoSpan span, ArrayList<NoteBookTodoBean> todos) {
		Editable edit = getEditableText();
		int start = edit.getSpanStart(span);
		int end = edit.getSpanEnd(span);
		getEditableText().delete(start, end);
		edit.removeSpan(span);
		if (todos != null && todos.size() > 0) {
			insertTodos(todos);
		}
	}

	public void insertImage(String path, Activity activity) {
		int currentIndex = Selection.getSelectionEnd(getText());
		Spanned span = null;
		if (path.startsWith("http:") || path.startsWith("https:")) {
			if (path.contains(".static.images.example")) {
				span = HtmlConverter
						.fromHtml("<img src=\"" + path + "!w480.jpg" + "\"/> ", imageGetter, null, activity);
			} else {
				span = HtmlConverter.fromHtml("<img src=\"" + path + "\"/> ", imageGetter, null, activity);
			}
		} else {
			span = HtmlConverter.fromHtml("<img src=\"" + "file://" + path + "\"/> ", imageGetter, null, activity);
		}
		// With no selection the selection end is -1, which is clamped to 0 so the insert goes at
		// the start.
		if (currentIndex > 0) {
		} else {
			currentIndex = 0;
		}

		getText().insert(currentIndex, span);
		// The newline goes at currentIndex + 1, one character past the insertion point. That is
		// just after the image only if the image takes one character.
		getText().insert(currentIndex + 1, "\n");
	}

	public void addMediaMapping(String path, String mediaId) {
		if (mediaId != null) {
			if (!path.startsWith("http:") && !path.startsWith("https:")) {
				mediaIds.put("file://" + path, mediaId);
			} else {
				mediaIds.put(path, mediaId);
			}
		}
	}

	/**
	 * Wraps path and mediaId in a video/source tag and inserts the parsed result at the selection
	 * end. No image getter is passed because there is no img tag.
	 */
	public void insertVideo(String path, String mediaId, Activity activity) {
		StringBuffer buffer = new StringBuffer()
				.append("<video controls=\"controls\">").append(path.startsWith("http:") ? "<source src=\""
						: "<source src=\"file://").append(path).append("\"")
				.append(" media_id=\"").append(mediaId).append("\"").append("/>").append("</video>");

		int currentIndex = Selection.getSelectionEnd(getText());
		Spanned span = HtmlConverter.fromHtml(buffer.toString(), null, null, activity);
		getText().insert(currentIndex, span);
	}

	public void insertTodos(ArrayList<NoteBookTodoBean> todos) {

	}

	/**
	 * Returns "" for empty text; otherwise wraps the converted HTML in a div carrying a
	 * jallalor-format attribute.
	 */
	public String getTextHTML() {
		String noteHTML = "";
		if (getText() != null && getText().length() > 0) {
			noteHTML = "<div jallalor-format='limited'>"
					+ new HtmlConverter(mediaIds).toHtml(getText()) + "</div>";
		}
		return noteHTML;
	}

	// 得到该EditText的Spanned富文本内容
	public Spanned getSpannedText() {
		return getText();
	}

	// 得到该EditText的String内容
	public String getStringText() {
		return getText().toString();
	}

	// 给该EditText加粗按钮绑定按钮动作
	public void setBoldToggleButton(ToggleButton boldToggle) {
		this.boldToggle = boldToggle;
		this.boldToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// applyStyle codes are 0 for bold, 1 for italic and 2 for underline.
				applyStyle(0);
			}

		});
	}

	// 给该EditText斜体按钮绑定按钮动作
	public void setItalicsToggleButton(ToggleButton italicsToggle) {
		this.italicsToggle = italicsToggle;
		this.italicsToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				applyStyle(1);
			}

		});
	}

	// 设置该EditText的事件回调
	public void setRichEditTextListener(RichEditTextListener listener) {
		this.listener = listener;
	}

	// 为该EditText设置Spanned富文本
	public void setSpannedText(Spanned content) {
		setText(content);
	}

	// 为该EditText设置String
	public void setStringText(String content) {
		setText(content);
	}

	// 给该EditText下划线按钮绑定按钮动作
	public void setUnderlineToggleButton(ToggleButton underlineToggle) {
		this.underlineToggle = underlineToggle;
		this.underlineToggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				applyStyle(2);
			}

		});
	}

	/**
	 * Toggles one style over the selection. If any matching span overlaps the selection, every
	 * such span is removed whole; otherwise one span is added over exactly the selection. For
	 * example, selecting 3..8 inside a bold span 0..10 removes bold from all of 0..10.
	 */
	private void applyStyle(int style) {
		int selectionStart = getSelectionStart();
		int selectionEnd = getSelectionEnd();

		int start = selectionStart;
		int end = selectionEnd;
		// 若选择文本时候是从右边选到左边，则交换两下标的值
		if (selectionStart > selectionEnd) {
			start = selectionEnd;
			end = selectionStart;
		}

		// An empty selection does nothing here; typing with a toggle on is handled by
		// StyleTextWatcher instead.
		if (end > start) {
			Editable text = getText();
			boolean hasStyle = false;
			switch (style) {
			case 0:
				// 获取选中区域的所有StyleSpan
				StyleSpan[] spans = text.getSpans(start, end, StyleSpan.class);
				for (int i = 0; i < spans.length; i++) {
					// 若已有加粗样式，则移除
					if (spans[i].getStyle() == Typeface.BOLD) {
						text.removeSpan(spans[i]);
						hasStyle = true;
					}
				}
				if (!hasStyle) {
					StyleSpan bold = new StyleSpan(Typeface.BOLD);
					// EXCLUSIVE_INCLUSIVE lets text typed at the span's end take the style, but
					// not text typed at its start.
					text.setSpan(bold, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				break;
			case 1:
				StyleSpan[] spans2 = text.getSpans(start, end, StyleSpan.class);
				for (int i = 0; i < spans2.length; i++) {
					if (spans2[i].getStyle() == Typeface.ITALIC) {
						text.removeSpan(spans2[i]);
						hasStyle = true;
					}
				}
				if (!hasStyle) {
					StyleSpan italic = new StyleSpan(Typeface.ITALIC);
					text.setSpan(italic, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				break;
			case 2:
				// Every UnderlineSpan overlapping the selection counts, since underline has no
				// variants to filter.
				UnderlineSpan[] spans3 = text.getSpans(start, end, UnderlineSpan.class);
				for (int i = 0; i < spans3.length; i++) {
					text.removeSpan(spans3[i]);
					hasStyle = true;
				}
				if (!hasStyle) {
					UnderlineSpan underline = new UnderlineSpan();
					text.setSpan(underline, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
				}
				break;
			default:
				return;
			}
			// Reselects the normalised range, so a right-to-left selection comes back as
			// start..end.
			setSelection(start, end);
		}
	}

	/**
	 * On delete, this finds the range about to be removed and tells the listener about images and
	 * records in it before super deletes the text.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN) {
			int imageStart = Selection.getSelectionStart(getText());
			int end = Selection.getSelectionEnd(getText());
			// A collapsed caret removes the character before it. At offset 0 nothing can be
			// deleted, so the method returns false without calling super.
			if (imageStart >= end) {
				imageStart = end - 1;
				if (imageStart < 0) {
					return false;
				}
			}

			// 获取该位置的所有ImageSpan
			NoteImageLoader[] spans = getText().getSpans(imageStart, end, NoteImageLoader.class);
			for (NoteImageLoader loader : spans) {
				System.out.println("ob=" + loader.toString());
				if (listener != null) {
					// 去掉文件前缀和缩略图后缀，得到原始路径
					String path = loader.getSource().replace("file://", "");
					path = path.replaceAll("\\.w.*?\\.jpg", "");
					path = path.replaceAll("!w.*?\\.jpg", "");
					listener.onImageRemoved(path);
				}
			}

			ViewDrawableSpan[] records = getText().getSpans(imageStart, end, ViewDrawableSpan.class);
			for (ViewDrawableSpan record : records) {
				if (listener != null) {
					listener.onVideoRemoved(record.getPath().replace("file://", ""));
				}
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Sets each toggle from the styles in effect. With a caret, the character before it is
	 * checked. With a selection, a style counts only if one span covers the whole selection, so
	 * bold spans 2..4 and 4..8 leave bold unchecked for a selection of 2..6.
	 */
	@Override
	public void onSelectionChanged(int selStart, int selEnd) {

		boolean hasBold = false;
		boolean hasItalics = false;
		boolean hasUnderline = false;

		// 获取选中区域前一个字符的样式
		if (selStart > 0 && selStart == selEnd) {

			// A caret at 0 with no selection falls to the else branch, where getSpans(0, 0) finds
			// only spans touching the start.
			CharacterStyle[] spans = getText().getSpans(selStart - 1, selStart, CharacterStyle.class);

			for (int i = 0; i < spans.length; i++) {
				if (spans[i] instanceof StyleSpan) {
					if (((StyleSpan) spans[i]).getStyle() == Typeface.BOLD) {
						hasBold = true;
					} else if (((StyleSpan) spans[i]).getStyle() == Typeface.ITALIC) {
						hasItalics = true;
					} else if (((StyleSpan) spans[i]).getStyle() == Typeface.BOLD_ITALIC) {
						hasItalics = true;
						hasBold = true;
					}
				} else if (spans[i] instanceof UnderlineSpan) {
					hasUnderline = true;
				}
			}
		} else {
			// 获取选中区域的样式
			CharacterStyle[] spans = getText().getSpans(selStart, selEnd, CharacterStyle.class);

			for (int i = 0; i < spans.length; i++) {
				if (spans[i] instanceof StyleSpan) {
					if (((StyleSpan) spans[i]).getStyle() == Typeface.BOLD) {
						if ((getText().getSpanStart(spans[i]) <= selStart) && getText().getSpanEnd(spans[i]) >= selEnd) {
							hasBold = true;
						}
					} else if (((StyleSpan) spans[i]).getStyle() == Typeface.ITALIC) {
						if ((getText().getSpanStart(spans[i]) <= selStart) && getText().getSpanEnd(spans[i]) >= selEnd) {
							hasItalics = true;
						}
					} else if (((StyleSpan) spans[i]).getStyle() == Typeface.BOLD_ITALIC) {
						if ((getText().getSpanStart(spans[i]) <= selStart) && getText().getSpanEnd(spans[i]) >= selEnd) {
							hasItalics = true;
							hasBold = true;
						}
					}
				} else if (spans[i] instanceof UnderlineSpan) {
					if ((getText().getSpanStart(spans[i]) <= selStart) && getText().getSpanEnd(spans[i]) >= selEnd) {
						hasUnderline = true;
					}
				}
			}

		}
		// 若该区域有加粗样式则对应的按钮显示为按下状态，否则为正常状态
		if (boldToggle != null) {
			if (hasBold) {
				boldToggle.setChecked(true);
			} else {
				boldToggle.setChecked(false);
			}
		}

		// 若该区域有斜体样式则对应的按钮显示为按下状态，否则为正常状态
		if (italicsToggle != null) {
			if (hasItalics) {
				italicsToggle.setChecked(true);
			} else {
				italicsToggle.setChecked(false);
			}
		}

		// 若该区域有下划线样式则对应的按钮显示为按下状态，否则为正常状态
		if (underlineToggle != null) {
			if (hasUnderline) {
				underlineToggle.setChecked(true);
			} else {
				underlineToggle.setChecked(false);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// On finger up, the touch point is turned into a text offset. Padding is subtracted and
		// scroll is added to reach layout coordinates, then the line and the offset within that
		// line are found.
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP) {
			Spanned spanned = getText();
			int x = (int) event.getX();
			int y = (int) event.getY();

			x -= getTotalPaddingLeft();
			y -= getTotalPaddingTop();

			x += getScrollX();
			y += getScrollY();

			Layout layout = getLayout();
			int line = layout.getLineForVertical(y);
			int off = layout.getOffsetForHorizontal(line, x);

			// The first ViewDrawableSpan at that offset is reported as a record click; otherwise a
			// blank click is reported. super runs in both cases, so the caret still moves.
			ViewDrawableSpan[] viewDrawableSpans = spanned.getSpans(off, off, ViewDrawableSpan.class);
			if(viewDrawableSpans != null && viewDrawableSpans.length > 0){
				ViewDrawableSpan span = viewDrawableSpans[0];
				String path = span.getPath();
				if(listener != null){
					listener.onRecordClick(path);
				}
			}else{
				if(listener != null){
					listener.onBlankClick();
				}
			}

		}
		return super.onTouchEvent(event);
	}

	// 若文字发生变化，响应该动作，为其设置对应样式
	private class StyleTextWatcher implements TextWatcher {
		@Override
		public void afterTextChanged(Editable editable) {
			// 获取当前光标所在位置
			int cursor = Selection.getSelectionStart(getText());

			if (cursor < 0)
				cursor = 0;

			// 获取当前光标前一个字符的所有CharacterStyle
			if (cursor > 0) {
				StyleSpan boldSpan = null;
				StyleSpan italicsSpan = null;
				UnderlineSpan underlineSpan = null;
				// Only plain BOLD and ITALIC spans are picked up here, not BOLD_ITALIC. If several
				// spans match, the last one found wins.
				CharacterStyle[] characterStyles = editable.getSpans(cursor - 1, cursor, CharacterStyle.class);
				// 找到这些CharacterStyle中的StyleSpan与UnderlineSpan
				for (int i = 0; i < characterStyles.length; i++) {
					if (characterStyles[i] instanceof StyleSpan) {
						if (((StyleSpan) characterStyles[i]).getStyle() == Typeface.BOLD) {
							boldSpan = (StyleSpan) characterStyles[i];
						} else if (((StyleSpan) characterStyles[i]).getStyle() == Typeface.ITALIC) {
							italicsSpan = (StyleSpan) characterStyles[i];
						}
					} else if (characterStyles[i] instanceof UnderlineSpan) {
						underlineSpan = (UnderlineSpan) characterStyles[i];
					}
				}
				// 为光标处文字设置上对应的样式
				if (null != boldToggle) {
					if (boldToggle.isChecked() && boldSpan == null) {
						editable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), cursor - 1, cursor,
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					} else if (!boldToggle.isChecked() && boldSpan != null) {
						int boldStart = editable.getSpanStart(boldSpan);
						int boldEnd = editable.getSpanEnd(boldSpan);
						editable.removeSpan(boldSpan);
						// Each half is re-added only if it is non-empty, so typing at a span's
						// edge does not leave zero-length spans.
						if (boldStart <= cursor - 1) {
							editable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), boldStart, cursor - 1,
									Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						}
						if (boldEnd > cursor) {
							editable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), cursor, boldEnd,
									Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						}
					}
				}
				if (null != italicsToggle) {
					if (italicsToggle.isChecked() && italicsSpan == null) {
						editable.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), cursor - 1, cursor,
								Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					} else if (italicsToggle != null && !italicsToggle.isChecked() && italicsSpan != null) {
						int italicsStart = editable.getSpanStart(italicsSpan);
						int italicsEnd = editable.getSpanEnd(italicsSpan);
						editable.removeSpan(italicsSpan);
						if (italicsStart <= cursor - 1) {
							editable.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), italicsStart, cursor - 1,
									Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						}
						if (italicsEnd > cursor) {
							editable.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), cursor, italicsEnd,
									Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						}
					}
				}
				if (null != underlineToggle) {
					if (underlineToggle.isChecked() && underlineSpan == null) {
						editable.setSpan(new UnderlineSpan(), cursor - 1, cursor, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
					} else if (underlineToggle != null && !underlineToggle.isChecked() && underlineSpan != null) {
						int underlineStart = editable.getSpanStart(underlineSpan);
						int underlineEnd = editable.getSpanEnd(underlineSpan);
						editable.removeSpan(underlineSpan);
						if (underlineStart <= cursor - 1) {
							editable.setSpan(new UnderlineSpan(), underlineStart, cursor - 1,
									Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						}
						if (underlineEnd > cursor) {
							editable.setSpan(new UnderlineSpan(), cursor, underlineEnd,
									Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
						}
					}
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
	}

	private OnClickListener spanClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Spanned spanned = getText();
			int off = getSelectionStart();
			ViewDrawableSpan[] viewDrawableSpans = null;
			TodoSpan[] todoSpans = null;
			if (off >= 1) {
				viewDrawableSpans = spanned.getSpans(off, off + 1, ViewDrawableSpan.class);
				if (viewDrawableSpans == null || viewDrawableSpans.length <= 0) {
					viewDrawableSpans = spanned.getSpans(off - 1, off, ViewDrawableSpan.class);
				}
			} else {
				// At caret 0 only the first character is checked.
				viewDrawableSpans = spanned.getSpans(0, 1, ViewDrawableSpan.class);
			}

			if (viewDrawableSpans != null && viewDrawableSpans.length > 0) {
				ViewDrawableSpan span = viewDrawableSpans[0];
				String path = span.getPath();
				CommonUtils.log("i", "MyRichEditText", "record_path:" + path);
				if (listener != null) {
					listener.onRecordClick(path);
				}
			} else {
				if (off >= 1) {
					todoSpans = spanned.getSpans(off, off + 1, TodoSpan.class);
					if (todoSpans == null || todoSpans.length <= 0) {
						todoSpans = spanned.getSpans(off - 1, off, TodoSpan.class);
					}
				} else {
					todoSpans = spanned.getSpans(0, 1, TodoSpan.class);
				}
				if (todoSpans != null && todoSpans.length > 0) {
					TodoSpan span = todoSpans[0];
					if (listener != null) {
						listener.onTodoClick(span);
					}
				} else {
					if (listener != null) {
						listener.onBlankClick();
					}
				}
			}
		}
	};
}
