/*
 * Shows one day's almanac as an Android view: the solar date, week number, lunar date and zodiac
 * image, the suitable and unsuitable activities, clash, five-element and 28-mansion entries, the
 * fetal-spirit and Pengzu lines, the god directions, and a grid of link entries. Most content is
 * computed locally in refreshAlmanac from the day's cycle numbers plus a database lookup. Beans
 * fetched from the network are stored in almanacCache through the handler. The year, month and day
 * fields drive every refresh, and setDate or setAlmanacTime change them and redraw. With
 * successful fetches, successive requestAlmanacData calls alternate between cached or network data
 * and locally computed data, steered by needNetRefresh.
 */
package cn.ralvitor.ecalendar.tools.almanac;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralvitor.ecalendar.bean.AdDex24Bean;
import cn.ralvitor.ecalendar.bean.AdDex24ListBean;
import cn.ralvitor.ecalendar.bean.AlmanacBean;
import cn.ralvitor.ecalendar.common.ApplicationManager;
import cn.ralvitor.ecalendar.common.AppConstants;
import cn.ralvitor.ecalendar.common.CalendarPreferences;
import cn.ralvitor.ecalendar.common.ScreenShot;
import cn.ralvitor.ecalendar.common.customviews.GridViewInScrollView;
import cn.ralvitor.ecalendar.manager.AlmanacDatabase;
import cn.ralvitor.ecalendar.manager.CommonUtils;
import cn.ralvitor.ecalendar.manager.HttpManager;
import cn.ralvitor.ecalendar.weather.AlmanacFetcher;
import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;
import cn.ralvitor.ecalendar.tools.share.ShareDialog;
import cn.psea.sdk.PeacockManager;
import cn.weather.cool.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;

public class AlmanacView extends RelativeLayout implements View.OnClickListener {
	private GridViewInScrollView adGrid;
	private View topLayout;
	private ImageView zodiacImage;
	private TextView weekText, lunarDateText, monthText, dayLunarText, weekNumText, dayText;
	private TextView yiText, jiText, chongText, wuxingText, xingxiuText, taishenText, pengzuText;
	/**
	 * Network beans keyed by formatDateKey strings such as "2013-1-20". They are written only from
	 * the handler, and an existing entry is never replaced or removed.
	 */
	private HashMap<String, AlmanacBean> almanacCache;
	private TextView fuDirectionText, caiDirectionText, shengDirectionText, xiDirectionText;
	/**
	 * Solar date currently shown. The month is 1-based, with January as 1, unlike Calendar.MONTH.
	 */
	public int year, month, day;
	private String[] godDirections;
	private Activity activity;
	private CnNongLiManager nongLiManager;
	private ShareDialog shareDialog;
	private AlmanacBean almanacBean;
	/**
	 * True means the next requestAlmanacData call looks for cached or network data; false means it
	 * recomputes the local almanac instead. The handler flips it on msgCached and msgRefresh, and
	 * setDate resets it to true.
	 */
	private boolean needNetRefresh = true;
	private AdAdapter adAdapter;
	private ArrayList<AlmanacLinkHandler> adItems;
	private PeacockManager peacockManager;

	/**
	 * Message codes: msgLoaded only caches a background fetch, msgCached displays cached or
	 * freshly fetched data, msgNetError shows a toast, and msgRefresh redraws local data.
	 */
	private final int msgLoaded = 102;
	private final int msgCached = 103;
	private final int msgNetError = 104;
	private final int msgRefresh = 105;

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that builds
	 * the view. Worker threads post beans here, so cache writes and view updates all happen on
	 * that one thread.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == msgLoaded) {
				AlmanacBean resultBean = (AlmanacBean) msg.obj;
				String date = msg.getData().getString("date");
				//缓存黄历，下次直接使用
				if (resultBean != null && !almanacCache.containsKey(date)) {
					resultBean.getYiJi();
					almanacCache.put(date, resultBean);
				}
				return;
			}

			if (msg.what == msgCached) {
				// The flip happens before the null check below, so the next request runs
				// msgRefresh even when no bean was shown.
				needNetRefresh = !needNetRefresh;
				AlmanacBean resultBean;
				String date = formatDateKey(year, month, day);
				// When the shown date is already cached, any bean carried in msg.obj is ignored.
				if (almanacCache.containsKey(date)) {
					resultBean = almanacCache.get(date);
				} else {
					//黄历数据可能没有
					resultBean = (AlmanacBean) msg.obj;
					if (resultBean == null) {
						return;
					}
					resultBean.getYiJi();
					//缓存黄历，下次直接使用
					almanacCache.put(date, resultBean);
				}
				setAlmanacData(resultBean);
				return;
			}

			if (msg.what == msgNetError) {
				CommonUtils.showToast(activity, R.string.almanac_net_error);
				return;
			}

			// Sets needNetRefresh back to true, so the call after this one asks for cached or
			// network data again.
			if (msg.what == msgRefresh) {
				needNetRefresh = !needNetRefresh;
				refreshAlmanac();
			}

		};
	};

	/**
	 * A flag of 0 builds the views at once; any other value defers initViews by 200 ms through
	 * postDelayed. Until initViews runs the widget fields are null, so methods that touch them,
	 * such as setDate, rely on it having run.
	 */
	public AlmanacView(Activity activity, int y, int m, int d, int flag) {
		super(activity);
		this.activity = activity;
		year = y;
		month = m;
		day = d;
		almanacCache = new HashMap<>();
		if (flag != 0) {
			postDelayed(new Runnable() {
				
				@Override
				public void run() {
					initViews();
				}
			}, 200);
		} else {
			initViews();
		}
	}

	/**
	 * Inflates the layout into this view and binds the widgets. It then starts a background fetch
	 * that only fills almanacCache, draws the date header and the locally computed almanac, and
	 * loads the link grid on another thread.
	 */
	public void initViews() {
		peacockManager = PeacockManager.getInstance(activity, AppConstants.exitPageDir);
		nongLiManager = new CnNongLiManager();
		View view = LayoutInflater.from(activity).inflate(R.layout.view_almanac, this);
		weekText = (TextView) view.findViewById(R.id.gtime_week);
		monthText = (TextView) view.findViewById(R.id.gtime_acient_month);
		dayLunarText = (TextView) view.findViewById(R.id.gtime_acient_day);
		weekNumText = (TextView) view.findViewById(R.id.tv_weeknum);
		lunarDateText = (TextView) view.findViewById(R.id.ntime);

		yiText = (TextView) view.findViewById(R.id.tx_yi);
		jiText = (TextView) view.findViewById(R.id.tx_ji);

		chongText = (TextView) view.findViewById(R.id.tx_chongsha);
		wuxingText = (TextView) view.findViewById(R.id.tx_wuxing);
		xingxiuText = (TextView) view.findViewById(R.id.tx_xingxiu);
		taishenText = (TextView) view.findViewById(R.id.tx_taishen);
		pengzuText = (TextView) view.findViewById(R.id.tx_pengzu);

		view.findViewById(R.id.layout_compass).setOnClickListener(this);

		fuDirectionText = (TextView) view.findViewById(R.id.tv_dirct_fu);
		caiDirectionText = (TextView) view.findViewById(R.id.tv_dirct_cai);
		shengDirectionText = (TextView) view.findViewById(R.id.tv_dirct_sheng);
		xiDirectionText = (TextView) view.findViewById(R.id.tv_dirct_xi);

		dayText = (TextView) view.findViewById(R.id.tv_date);
		adGrid = (GridViewInScrollView) view.findViewById(R.id.gv_ad);
		// Stays hidden until getAdFromNet's worker has filled the adapter and shown the grid on
		// the UI thread.
		adGrid.setVisibility(View.GONE);
		zodiacImage = (ImageView) findViewById(R.id.iv_shenxiao);
		topLayout = findViewById(R.id.ll_top);

		Typeface typeFace = Typeface.createFromAsset(activity.getApplicationContext().getAssets(),
				"font_gongli.ttf");
		dayText.setTypeface(typeFace);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
			view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		// Builds the same key that requestAlmanacData later checks, so a finished fetch lets that
		// call take the cached branch.
		loadAlmanacFromNet(formatDateKey(year, month, day));
		refreshDateViews();
		refreshAlmanac();
		getAdFromNet();
	}

	/**
	 * 刷新年月日，生肖，农历，星期
	 */
	private void refreshDateViews() {
		// The month is converted to Calendar's zero-based form; WEEK_OF_YEAR then follows the
		// default locale's week rules.
		Calendar c = Calendar.getInstance();
		c.set(year, month - 1, day);
		String weekStr = getWeekDayName(year, month, day);
		weekText.setText(CommonUtils.convertText(weekStr));
		weekNumText.setText(String.format(activity.getString(R.string.almanac_week), c.get(Calendar.WEEK_OF_YEAR)));
		// The conversion result is read by position: [0] picks the animal and the zodiac image,
		// [1] and [2] are the 1-based lunar month and day turned into indexes, [3], [4] and [5] go
		// through cyclicalm for the year, month and day labels, and [6] equal to 1 adds the
		// R.string.run prefix.
		long[] lunar = nongLiManager.calGongliToNongli(year, month, day);
		String animal = nongLiManager.AnimalsYear((int) lunar[0]);// 生肖
		String yearRabbit = nongLiManager.cyclicalm((int) lunar[3]) + animal + "年";// 农历 兔年
		int lunarMonth = (int) lunar[1] - 1;
		int lunarDate = (int) lunar[2] - 1;
		// Stored in a field so getShareContent can repeat the lunar month and day.
		lunarText = CnNongLiManager.lunarMonth[lunarMonth] + CnNongLiManager.lunarDate[lunarDate];
		lunarDateText.setText(yearRabbit + " " + (lunar[6] == 1 ? activity.getString(R.string.run) : "") + lunarText);
		monthText.setText(CommonUtils.convertText(nongLiManager.cyclicalm((int) lunar[4]) + "月"));
		dayLunarText.setText(CommonUtils.convertText(nongLiManager.cyclicalm((int) lunar[5]) + "日"));
		dayText.setText("" + day);
		zodiacImage.setImageResource(getZodiacDrawable((int) lunar[0]));
	}

	/**
	 * 设置黄历相关的内容
	 */
	private void setAlmanacData(AlmanacBean result) {
		// Blank or whitespace-only text shows R.string.zanwu; otherwise the untrimmed text is
		// shown. trim is called on result.yi and result.ji, so neither may be null.
		yiText.setText(!TextUtils.isEmpty(result.yi.trim()) ? result.yi : activity.getString(R.string.zanwu));
		jiText.setText(!TextUtils.isEmpty(result.ji.trim()) ? result.ji : activity.getString(R.string.zanwu));
		chongText.setText(result.chong);
		wuxingText.setText(result.wuxing);
		xingxiuText.setText(result.xingxiu);
		taishenText.setText(result.meiritaisheng);
		pengzuBaiji = result.pengzubaiji;
		// Pengzu text holds the stem line and the branch line joined by one space, as
		// getPengzuBaiji builds it. With fewer than two parts the old text stays.
		String[] pengzuParts = pengzuBaiji.split(" ");
		if (pengzuParts.length >= 2) {
			pengzuText.setText(pengzuParts[0] + "\n \n" + pengzuParts[1]);
		}
		godDirections = almanacBean.zhushenfangwei.split("&");
		// Indexes 0, 2, 6 and 1 follow the entry order of getGodDirections: wealth, fortune, life
		// gate and joy.
		caiDirectionText.setText(getGodDirection(0));
		fuDirectionText.setText(getGodDirection(2));
		shengDirectionText.setText(getGodDirection(6));
		xiDirectionText.setText(getGodDirection(1));
	}

	/**
	 * Returns "" for an index past the split array, so a shorter direction string leaves the view
	 * blank instead of throwing.
	 */
	public String getGodDirection(int index) {
		if (index < godDirections.length) {
			return godDirections[index];
		}
		return "";
	}
	/**
	 * 刷新本地计算的黄历数据，如星宿，诸神方位
	 */
	public void refreshAlmanac() {
		// Recomputes everything from the current year, month and day without the network. yi and
		// ji come from AlmanacDatabase, keyed by the month and day cycle values, and the other
		// fields are generated below and written onto that same bean.
		long[] lunar = nongLiManager.calGongliToNongli(year, month, day);
		almanacBean = AlmanacDatabase.getInstance(activity).getDayAlmanac((int) lunar[4], (int) lunar[5], activity);
		yiText.setText(!TextUtils.isEmpty(almanacBean.yi.trim()) ? almanacBean.yi : activity.getString(R.string.zanwu));
		jiText.setText(!TextUtils.isEmpty(almanacBean.ji.trim()) ? almanacBean.ji : activity.getString(R.string.zanwu));
		// 本地生成
		almanacBean.chong = getChongSha((int) lunar[5]);
		almanacBean.wuxing = getWuxingJianChu((int) lunar[4], (int) lunar[5]);
		almanacBean.pengzubaiji = getPengzuBaiji((int) lunar[5]);
		almanacBean.meiritaisheng = getTaishen((int) lunar[5]);
		// 28星宿
		almanacBean.xingxiu = getXingXiu((int) lunar[5]);
		almanacBean.zhushenfangwei = getGodDirections((int) lunar[5]);

		chongText.setText(almanacBean.chong);
		wuxingText.setText(almanacBean.wuxing);
		xingxiuText.setText(almanacBean.xingxiu);
		taishenText.setText(almanacBean.meiritaisheng);
		pengzuBaiji = almanacBean.pengzubaiji;
		// Split the same way as in setAlmanacData, but here the two lines are separated by one
		// empty line.
		String[] pengzuParts = pengzuBaiji.split(" ");
		if (pengzuParts.length >= 2) {
			pengzuText.setText(pengzuParts[0] + "\n\n" + pengzuParts[1]);
		}
		// Kept as an array for the direction views, getShareContent and the compass screen.
		godDirections = almanacBean.zhushenfangwei.split("&");
		CommonUtils.log("date:" + day + " zhushen:" + almanacBean.zhushenfangwei);
		caiDirectionText.setText(getGodDirection(0));
		fuDirectionText.setText(getGodDirection(2));
		shengDirectionText.setText(getGodDirection(6));
		xiDirectionText.setText(getGodDirection(1));
	}

	/**
	 * Builds eight "name-direction" entries joined by "&". The first six depend only on day % 10;
	 * the life and death gates depend on day % 60. For day 23, ganIndex is 3, so the wealth entry
	 * is 财神-正西 (cai[3 / 2]) and the joy entry is 喜神-正南 (xi[3 % 5]).
	 */
	private String getGodDirections(int day) {
		String[] zhuShen = { "财神", "喜神", "福神", "阳贵", "阴贵", "五鬼", "生门", "死门" };
		int ganIndex = day % 10;
		String[] cai = { "东北", "正西", "正北", "正东", "正南" };
		String[] xi = { "东北", "西北", "西南", "正南", "东南" };
		String[] guiShen = { "东南", "东南", "正东", "正东", "正北", "正南", "西南", "西南", "西北", "正西" };
		String[] yangGui = { "西南", "西南", "正南", "西北", "东北", "正北", "东北", "东北", "正东", "东南" };
		String[] yinGui = { "东北", "正北", "西北", "正西", "西南", "西南", "西南", "正南", "东南", "正东" };
		String[] wu = { "东南", "东北", "正北", "正北", "西南", "东南", "东北", "东北", "西北", "西南" };
		String[] culu = { "东北", "东北", "正西", "正西", "正西", "正西", "东南", "东南", "正南", "正南", "正南", "正南", "正北", "正北", "西北",
				"西北", "西北", "西北", "正东", "正东", "正东", "西南", "西南", "西南", "东北", "东北", "东北", "正西", "正西", "正西", "东南", "东南",
				"东南", "正南", "正南", "正南", "正北", "正北", "正北", "西北", "西北", "西北", "正东", "正东", "正东", "西南", "西南", "西南", "东北",
				"东北", "东北", "正西", "正西", "正南", "东南", "东南", "东南", "正南", "西北", "正南" };
		String[] yangshun = { "东南", "西南", "正东", "正东", "正东", "正东", "西北", "西北", "正北", "正北", "正北", "正北", "正南", "正南", "正南",
				"东南", "东南", "东南", "正西", "正西", "正西", "东北", "东北", "东北", "西南", "西南", "西南", "正东", "正东", "正东", "西北", "西北",
				"西北", "正北", "正北", "正北", "正南", "正南", "正南", "东南", "东南", "正西", "正西", "正西", "正西", "东北", "东北", "东北", "西南",
				"西南", "西南", "正东", "正东", "正东", "西北", "西北", "西北", "正北", "正南", "正北" };

		// The wealth table has five entries, so stems pair up through ganIndex / 2; the joy table
		// repeats every five stems through ganIndex % 5.
		String caiD = zhuShen[0] + "-" + cai[ganIndex / 2] + "&";
		String xiD = zhuShen[1] + "-" + xi[ganIndex % 5] + "&";
		String fuD = zhuShen[2] + "-" + guiShen[ganIndex] + "&";
		String yangD = zhuShen[3] + "-" + yangGui[ganIndex] + "&";
		String yinD = zhuShen[4] + "-" + yinGui[ganIndex] + "&";
		String wuD = zhuShen[5] + "-" + wu[ganIndex] + "&";
		String shengD = zhuShen[6] + "-" + culu[day % 60] + "&";
		// The last entry has no trailing "&", so splitting on "&" yields exactly eight parts.
		String shiD = zhuShen[7] + "-" + yangshun[day % 60];
		return caiD + xiD + fuD + yangD + yinD + wuD + shengD + shiD;
	}

	/**
	 * Joins the stem taboo (day % 10) and the branch taboo (day % 12) with one space, each already
	 * holding its own line break. Day 13 gives the 丁 line followed by the 丑 line.
	 */
	private String getPengzuBaiji(int day) {
		String[] dayGan = { "甲不开仓\n财物耗散", "乙不栽植\n千株不长", "丙不修灶\n必见灾殃", "丁不剃头\n头必生疮",
				"戊不受田\n田主不祥", "己不破券\n二比并亡", "庚不经络\n织机虚张", "辛不合酱\n主人不尝", "壬不汲水\n更难提防",
				"癸不词讼\n理弱敌强" };

		String ganBaiJi = dayGan[day % 10];
		String[] dizhiBaiji = { "子不问卜\n自惹祸殃", "丑不冠带\n主不还乡", "寅不祭祀\n神鬼不尝", "卯不穿井\n水泉不香",
				"辰不哭泣\n必主重丧", "巳不远行\n财物伏藏", "午不苫盖\n屋主更张", "未不服药\n毒气入肠", "申不安床\n鬼祟入房",
				"酉不宴客\n醉坐颠狂", "戌不吃犬\n作怪上床", "亥不嫁娶\n不利新郎" };
		int dizhiIndex = day % 12;
		String zhiBaiJi = dizhiBaiji[dizhiIndex];
		// The space is the separator that refreshAlmanac and setAlmanacData split on, so neither
		// half may contain one.
		return ganBaiJi + " " + zhiBaiJi;
	}

	/**
	 * Returns the nayin element plus the day's duty word. For day 13, icyl[3] is 2 and icdz[1]
	 * adds 1, giving 3, which is 水. The index 13 / 2 = 6 gives 涧下, so the text starts 涧下水 followed
	 * by a space.
	 */
	private String getWuxingJianChu(int monthIndex, int day) {
		String[] wuxingNames = { "土", "木", "金", "水", "火" };
		String[] getNaYin = { "海中", "炉中", "大林", "路旁", "剑锋", "山头", "涧下", "城头", "白蜡", "杨柳", "井泉", "屋上", "霹雳",
				"松柏", "长流", "沙石", "山下", "平地", "壁上", "金箔", "覆灯", "天河", "大驿", "钗钏", "桑柘", "大溪", "沙中", "天上", "石榴",
				"大海" };
		String[] jianchuNames = { "开", "闭", "建", "除", "满", "平", "定", "执", "破", "危", "成", "收" };

		// 纳音 五行
		int indexRiZhu = day % 60;
		int[] icyl = { 1, 1, 2, 2, 3, 3, 4, 4, 5, 5 };
		int icylw = icyl[indexRiZhu % 10];
		int[] icdz = { 1, 1, 2, 2, 3, 3, 1, 1, 2, 2, 3, 3 };
		icylw += icdz[indexRiZhu % 12];
		int indexWuxing = icylw % 5;
		// Each nayin name covers two consecutive days of the 60-day cycle, hence the division by
		// 2.
		int indexNayin = indexRiZhu / 2;
		String nayin = getNaYin[indexNayin];
		nayin += wuxingNames[indexWuxing] + " ";

		// 建除
		int indexJianchu = (day - ((monthIndex - 2) % 12)) % 12;
		return nayin + jianchuNames[indexJianchu] + "执位";
	}

	/**
	 * Joins a place taken from day % 5 and day % 6 with a direction chosen by ranges of day % 60.
	 * Day 13 gives 仓库 plus 厕 and the range below 14, so the result is 仓库厕外西南.
	 */
	private String getTaishen(int day) {
		String[] taiShenWei = { "占门", "碓磨", "厨灶", "仓库", "房床" };
		String[] taiShenZhi = { "碓", "厕", "炉", "门", "栖", "床" };
		int cycleIndex = day % 60;
		String direction = "";
		if (cycleIndex < 2) {
			direction = "外东南";
		} else if (cycleIndex < 7) {
			direction = "外正南";
		} else if (cycleIndex < 14) {
			direction = "外西南";
		} else if (cycleIndex < 16) {
			direction = "外正南";
		} else if (cycleIndex < 18) {
			direction = "外正西";
		} else if (cycleIndex < 24) {
			direction = "外西北";
		} else if (cycleIndex < 29) {
			direction = "外正北";
		} else if (cycleIndex < 34) {
			direction = "房内北";
		} else if (cycleIndex < 40) {
			direction = "房内南";
		} else if (cycleIndex < 45) {
			direction = "房内东";
		} else if (cycleIndex < 51) {
			direction = "外东北";
		} else if (cycleIndex < 56) {
			direction = "外正东";
		} else {
			direction = "外东南";
		}
		String taishen = taiShenWei[day % 5] + taiShenZhi[day % 6];
		// Four combinations are replaced by fixed wordings; every other pair is used exactly as
		// concatenated.
		if (taishen.equals("占门门")) {
			taishen = "占大门";
		} else if (taishen.equals("碓磨碓")) {
			taishen = "占碓磨";
		} else if (taishen.equals("房床床")) {
			taishen = "占房床";
		} else if (taishen.equals("占门栖")) {
			taishen = "门鸡栖";
		}
		return taishen + direction;
	}

	/**
	 * Looks up the mansion at (day - 6) % 28. Day 13 gives index 7, which is 北方斗木獬-吉.
	 */
	private String getXingXiu(int day) {
		String[] xingxiu = { "东方角木蛟-吉", "东方亢金龙-凶", "东方氐土豹-凶", "东方房日兔-吉", "东方心月狐-凶", "东方尾火虎-吉",
				"东方箕水豹-吉", "北方斗木獬-吉", "北方牛金牛-凶", "北方女土蝠-凶", "北方虚日鼠-凶", "北方危月燕-凶", "北方室火猪-吉",
				"北方壁水蝓-吉", "西方奎木狼-凶", "西方娄金狗-吉", "西方胃土雉-吉", "西方昴日鸡-凶", "西方毕月乌-吉", "西方觜火猴-凶",
				"西方参水猿-吉", "南方井木犴-吉", "南方鬼金羊-凶", "南方柳土獐-凶", "南方星日马-凶", "南方张月鹿-吉", "南方翼火蛇-凶",
				"南方轸水蚓-吉" };
		return xingxiu[(day - 6) % 28];
	}

	/**
	 * Builds the clash text from offsets of the day value. For day 13, (13 + 6) % 12 is 7, giving
	 * 羊 and 未; (13 + 4) % 10 is 7, giving 辛; and (13 + 3) % 4 is 0, giving 东. The result is
	 * 冲羊(辛未)煞东.
	 */
	private String getChongSha(int day) {
		String[] dizhi = { "子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥" };
		String[] shengxiao = { "鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪" };
		String[] tiangan = { "甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸" };
		String[] fangwei = { "东", "北", "西", "南" };
		String direction = fangwei[(day + 3) % 4];
		return "冲" + shengxiao[(day + 6) % 12] + "(" + tiangan[(day + 4) % 10] + dizhi[(day + 6) % 12] + ")" + "煞"
				+ direction;
	}
	
	/**
	 * 检查是不是当前日期，如果不是，则获取新的黄历
	 */
	public void setAlmanacTime(Calendar ca) {

		// Returns early when the shown date already matches, so setDate and its network request
		// are not repeated.
		if (isSameDate(ca)) {
			return;
		}

		year = ca.get(Calendar.YEAR);
		month = ca.get(Calendar.MONTH) + 1;
		day = ca.get(Calendar.DAY_OF_MONTH);
		setDate(year, month, day);
	}

	/**
	 * Redraws the header and the local almanac at once. It then starts a background fetch only
	 * when the date has no cached bean; that bean is cached but shown only on a later
	 * requestAlmanacData call.
	 */
	public void setDate(int y, int m, int d) {
		year = y;
		month = m;
		day = d;

		refreshDateViews();
		refreshAlmanac();
		// Reset so the next requestAlmanacData call for the new date looks for cached or network
		// data first.
		needNetRefresh = true;
		String date = formatDateKey(year, month, day);
		//日期相同的黄历，复用已有数据
		if (!almanacCache.containsKey(date)) {
			loadAlmanacFromNet(date);
		}
	}

	/**
	 * 更新当前日期的黄历数据 如果缓存中已包含该黄历数据，则不重新请求，否则请求网络
	 * @return true，继续抓取，false，请求异常
	 */
	public boolean requestAlmanacData() {
		// Dropping pending messages of these three kinds keeps an earlier request from updating
		// the views after this one.
		handler.removeMessages(msgNetError);
		handler.removeMessages(msgCached);
		handler.removeMessages(msgRefresh);
		// When the last request showed cached or network data, this one redraws the local almanac,
		// and msgRefresh sets the flag back.
		if (!needNetRefresh) {
			handler.sendEmptyMessage(msgRefresh);
			return true;
		}
		String date = formatDateKey(year, month, day);
		if (almanacCache.containsKey(date)) {
			Message msg = handler.obtainMessage(msgCached);
			handler.sendMessage(msg);
			return true;
		} else // 获取新的数据
		{
			// The fetch runs on the calling thread, unlike loadAlmanacFromNet. A bean is accepted
			// only with status 1000 and travels in msg.obj, so msgCached can cache and show it.
			if (HttpManager.isNetworkConnected(activity)) {
				AlmanacFetcher fetcher = new AlmanacFetcher(activity);
				try {
					AlmanacBean resultBean = fetcher.getAlmanac(date, null);
					if (resultBean != null && resultBean.status == 1000) {
						CommonUtils.logInfo("getAlmanacNetwork resultBean !=null");
						Message msg = handler.obtainMessage(msgCached);
						msg.obj = resultBean;
						handler.sendMessage(msg);
						return true;
					} else {
						Message msg = handler.obtainMessage(msgNetError);
						handler.sendMessage(msg);
						return false;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Reached when offline or when the fetch threw; both report msgNetError and return
			// false.
			Message msg = handler.obtainMessage(msgNetError);
			handler.sendMessage(msg);
			return false;
		}
	}

	/**
	 * 获取星期几的名字
	 */
	private String getWeekDayName(int yearParam, int monthParam, int dateParam) {
		// Maps Calendar.DAY_OF_WEEK, where 1 is Sunday, onto R.array.zhouY with Sunday at index 0.
		// Year 0 returns an empty string.
		int currentWeek = 0;
		Calendar calendar = Calendar.getInstance();

		if (yearParam == 0) {
			return "";
		}
		calendar.set(yearParam, monthParam - 1, dateParam, 10, 0);

		currentWeek = calendar.get(Calendar.DAY_OF_WEEK);
		String mWeekDay = "";
		String[] week = ApplicationManager.appContext.getResources().getStringArray(R.array.zhouY);
		if (currentWeek == 1) {
			mWeekDay = week[0];
		} else if (currentWeek == 2) {
			mWeekDay = week[1];
		} else if (currentWeek == 3) {
			mWeekDay = week[2];
		} else if (currentWeek == 4) {
			mWeekDay = week[3];
		} else if (currentWeek == 5) {
			mWeekDay = week[4];
		} else if (currentWeek == 6) {
			mWeekDay = week[5];
		} else if (currentWeek == 7) {
			mWeekDay = week[6];
		}
		return mWeekDay;
	}

	/**
	 * date格式 2013-1-20
	 */
	private void loadAlmanacFromNet(final String date) {
		// Returns silently when offline. Otherwise it fetches on a new thread and hands only beans
		// with status 1000 to the handler as msgLoaded, which caches them without redrawing;
		// exceptions are printed and dropped.
		if (!HttpManager.isNetworkConnected(activity))
			return;

		new Thread() {
			public void run() {
				AlmanacFetcher fetcher = new AlmanacFetcher(activity);
				try {
					AlmanacBean resultBean = fetcher.getAlmanac(date, null);
					if (resultBean != null && resultBean.status == 1000) {
						CommonUtils.logInfo("getAlmanacNetwork resultBean !=null");
						Message msg = handler.obtainMessage(msgLoaded);
						msg.obj = resultBean;
						msg.getData().putString("date", date);
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

	private int getZodiacDrawable(int y) {
		int[] res = { R.drawable.alman_rat, R.drawable.alman_bull, R.drawable.alman_tiger, R.drawable.alman_rabbit,
				R.drawable.alman_dragon, R.drawable.alman_snack, R.drawable.alman_horse, R.drawable.alman_sheep,
				R.drawable.alman_monkey, R.drawable.alman_chicken, R.drawable.alman_dog, R.drawable.alman_pig, };
		// Offsets by 4: year 2023 gives (2023 - 4) % 12 = 3, the rabbit drawable. The argument is
		// element [0] of the lunar conversion.
		return res[(y - 4) % 12];
	}

	/**
	 * 检查年月日与当前显示的日期是否相同
	 */
	public boolean isSameDate(Calendar ca) {
		// Calendar.MONTH is zero-based, hence the + 1 to match the stored month.
		return ca.get(Calendar.YEAR) == year && ca.get(Calendar.MONTH) + 1 == month
				&& ca.get(Calendar.DAY_OF_MONTH) == day;
	}

	/**
	 * 黄历是否要从网络更新
	 */
	public boolean isNeedNetRefresh() {
		return needNetRefresh;
	}

	/**
	 * 使用统一的格式作为缓存中黄历的key，黄历的唯一标识
	 */
	private String formatDateKey(int y, int m, int d) {
		// No zero padding, so 2013, 1, 20 becomes "2013-1-20". Cache keys must always be built
		// here for lookups to match.
		return y + "-" + m + "-" + d;
	}

	public void shareAlmanac() {
		shareDialog = new ShareDialog(activity);

		// Passes the title, the content read from the views, an image path under
		// AppConstants.tempDir, and a link whose query holds the date as the year plus a two-digit
		// month and day, such as 20130120.
		shareDialog.setShareInfo("天气万年历——黄历", // 分享标题
				getShareContent(), // 分享内容描述
				AppConstants.tempDir + "shot.jpg", "http://calendar.example/wnl/index.html?d=" + year
						+ CommonUtils.formatTwoDigits(month) + CommonUtils.formatTwoDigits(day));
		shareDialog.show();
		// The screenshot request is posted 100 ms after show() on this view's handler.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				ScreenShot.saveScreenshot(activity, handler, 12);
			}
		}, 100);
		
	}

	/**
	 * Filled by refreshDateViews and by the almanac refresh methods; both stay empty until then,
	 * and getShareContent repeats whatever they hold.
	 */
	private String lunarText = "", pengzuBaiji = "";

	private String getShareContent() {

		// Reads text back from the views, so the shared content matches what is displayed, whether
		// it came from local data or from setAlmanacData.
		StringBuffer buffer = new StringBuffer();

		buffer = buffer.append(year + "年" + month + "月" + day + "日" + " ").append(lunarText).append("\n");
		buffer = buffer.append(lunarDateText.getText()).append(monthText.getText()).append(dayLunarText.getText())
				.append("\n" + activity.getString(R.string.about0) + "：").append(yiText.getText());
		buffer = buffer.append("\n" + activity.getString(R.string.about1) + "：").append(jiText.getText());
		buffer = buffer.append("\n" + activity.getString(R.string.about2) + "：").append(chongText.getText());
		buffer = buffer.append("\n" + activity.getString(R.string.about3) + "：").append(wuxingText.getText());
		buffer = buffer.append("\n" + activity.getString(R.string.about6) + "：").append(xingxiuText.getText());
		buffer = buffer.append("\n" + activity.getString(R.string.taishen) + "：").append(taishenText.getText());
		buffer = buffer.append("\n" + activity.getString(R.string.pengzu) + "：").append(pengzuBaiji);
		// Arrays.toString writes the direction entries in square brackets, separated by commas.
		buffer = buffer.append("\n" + activity.getString(R.string.zhushen) + "：").append(Arrays.toString(godDirections))
				.append("\n");
		buffer = buffer.append("\n" + "@天气万年历");
		return buffer.toString();
	}

	public void dismissShare() {
		// shareDialog stays null until shareAlmanac has run.
		if (null != shareDialog) {
			shareDialog.dismissProgress();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_compass:
			Intent intent = new Intent(activity, CompassActivity.class);
			// Sends the whole split direction array, which holds eight entries when built by
			// getGodDirections.
			intent.putExtra("zhushen", godDirections);
			activity.startActivity(intent);
			break;
		}
	}

	/**
	 * 一些从网站上获取的广告
	 */
	private void getAdFromNet() {
		// Each call replaces the list and adapter. The worker fills the list, and only the grid
		// update is posted to the UI thread.
		adItems = new ArrayList<>();
		adAdapter = new AdAdapter(activity);
		new Thread(new Runnable() {

			@Override
			public void run() {
				String json = peacockManager.getCommonADJSONData(activity, 25, "");
				AdDex24ListBean adBeans = AdDex24ListBean.parseData(json,
						CalendarPreferences.getInstance(activity));

				// A null parse result falls back to the built-in entries; a parsed but empty list
				// leaves the grid empty.
				if (adBeans != null) {
					for (int i = 0; i < adBeans.adDex24Beans.size(); i++) {
						AdDex24Bean ad = adBeans.adDex24Beans.get(i);
						adItems.add(new AlmanacLinkHandler(ad.iconUrl, ad.title, ad, R.drawable.alman_zeri));
					}
				} else {
					addDefaultAds();
				}
				adAdapter.setItems(adItems);
				// Views may only be touched on the UI thread, so showing the grid and attaching
				// the adapter are posted there.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						adGrid.setVisibility(View.VISIBLE);
						adGrid.setAdapter(adAdapter);
					}
				});
			}
		}).start();
	}

	/**
	 * 添加默认的广告
	 */
	private void addDefaultAds() {
		// Lite builds get two entries, the date-picking and day-count links; other builds also get
		// the two entries added between them.
		adItems.add(new AlmanacLinkHandler("ETZeRi", R.drawable.alman_zeri,
				ApplicationManager.getInstance().getBaseContext().getString(R.string.icon25)));// 择日吉时
		if (!CommonUtils.isLiteVersion()) {
			adItems.add(new AlmanacLinkHandler("ETHuangDaXian", R.drawable.alman_qian,
					ApplicationManager.getInstance().getBaseContext().getString(R.string.huangdaxian_qian)));// 签
			adItems.add(new AlmanacLinkHandler("ETStream", R.drawable.alman_dream,
					ApplicationManager.getInstance().getBaseContext().getString(R.string.icon4)));// 周公解梦
		}
		adItems.add(new AlmanacLinkHandler("ETGetDays", R.drawable.alman_calcul,
				ApplicationManager.getInstance().getBaseContext().getString(R.string.icon12)));// 天数计算
	}
}
