/*
 * Shows one notebook entry as read-only HTML in a WebView, with an audio player panel below it.
 * The constructor inflates the layout and sets up the WebView. It then loads the row by id into
 * the shared bean and renders it. Rendering rewrites the entry's stored HTML: img, video and
 * inputs tags become local or network images, tappable audio cards and checkbox tables, and
 * attached pictures not already embedded are appended. Page taps call back through the JavaScript
 * bridge named imagelistner, which opens the image viewer or posts to the handler so audio starts
 * from the handler's thread.
 */
package cn.ralvitor.ecalendar.tools.notebook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.ralvitor.ecalendar.WebViewActivity;
import cn.ralvitor.ecalendar.bean.EcalendarTableNoteBook;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.customviews.ETWebView;
import cn.ralvitor.ecalendar.common.customviews.imageviewer.ImageViewer;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.ImageLoader;
import cn.weather.cool.R;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RecordsOldDataView extends LinearLayout{
	/**
	 * Message code that the handler maps to playAudio.
	 */
	private final int AUDIO_PLAY=1;
	private Activity activity;
	private View oldView;
	private NotebookPlayerFragment playerFragment = null;
	private ETWebView webView;
	private String originalTitle="";
	private LinearLayout recordLayout;
	/**
	 * When true, a finished download starts playback of the downloaded source.
	 */
	private boolean isAutoPlay=false;
	private EcalendarTableNoteBook bean;
	/**
	 * -1 means no note; the constructor then skips loading and rendering.
	 */
	private int noteId=-1;
	private FragmentManager fragmentManager;
	private String newTitle = "";//传出文本
	private String sourceContent = "";//原始文本
	/**
	 * Replaced in the constructor by the display width in pixels and passed to resolveImage.
	 */
	private int screenWidth = 320;
	private int imageMaxWidth=320;
	private ImageLoader imageLoader=null;
	/**
	 * Raw input tags collected in document order by the latest processMedia run; the list is
	 * cleared at the start of each run.
	 */
	private ArrayList<String> inputTagName;
	/**
	 * Running checkbox number shared by all checkbox tables of one render, reset to 0 by
	 * processMedia.
	 */
	private int inputIndex=0;
	/**
	 * The order matters: initWebView must run before setData, which loads HTML into webView, and
	 * loadNoteById fills the same bean that setData renders and processMedia rewrites.
	 */
	public RecordsOldDataView(Activity activity,int noteID,FragmentManager fragmentManager) {
		super(activity);
		this.activity=activity;
		this.noteId=noteID;
		this.fragmentManager=fragmentManager;
		oldView= activity.getLayoutInflater().inflate(R.layout.records_olddata_view, null);
		screenWidth=getResources().getDisplayMetrics().widthPixels;
		bean=new EcalendarTableNoteBook();
		initWebView();
		if(noteID!=-1){
			loadNoteById(this.noteId);
			setData(bean);
		}
	}
	/**
	 * 点击图片、音频
	 *
	 */
	public class JavascriptInterface{
		/**
		 * Scans picList by substring, so the last path containing imgName wins; the viewer
		 * receives every path, including ones marked deleted, plus that index. Any exception, such
		 * as a null picList, is caught and printed.
		 */
		public void openImage(String imgName) {
			if (TextUtils.isEmpty(imgName)) return;
			try {
				int size=bean.picList.size();
				String[] paths = new String[size];
				int position=-1;
				String curPath="";
				for (int i = 0; i <size; i ++) {
					paths[i]=bean.picList.get(i).path;
					curPath=paths[i];
					if(curPath.contains(imgName)){
						position=i;
					}
				}
				if(position==-1) return;
				Intent intent =new Intent(activity,ImageViewer.class);
				intent.putExtra("pic_paths", paths);
				intent.putExtra("isAddNoteActivity",false);
				intent.putExtra("position", position);
				activity.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * Plays the first voice path that contains the name. Bridge calls arrive on a WebView
		 * background thread, so playback is handed to the handler instead of touching the fragment
		 * here.
		 */
		public void openAudio(String audioName) {
			if (TextUtils.isEmpty(audioName)) return;
			String curPath;
			for (int i = 0,size=bean.voiceList.size(); i <size; i ++) {
				curPath=bean.voiceList.get(i).path;
				if(curPath.contains(audioName)){
					Message msg=new Message();
					msg.what=AUDIO_PLAY;
					msg.obj=bean.voiceList.get(i).path;
					handler.sendMessage(msg);
					break;
				}
			}

		}
	}
	/**
	 * Bound to the thread that constructs the view, so playAudio runs there.
	 */
	Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AUDIO_PLAY:
				playAudio((String) msg.obj);
				break;
			default:
				break;
			}
		};
	};
	/**
	 * 组装音频HTML
	 * @param src 音频地址
	 */
	private String buildAudioHtml(final String src) {
		StringBuffer html = new StringBuffer();
		String name = getFileName(src);
		String title ="";
		String sizeStr ="";
		for (int i = 0, size =bean.voiceList.size(); i <size; i ++) {
			if (bean.voiceList.get(i).path.contains(name)) {
				if (!TextUtils.isEmpty(bean.voiceList.get(i).name)) {
					title = bean.voiceList.get(i).name;
				}else {
					title = name;
				}
				try {
					// A size that does not parse leaves the size line empty.
					sizeStr = CommonUtils.formatFileSize(Long.valueOf(bean.voiceList.get(i).size));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
		}
		html.append("<table style='border:1px solid #ccc;border-radius:4px; text-align:center;'" +
				"onclick=window.imagelistner.openAudio('"+ name +"') " +
				" width='100%'>" +
				"<tr><td width='40px' rowspan='2'><img width='32px' src='file:///android_asset/audio.png'/></td>" +
				"<td style='color:black;padding-top:6px;text-align:left;word-break:break-all;'>"+ title +
				"</td><td width='26px' rowspan='2'>" +
				"<img width='14px' src='file:///android_asset/arrow.png' /></td></tr>" +
				"<tr><td style='color:#888;font-size:14px;padding-bottom:6px;text-align:left;word-break:break-all;'>" + sizeStr +
				"</td></tr></table><br>");
		return html.toString();
	}
	/**
	 * 播放音频
	 * @param url
	 */
	private void playAudio(String url){
		// The fragment is created lazily and added into ll_record_old, so taps while it exists
		// only swap the source.
		if(playerFragment==null){
			playerFragment = new NotebookPlayerFragment();
			playerFragment.setListener(new NotebookPlayerFragment.PlayerListener() {
				@Override
				public void onCompletion() {
					// Tearing down and nulling the fragment makes the next playAudio build a fresh
					// one.
					FragmentTransaction ft = fragmentManager.beginTransaction();
					ft.remove(playerFragment);
					ft.commitAllowingStateLoss();
					playerFragment = null;
					recordLayout.setVisibility(View.GONE);
				}
				@Override
				public void onDownloadSuccessed(String source) {
					if(isAutoPlay){
						playAudio(source);
					}
				}

				@Override
				public void onDownload() {
					CommonUtils.showToast(activity, R.string.downloading_record);
				}
			});
			recordLayout.setVisibility(View.VISIBLE);
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.add(R.id.ll_record_old, playerFragment);
			ft.commitAllowingStateLoss();
		}
		// On success, togglePlay runs 100 ms later rather than immediately; fragment commits run
		// asynchronously.
		boolean isSuccess=playerFragment.setAudioSource(url);
		if (isSuccess) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					playerFragment.togglePlay();
				}
			}, 100);
		} else {
			// A rejected source removes the panel the same way as completion.
			FragmentTransaction ft = fragmentManager.beginTransaction();
			ft.remove(playerFragment);
			ft.commitAllowingStateLoss();
			playerFragment = null;
			recordLayout.setVisibility(View.GONE);
		}
	}
	/**
	 * 从文件url获取文件名
	 */
	private String getFileName(String url) {
		if(url.contains("?")){
			url = url.substring(0, url.indexOf("?"));
		}
		try {
			url = URLDecoder.decode(url, "utf-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url.substring(url.lastIndexOf("/")+1);
	}

	/**
	 * A null note renders nothing. The page holds the derived title, a date and time line, a rule,
	 * the entry body, and then appended attachment pictures.
	 */
	private void setData(EcalendarTableNoteBook note) {
		if(note!=null){
			originalTitle=note.title;
			StringBuffer html = new StringBuffer();
			html.append(""
					+ "<html>"
					+ "<head><meta name=\"viewport\" content=\"initial-scale=1.0,width=device-width\" /> <meta charset=\"utf-8\" /><title>天气万年历</title>"
					+ "<style>"
					+ "img{margin:0 0 5px 0;padding:0;} "
					+ "</style>"
					+ "</head>"
					+ "<body>"
					+ ""
					+ "<div style='word-wrap:break-word;"
					+ " font-size:18px;"
					+ " margin:5px 10px 10px 10px;"
					+ " line-height:1.4;"
					+ " color:#4f4f4f;'>");
			newTitle = getNoteText(note);
			sourceContent = CommonUtils.toPlainText(note.title.replaceAll("(<.*?>)|\n", ""));
			//标题
			html.append("<div style='margin:0;"
					+ " padding-top:2px;"
					+ " font-size:24px;"
					+ "line-height:1.4;"
					+ " color:#333;'>" + newTitle + "</div>");
			//日期
			html.append("<div style='color:#999;"
					+ " margin:2px 0 12px 0;"
					+ "font-size:16px;'>"+note.syear+"-"+CommonUtils.formatTwoDigits(note.smonth)+"-"+CommonUtils.formatTwoDigits(note.sdate)+"  "+CommonUtils.formatTime(note.shour,note.sminute)+"</div>");
			//正文
			html.append("<hr style='height:1px;background:#ededed;border:0;"
					+ " margin:0 0 12px 0;'/>");
			// The entry counts as a link only if its trimmed text starts with "http" and the URL
			// pattern finds a match; the whole title then becomes the anchor text and href.
			boolean isConnectNote=false;
			if(note.title.trim().startsWith("http")){
				String linkRegex = "[a-zA-z]+://[^\\s]*";
				Pattern pattern = Pattern.compile(linkRegex);
				Matcher linkMatch = pattern.matcher(note.title);
				isConnectNote=linkMatch.find();
			}
			// The note passed here is the same object as bean, so the title appended next is
			// already rewritten; the returned keys are image sources already embedded in the body.
			Hashtable<String, String> imageSources=processMedia(note.title);
			html.append((isConnectNote ? "<a href=\"" + note.title + "\">" + note.title + "</a>" : note.title));
			html.append("<br/>");
			//图片
			int picCount=note.picList==null?0:note.picList.size();
			if(picCount>0){
				for(int i=0;i<picCount;i++){
					// Pictures with action "D" are skipped.
					if(note.picList.get(i).action.equals("D")){
						continue;
					}
					final String src=note.picList.get(i).path;
					// Only pictures not already embedded are appended. An empty resolve[0] means
					// no local copy: resolve[1] is shown as a network image, and a background
					// thread downloads resolve[1] with target resolve[2].
					if(!imageSources.containsKey(src)){
						NoteImageHelper imageHelper = NoteImageHelper.getInstance();
						final String resolve[] = imageHelper.resolveImage(src, AppConstants.iconDir,screenWidth);
						if (!resolve[0].equals("")) {
							html.append(buildImageHtml(resolve[0], false));
						}
						else {
							html.append(buildImageHtml(resolve[1], true));
							new Thread() {
								public void run() {
									if (imageLoader == null) {
										imageLoader = new ImageLoader(AppConstants.iconDir);
									}
									imageLoader.downloadImage(resolve[1], resolve[2]);
								}
							}.start();
						}

					}
				}

			}

			html.append("</div></body></html>");
			CommonUtils.log(html.toString());
			// An empty base URL is passed and no history URL.
			webView.loadDataWithBaseURL("", html.toString(), "text/html",
					"UTF-8", null);
		}
	}

	/**
	 * 替换图片、音频、待办HTML，并收集已处理的图片地址
	 *
	 * @param data
	 *            编辑的Html数据
	 */
	private Hashtable<String, String> processMedia(String data) {
		Hashtable<String, String> imageSources = new Hashtable<String, String>();
		if (TextUtils.isEmpty(data)) return imageSources;
		Pattern pattern = Pattern.compile("<img.*?>",
				Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(data);
		Pattern srcPattern = Pattern.compile("src=\".*?\"");
		Matcher attributeMatcher;
		NoteImageHelper imageHelper = NoteImageHelper.getInstance();
		while (matcher.find()) {
			final String img = matcher.group();
			attributeMatcher = srcPattern.matcher(img);
			String source = "";
			if (attributeMatcher.find()) {
				source = attributeMatcher.group();
				source = source.substring(5, source.length() - 1);
				source = source.replace("file://", "");
				source=source.replaceAll("\\.w.*?\\.jpg", "");
				source=source.replaceAll("!w.*?\\.jpg", "");
				if (!source.startsWith("http:") && !source.startsWith("https:")) {
					final String resolve[] = imageHelper.resolveImage(source, AppConstants.iconDir,screenWidth);
					bean.title = bean.title.replace(img,buildImageHtml(resolve[0], false));
				}else if(source.startsWith("http://static.suishenyun.net")||source.startsWith("http://store.zhwnl.cn")||source.contains(".static.suishenyun.net")){
					final String resolve[] = imageHelper.resolveImage(source, AppConstants.iconDir,screenWidth);

					if (!resolve[0].equals("")){
						bean.title = bean.title.replace(img, buildImageHtml(resolve[0], false));
					}else {
						bean.title = bean.title.replace(img, buildImageHtml(resolve[1], true));
						new Thread() {
							public void run() {
								if (imageLoader == null) {
									imageLoader = new ImageLoader(AppConstants.iconDir);
								}
								imageLoader.downloadImage(resolve[1], resolve[2]);
							}
						}.start();
					}
				}else{
					continue;
				}
				// The key is the cleaned source, compared in setData with raw picList paths.
				imageSources.put(source, source);
			}
		}

		// Video tags become audio cards. Remote sources are left untouched unless they contain the
		// static-host fragment tested below.
		pattern = Pattern.compile("<video.*?</video>",
				Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(data);
		while (matcher.find()) {
			final String video = matcher.group();
			attributeMatcher = srcPattern.matcher(video);
			if (attributeMatcher.find()) {
				String source = attributeMatcher.group();
				source = source.substring(5, source.length() - 1);
				source = source.replace("file://", "");
				if(!source.contains(".static.suishenyun.net")&&(source.startsWith("http:")||source.startsWith("https:"))) continue;
				bean.title = bean.title.replace(video,buildAudioHtml(source));
			}
		}
		// `pattern` is reused for single input tags. Each input's state is "checked" if the tag
		// text contains that word, else "check", and its value attribute becomes the row label.
		pattern = Pattern.compile("<inputs.*?</inputs>",Pattern.CASE_INSENSITIVE);
		matcher = pattern.matcher(data);
		pattern = Pattern.compile("<input .*?/>");
		attributeMatcher = Pattern.compile("value=\".*?\"").matcher("");
		if(inputTagName==null){
			inputTagName=new ArrayList<String>();
		}else{
			inputTagName.clear();
		}
		inputIndex=0;
		while (matcher.find()) {
			ArrayList<String> dataList=new ArrayList<String>();
			ArrayList<String> inputChecked=new ArrayList<String>();
			final String table=matcher.group();
			Matcher inputMatcher=pattern.matcher(table);
			while(inputMatcher.find()){
				String input=inputMatcher.group();
				inputTagName.add(input);
				String checked=input.contains("checked")?"checked":"check";
				inputChecked.add(checked);
				attributeMatcher.reset(input);
				if(attributeMatcher.find()){
					String value=attributeMatcher.group();
					// Strips the 7-character `value="` and the closing quote, e.g. `value="Buy
					// milk"` gives `Buy milk`.
					value=value.substring(7, value.length()-1);
					dataList.add(value);
				}
			}
			bean.title = bean.title.replace(table, buildCheckboxHtml(dataList,inputChecked));
		}
		return imageSources;
	}
	/**
	 * 组装复选框HTML
	 * @param data 数据集合
	 * @param state 当前数据状态
	 * @return 当前替换后的HTML
	 */
	private String buildCheckboxHtml(ArrayList<String> data,ArrayList<String> state) {
		StringBuffer html = new StringBuffer();
		html.append("<table style='border:1px solid #ccc;" +
				"border-radius:4px; text-align:center;' " +
				"width='100%'>");
		for(int j=0;j<data.size();j++){
			String inputState="";
			//保存选中状态
			if("checked".equals(state.get(j))){
				// Copies the stored checked state into the display checkbox.
				inputState="checked=\"checked\"";
			}
			html.append("<tr><td width='36px' style='padding-top:6px;padding-bottom:6px;' onclick=window.imagelistner.onClickCheck('"+inputIndex+"')>" +
					"<input type=\"checkbox\" "+inputState+"/>" +
					"</td><td style='color:black;text-align:left;'>" +data.get(j) +
					"</td></tr>");
			inputIndex++;
		}

		html.append("</table><br>");
		return html.toString();
	}
	/**
	 * 组装图片HTML
	 *
	 * @param src
	 *            图片地址
	 * @param isNetwork
	 *            是否网络图片
	 */
	private String buildImageHtml(final String src, final boolean isNetwork) {
		StringBuffer html = new StringBuffer();

		html.append("<img style=\"max-width:"+imageMaxWidth+"px\" onclick=window.imagelistner.openImage('"+getFileName(src).replaceAll("\\.w.*?\\.jpg", "").replaceAll("!w.*?\\.jpg", "")+"') src=\"").append(isNetwork ? "" : "file://").append(src).append("\">");

		return html.toString();
	}
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void initWebView() {
		recordLayout=(LinearLayout)oldView.findViewById(R.id.ll_record_old);
		webView=(ETWebView)oldView.findViewById(R.id.webview_olddata);
		JavascriptInterface jsInterface=new JavascriptInterface();
		webView.addJavascriptInterface(jsInterface, "imagelistner");
		jsInterface.openImage(null);
		jsInterface.openAudio(null);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Intent intent;
				if (url != null&&url.startsWith("tel:")) {
					intent = new Intent(Intent.ACTION_DIAL,
							Uri.parse(url));
				} else if (url !=null && url.startsWith("mailto:")) {
					intent = new Intent(Intent.ACTION_SENDTO,
							Uri.parse(url));
				} else {
					intent = new Intent(activity,
							WebViewActivity.class);
					intent.putExtra("webUrl", url);
				}
				activity.startActivity(intent);
				return true;
			}
		});
	}
	/**
	 * 根据笔记内容生成显示的标题
	 *
	 * @param note note实体
	 */
	private String getNoteText(EcalendarTableNoteBook note) {
		String title = "";
		int picSize=note.picList==null?0:note.picList.size();
		if (note.note.equals("")) {
			boolean todo=note.title.contains("<inputs");
			if (note.voiceList.size() <= 0 && picSize > 0 && !todo) {
				title = activity.getString(R.string.picNote);
			} else if (note.voiceList.size() > 0 && picSize <= 0 && !todo) {
				title = activity.getString(R.string.voiceNote);
			} else if (note.voiceList.size() <= 0 && picSize <= 0 && todo){
				title = activity.getString(R.string.todoNote);
			}else{
				title = activity.getString(R.string.notitleNote);
			}
		} else {
			title = note.getContent(note.note);
		}
		return title;
	}
	/**
	 * Copies the first row into bean by fixed column positions, which must match the query's
	 * column order, then parses the data JSON into bean. If no row is found, bean keeps its
	 * defaults.
	 */
	private void loadNoteById(int noteId){
		CalendarDbManager dbManager = CalendarDbManager.getInstance(activity);
		Cursor cursor = dbManager.queryEventByIdNotDeleted(noteId);
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				bean.id=cursor.getInt(0);//通过id来查找
				bean.sid = cursor.getString(1);
				bean.flag = cursor.getInt(2);
				bean.isSyn = cursor.getInt(3);
				bean.tx = cursor.getLong(4);
				bean.lineType= cursor.getInt(5);
				bean.title = cursor.getString(6);
				bean.note = cursor.getString(7);
				bean.catId = cursor.getInt(8);
				bean.syear = cursor.getInt(12);
				bean.smonth = cursor.getInt(13);
				bean.sdate = cursor.getInt(14);
				bean.shour = cursor.getInt(15);
				bean.sminute = cursor.getInt(16);
				bean.data = cursor.getString(25);
				bean.otherData = cursor.getString(26);
				bean.time = cursor.getLong(27);
				bean.jsonStringToBean(bean.data);
			}
		}else{
			if(cursor==null) return;
		}
		cursor.close();
	}
	/**
	 * oldView is inflated without a parent and not added to this layout, so callers show the
	 * returned view.
	 */
	public View getOldView(){
		return oldView;
	}


	/**
	 * Empty until setData has rendered a note.
	 */
	public String getNewTitle() {
		return newTitle;
	}
	public String getSourceContent(){
		return sourceContent;
	}
}
