/*
 * Shows a lot result whose fields arrive as intent extras, and from its more menu either shares it
 * or saves it as a notebook record. initViews copies the extras into fields and text views, and
 * those same fields later feed the share text, the share URL and the saved note's title. Saving
 * takes two steps: menu item 1 opens NoteBookGroupActivity to pick a category, then
 * onActivityResult passes the returned catid to saveResultToNoteBook, which fills a note and hands
 * it to saveNoteBook for insertion and refresh.
 */
package cn.ralvitor.ecalendar.tools.wongtaisin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.EcalendarTableNoteBook;
import cn.ralvitor.ecalendar.common.EFragmentActivity;
import cn.ralvitor.ecalendar.common.MenuPopup;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.ScreenShot;
import cn.ralvitor.ecalendar.manager.CalendarDbManager;
import cn.ralvitor.ecalendar.manager.RefreshManager;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.tools.notebook.NoteBookGroupActivity;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.weather.cool.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ResultActivity extends EFragmentActivity
{
  private TextView backgroundText;
  private TextView careerText;
  private Context context;
  private TextView familyText;
  private TextView friendshipText;
  private TextView fortuneText;
  /**
   * Read in onCreate, with -1 when the extra is absent; used only in the share URL.
   */
  int qianId;
  private String qianNumber;
  private String qianSign;
  private String qianTime;
  private String qianTopic;
  private String qianWord;
  /**
   * Replaced in initViews by the "others" extra; display and save read indexes 0 to 9, so it needs
   * at least ten entries.
   */
  private String[] others = new String[0];
  private TextView relocationText;
  private TextView selfText;
  ShareDialog shareDialog;
  private TextView wealthText;
  private TextView marriageText;
  private TextView healthText;
  /**
   * Rebuilt on each tap of the more button; positions 0 and 1 match the cases in
   * menuClickListener.
   */
  String[] menuItems;
  private TextView poemText;
  private TextView timeText;
  private TextView titleText;
  private TextView wordText;
  private TextView yearText;
  private RelativeLayout layout;
  private Button backButton;
  private Button moreButton;
  private String background;
  /**
   * Formats the current day as eight digits, year then month then day, for the share URL.
   */
  DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
  /**
   * The request code passed in case 1 and checked in onActivityResult.
   */
  private final int REQUEST_CODE = 100;

  /**
   * Builds a note stamped with the current moment in catId, the category returned from the picker,
   * and a title that joins every result field with <br> separators.
   */
  private void saveResultToNoteBook(int catId)
  {
    EcalendarTableNoteBook note = new EcalendarTableNoteBook();
    Calendar c = Calendar.getInstance();
    note.catId = catId;
    note.syear = c.get(Calendar.YEAR);
    // Calendar.MONTH counts from 0, so adding 1 stores months as 1 to 12.
    note.smonth = (c.get(Calendar.MONTH) + 1);
    note.sdate = c.get(Calendar.DATE);
    note.shour = c.get(Calendar.HOUR_OF_DAY);
    note.sminute = c.get(Calendar.MINUTE);
    // The n fields copy the s fields, so both describe the same moment.
    note.nyear = note.syear;
    note.nmonth = note.smonth;
    note.ndate = note.sdate;
    note.nhour = note.shour;
    note.nminute = note.sminute;
    note.time = c.getTimeInMillis();
    note.update_time = System.currentTimeMillis();
    note.lineType = 1;
    note.sub_catid = 0;
    note.isRing = 0;
    // others[0] to others[9] follow the same label order as the text views set in initViews.
    note.title = ("黄大仙灵签  第" + qianNumber + " " + qianTime + "<br><br>第" + qianNumber + " " + qianSign + "签<br><br>签题：" + this.qianTopic + "<br>签词：" + this.qianWord + "<br>签文背景：" + this.background + "<br>流年：" + this.others[0] + "<br>事业：" + this.others[1] + "<br>财富：" + this.others[2] + "<br>自身：" + this.others[3] + "<br>家庭：" + this.others[4] + "<br>姻缘：" + this.others[5] + "<br>移居：" + this.others[6] + "<br>命运：" + this.others[7] + "<br>健康：" + this.others[8] + "<br>友谊：" + this.others[9]);
    saveNoteBook(note);
  }

  private void saveNoteBook(EcalendarTableNoteBook note)
  {
    CalendarDbManager dbm = CalendarDbManager.getInstance(getApplicationContext());
    // data is serialised after flag and isSyn are set but before otherData and id, so only the
    // former are in place when beanToJsonString runs.
    note.flag = 5;
    note.isSyn = 0;
    note.data = note.beanToJsonString();
    note.otherData = "huangdaxianqian";
    long result = dbm.insertEvent(note);
    // A result of -1 is treated as failure and skips the id, the refresh notice and the toast.
    if (result != -1L)
    {
      // The returned row id is narrowed to int before it is passed to the refresh notice.
      note.id = ((int)result);
      RefreshManager.getInstance(getApplicationContext()).updateNotice(note.id, note.flag, note.lineType, note.sub_catid);
      CommonUtils.showToast(getApplicationContext(), "灵签保存到记录成功");
    }
  }

  private void initViews()
  {
    this.layout = ((RelativeLayout)findViewById(R.id.layout_wongtaisin_result));
    applyTheme(this.layout);
    this.backButton = ((Button)findViewById(R.id.btn_back));
    this.backButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        ResultActivity.this.finish();
      }
    });
    this.moreButton = ((Button)findViewById(R.id.btn_more));
    this.moreButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        ResultActivity.this.menuItems = new String[] { ResultActivity.this.getString(R.string.btn_share), ResultActivity.this.getString(R.string.wongtaisin_save) };
        new MenuPopup(ResultActivity.this, ResultActivity.this.menuItems, ResultActivity.this.menuClickListener).show(ResultActivity.this.moreButton);
      }
    });
    poemText = (TextView) findViewById(R.id.qian);
    timeText = (TextView) findViewById(R.id.qian_time);
    titleText = (TextView) findViewById(R.id.qianti);
    wordText = (TextView) findViewById(R.id.qianci);
    backgroundText = (TextView) findViewById(R.id.beijing);
    yearText = (TextView) findViewById(R.id.liunian);
    careerText = (TextView) findViewById(R.id.shiye);
    wealthText = (TextView) findViewById(R.id.caifu);
    selfText = (TextView) findViewById(R.id.zishen);
    familyText = (TextView) findViewById(R.id.jiating);
    marriageText = (TextView) findViewById(R.id.yinyuan);
    relocationText = (TextView) findViewById(R.id.yiju);
    fortuneText = (TextView) findViewById(R.id.mingyun);
    healthText = (TextView) findViewById(R.id.jiankan);
    friendshipText = (TextView) findViewById(R.id.youyi);
    // Extra keys are taken from WongTaiSinView.columnNames entries 2 to 6, so the sender must use
    // the same keys.
    qianNumber = getIntent().getStringExtra(WongTaiSinView.columnNames[2]);
    qianSign = getIntent().getStringExtra(WongTaiSinView.columnNames[3]);
    qianTopic = getIntent().getStringExtra(WongTaiSinView.columnNames[4]);
    qianWord = getIntent().getStringExtra(WongTaiSinView.columnNames[5]);
    background = getIntent().getStringExtra(WongTaiSinView.columnNames[6]);
    qianTime = getIntent().getStringExtra("time");
    others = getIntent().getStringArrayExtra("others");
    poemText.setText("第" + qianNumber + " " + qianSign + "签");
    timeText.setText(qianTime);
    // Html.fromHtml renders each label in a fixed colour, followed by the raw field text.
    titleText.setText(Html.fromHtml("<font color=\"#00334d\">签题：</font>" + qianTopic));
    wordText.setText(Html.fromHtml("<font color=\"#00334d\">签词：</font>" + qianWord));
    backgroundText.setText(Html.fromHtml("<font color=\"#00334d\">签文背景：</font>" + background));
    yearText.setText(Html.fromHtml("<font color=\"#00334d\">流年：</font>" + others[0]));
    careerText.setText(Html.fromHtml("<font color=\"#00334d\">事业：</font>" + others[1]));
    wealthText.setText(Html.fromHtml("<font color=\"#00334d\">财富：</font>" + others[2]));
    selfText.setText(Html.fromHtml("<font color=\"#00334d\">自身：</font>" + others[3]));
    familyText.setText(Html.fromHtml("<font color=\"#00334d\">家庭：</font>" + others[4]));
    marriageText.setText(Html.fromHtml("<font color=\"#00334d\">姻缘：</font>" + others[5]));
    relocationText.setText(Html.fromHtml("<font color=\"#00334d\">移居：</font>" + others[6]));
    fortuneText.setText(Html.fromHtml("<font color=\"#00334d\">命运：</font>" + others[7]));
    healthText.setText(Html.fromHtml("<font color=\"#00334d\">健康：</font>" + others[8]));
    friendshipText.setText(Html.fromHtml("<font color=\"#00334d\">友谊：</font>" + others[9]));
  }

  AdapterView.OnItemClickListener menuClickListener = new AdapterView.OnItemClickListener()
  {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
      // Positions past the current menu list are ignored.
      if (position >= ResultActivity.this.menuItems.length)
        return;
      switch (position)
      {
      default:
        break;
      case 0:
        // The share dialog is created on first use and reused afterwards.
        if (ResultActivity.this.shareDialog == null)
          ResultActivity.this.shareDialog = new ShareDialog(ResultActivity.this);
        // The screenshot runs 100 ms later through handler, on the thread that created it.
        ResultActivity.this.handler.postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            ScreenShot.saveScreenshot(ResultActivity.this);
          }
        }
        , 100L);
        StringBuilder sb = new StringBuilder("黄大仙灵签  第" + ResultActivity.this.qianNumber + "签 " + ResultActivity.this.qianSign + "\n");
        sb.append("签题" + ResultActivity.this.qianTopic + "\n");
        sb.append("签词" + ResultActivity.this.qianWord);
        // The dialog is given the screenshot path under tempDir and a URL built from today's date
        // and qianId.
        ResultActivity.this.shareDialog.setShareInfo("天气万年历——黄大仙灵签", sb.toString(), AppConstants.tempDir + "shot.jpg", getShareUrl());
        ResultActivity.this.shareDialog.show();
        ResultActivity.this.handler.postDelayed(new Runnable()
        {
          @Override
          public void run()
          {
            ScreenShot.saveScreenshot(ResultActivity.this);
          }
        }
        , 100L);
        break;
      case 1:
        // Opens the notebook group picker; its result comes back through onActivityResult under
        // REQUEST_CODE.
        Intent intent = new Intent(ResultActivity.this.context, NoteBookGroupActivity.class);
        intent.putExtra("isAdd", true);
        intent.putExtra("choose", true);
        ResultActivity.this.startActivityForResult(intent, REQUEST_CODE);
      }
    }
  };

  public String getShareUrl()
  {
    // The query carries gl as the yyyyMMdd day and id as qianId, which is -1 when no qianId extra
    // was given.
    return "http://share.app.example/chouqian/index.html?" + "gl=" + this.dateFormat.format(Calendar.getInstance().getTime()) + "&id=" + this.qianId;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent intent)
  {
    super.onActivityResult(requestCode, resultCode, intent);
    // Cancelled picks and other requests save nothing.
    if ((resultCode != Activity.RESULT_OK) || (requestCode != REQUEST_CODE) || (intent == null))
      return;
    // A missing catid extra falls back to category 0.
    saveResultToNoteBook(intent.getIntExtra("catid", 0));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_wongtaisin_result);
    this.qianId = getIntent().getIntExtra("qianId", -1);
    // context must be set before any menu tap, since case 1 builds its Intent from it.
    this.context = this;
    initViews();
  }

  /**
   * A bare Handler bound to the Looper of the creating thread, used only to delay the screenshot
   * runnables.
   */
  Handler handler = new Handler()
  {
  };
}
