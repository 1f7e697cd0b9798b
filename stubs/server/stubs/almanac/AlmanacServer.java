// Stand-in for the almanac service (not reachable here): answers each day's almanac and the horoscopes from the rules and texts it holds.
package stubs.almanac;

import static stubs.LocalProxy.readAll;

import stubs.LocalProxy;

import cn.ralvitor.ecalendar.nongliManager.CnNongLiManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the almanac service at api.almanac.example:
 * <ul>
 * <li>/Ecalender/huangli/{y-m-d}.json (GET or POST): the plain-language almanac of that day,
 * {status:1000,data{date,pengzu,wuxing,xingxiu,taishen,cong,fanwei,yi[{new,old}],ji[{new,old}]}};
 * the day's gan-zhi, its 建除 (month branch from the jie terms of the app's lunar engine),
 * the 建除 rules and the 彭祖百忌 below give yi/ji, each term with its plain wording. A malformed
 * date gets {status:1001}.</li>
 * <li>/Ecalender/Horoscope with day=yyyyMMdd, type=(aries..pisces), timetype=day|week|month|year:
 * the horoscope of that sign and period with the Chinese keys AstroFetcher reads, chosen from the
 * texts below by sign, period and date, so signs, periods and days differ. An unknown sign gets
 * an empty body.</li>
 * </ul>
 * The app's hosts reach it as an HTTP proxy: set http.proxyHost=127.0.0.1 and http.proxyPort to
 * {@link #port()} (see {@link #useFromThisJvm()}). {@code java stubs.almanac.AlmanacServer [port]}
 * runs it alone.
 */
public class AlmanacServer implements Closeable {

    private static final String GAN = "甲乙丙丁戊己庚辛壬癸";
    private static final String ZHI = "子丑寅卯辰巳午未申酉戌亥";
    private static final String[] JIANCHU = {"开", "闭", "建", "除", "满", "平", "定", "执", "破", "危", "成", "收"};
    /** 建除十二神 rules, in JIANCHU order: yi terms, then ji terms. */
    private static final String[][] RULES = {
            {"开市 交易 祭祀 祈福 求嗣 开光 出行 嫁娶 入学 栽种 上任 入宅", "安葬 破土 启钻 移柩 伐木"},
            {"安葬 破土 筑堤 塞穴 补垣 成服 除服 移柩 启钻", "开市 出行 求医 上任 开光 嫁娶"},
            {"出行 上任 会亲友 祈福 求嗣 上书", "动土 破土 开仓 安葬 启钻 乘船"},
            {"解除 沐浴 求医 祭祀 除服 扫舍 出行", "嫁娶 移徙 入宅 开市"},
            {"祭祀 祈福 开市 交易 纳财 嫁娶 订盟 立券", "栽种 动土 安葬 求医 上任"},
            {"修造 动土 安床 涂泥 平治道涂 嫁娶", "开渠 穿井 栽种 开市"},
            {"祭祀 祈福 嫁娶 订盟 交易 立券 纳畜 入宅 冠笄", "词讼 出行 求医 栽种 移徙"},
            {"祭祀 祈福 求嗣 立券 订盟 捕捉 修造", "开市 移徙 出行 入宅 开仓"},
            {"求医 拆卸 破屋 坏垣", "诸事不宜 嫁娶 开市 立券 交易 出行 移徙 入宅 安葬 动土 上梁"},
            {"祭祀 祈福 安床 纳财 沐浴", "登高 乘船 出行 嫁娶 移徙"},
            {"嫁娶 订盟 开市 交易 立券 入宅 移徙 出火 上梁 修造 祈福 求嗣 开光 入学 纳畜", "词讼"},
            {"纳财 纳畜 捕捉 栽种 入学 求嗣", "安葬 出行 上任 开市 放债"},
    };
    private static final String[] PENGZU_GAN = {"开仓", "栽种", "作灶", "剃头", "置产", "立券", "经络", "酝酿", "开渠", "词讼"};
    private static final String[] PENGZU_ZHI = {"问卜", "冠笄", null, "穿井", null, "出行", "上梁", "求医", "安床", "会亲友", null, "嫁娶"};
    private static final String[] PENGZU_GAN_TEXT = {"甲不开仓财物耗散", "乙不栽植千株不长", "丙不修灶必见灾殃", "丁不剃头头必生疮",
            "戊不受田田主不祥", "己不破券二比并亡", "庚不经络织机虚张", "辛不合酱主人不尝", "壬不汲水更难提防", "癸不词讼理弱敌强"};
    private static final String[] PENGZU_ZHI_TEXT = {"子不问卜自惹祸殃", "丑不冠带主不还乡", "寅不祭祀神鬼不尝", "卯不穿井水泉不香",
            "辰不哭泣必主重丧", "巳不远行财物伏藏", "午不苫盖屋主更张", "未不服药毒气入肠", "申不安床鬼祟入房", "酉不宴客醉坐颠狂",
            "戌不吃犬作怪上床", "亥不嫁娶不利新郎"};
    /** Plain wording of each almanac term. */
    private static final Map<String, String> PLAIN = new LinkedHashMap<>();
    static {
        String[] pairs = {
                "嫁娶", "结婚办喜事", "祭祀", "祭拜祖先神明", "安床", "安放或搬动床铺", "开光", "神像开光供奉", "安葬", "举行葬礼",
                "出行", "外出旅行", "解除", "清扫宅舍、除去灾厄", "动土", "房屋开工动土", "祈福", "祈求神明降福", "拆卸", "拆除建筑",
                "求嗣", "祈求子嗣", "移徙", "搬家", "破土", "墓地破土", "交易", "买卖成交", "修造", "修建房屋", "立券", "签订合同",
                "入宅", "迁入新居", "栽种", "种植花木", "开市", "开张营业", "出火", "移动神位", "移柩", "移动灵柩", "启钻", "开棺拾骨",
                "纳畜", "买入家畜", "成服", "穿孝服", "除服", "脱孝服", "上梁", "安装房梁", "纳财", "进货收账", "订盟", "订婚",
                "沐浴", "洗浴斋戒", "求医", "看病治疗", "上任", "就任新职", "会亲友", "探亲访友", "上书", "呈递文书", "开仓", "开仓出货",
                "乘船", "乘船出行", "扫舍", "打扫房屋", "涂泥", "粉刷墙面", "平治道涂", "修路铺路", "开渠", "挖沟渠", "穿井", "打井",
                "冠笄", "成人礼", "词讼", "打官司", "捕捉", "捕捉害虫", "破屋", "拆除旧屋", "坏垣", "拆墙", "诸事不宜", "不宜办大事",
                "登高", "登高爬山", "入学", "入学拜师", "放债", "借钱给人", "伐木", "砍伐树木", "筑堤", "修筑堤坝", "塞穴", "堵塞洞穴",
                "补垣", "修补墙垣", "作灶", "修造灶台", "剃头", "理发剃头", "置产", "购置田产", "经络", "纺织", "酝酿", "酿酒做酱",
                "问卜", "占卜问事"};
        for (int i = 0; i < pairs.length; i += 2) {
            PLAIN.put(pairs[i], pairs[i + 1]);
        }
    }
    private static final String[] XINGXIU = {"东方角木蛟-吉", "东方亢金龙-凶", "东方氐土豹-凶", "东方房日兔-吉", "东方心月狐-凶", "东方尾火虎-吉",
            "东方箕水豹-吉", "北方斗木獬-吉", "北方牛金牛-凶", "北方女土蝠-凶", "北方虚日鼠-凶", "北方危月燕-凶", "北方室火猪-吉",
            "北方壁水蝓-吉", "西方奎木狼-凶", "西方娄金狗-吉", "西方胃土雉-吉", "西方昴日鸡-凶", "西方毕月乌-吉", "西方觜火猴-凶",
            "西方参水猿-吉", "南方井木犴-吉", "南方鬼金羊-凶", "南方柳土獐-凶", "南方星日马-凶", "南方张月鹿-吉", "南方翼火蛇-凶",
            "南方轸水蚓-吉"};
    private static final String[] NAYIN = {"海中金", "炉中火", "大林木", "路旁土", "剑锋金", "山头火", "涧下水", "城头土", "白蜡金", "杨柳木",
            "井泉水", "屋上土", "霹雳火", "松柏木", "长流水", "沙中金", "山下火", "平地木", "壁上土", "金箔金", "覆灯火", "天河水",
            "大驿土", "钗钏金", "桑柘木", "大溪水", "沙中土", "天上火", "石榴木", "大海水"};
    private static final String[] ANIMALS = {"鼠", "牛", "虎", "兔", "龙", "蛇", "马", "羊", "猴", "鸡", "狗", "猪"};
    private static final String[] SHA = {"东", "北", "西", "南"};
    private static final LocalDate BASE = LocalDate.of(1900, 1, 31); // a 甲辰 day, cycle index 40

    // ---- horoscope data ----
    private static final String[] SIGNS = {"aries", "taurus", "gemini", "cancer", "leo", "virgo", "libra", "scorpio",
            "sagittarius", "capricorn", "aquarius", "pisces"};
    private static final String[] SIGN_NAMES = {"白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座",
            "摩羯座", "水瓶座", "双鱼座"};
    private static final String[] COLORS = {"红色", "橙色", "金色", "米白色", "天蓝色", "墨绿色", "紫色", "粉色", "银灰色", "咖啡色"};
    private static final String[] DIRECTIONS = {"正东", "东南", "正南", "西南", "正西", "西北", "正北", "东北"};
    private static final String[] OVERALL = {
            "今天状态平稳，适合把手头的事情一件件理清，别急于求成。",
            "精力充沛的一天，主动出击更容易获得好结果，不妨大胆表达想法。",
            "容易被琐事分心，给自己列个清单，按部就班会轻松许多。",
            "人际运不错，与朋友或同事的交流能带来新的灵感。",
            "情绪起伏稍大，遇事先冷静三分钟，再做决定。",
            "适合学习与充电，看看书或整理笔记，收获会比预想的多。"};
    private static final String[] LOVE = {
            "单身者有机会在聚会中结识聊得来的人；有伴者多一点耐心倾听。",
            "感情平稳，一句贴心的问候就能让关系更温暖。",
            "容易因小事闹别扭，换位思考能化解误会。",
            "桃花运不错，适合约会或表达心意。"};
    private static final String[] WORK = {
            "工作上思路清晰，适合处理需要细心的任务。",
            "团队合作顺畅，主动分担会得到上司认可。",
            "计划可能临时变动，保持弹性、及时沟通即可。",
            "适合总结复盘，为下一阶段做好准备。"};
    private static final String[] MONEY = {
            "财运平稳，量入为出即可，不宜冲动消费。",
            "有小额进账的机会，理财宜稳健。",
            "开销较多，记账能帮你看清钱花在了哪里。",
            "投资宜谨慎，多听专业意见再行动。"};
    private static final String[] ADVANTAGE = {"思维敏捷，学习新东西很快", "人缘好，容易得到帮助", "做事踏实，成果稳步积累", "灵感丰富，适合创意工作"};
    private static final String[] WEAKNESS = {"容易急躁，做事虎头蛇尾", "顾虑太多，错过时机", "容易冲动消费", "作息不规律，精力不足"};

    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "almanac-stub");
        t.setDaemon(true);
        return t;
    });

    public AlmanacServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Points this JVM's plain-HTTP traffic at the stub (the app's hosts resolve nowhere else). */
    public void useFromThisJvm() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    @Override
    public void close() {
        http.stop(0);
        pool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            Map<String, String> params = LocalProxy.form(uri.getRawQuery());
            byte[] body = readAll(ex.getRequestBody());
            if (body.length > 0) {
                params.putAll(LocalProxy.form(new String(body, StandardCharsets.UTF_8)));
            }
            String path = uri.getPath();
            String reply;
            if (path.startsWith("/Ecalender/huangli/") && path.endsWith(".json")) {
                reply = almanac(path.substring("/Ecalender/huangli/".length(), path.length() - ".json".length()));
            } else if (path.equals("/Ecalender/Horoscope")) {
                reply = horoscope(params.get("day"), params.get("type"), params.get("timetype"));
            } else {
                send(ex, 404, "");
                return;
            }
            send(ex, 200, reply);
        } catch (RuntimeException e) {
            send(ex, 500, "");
        }
    }

    // ---------------- almanac ----------------

    /** The day's gan-zhi index (0 = 甲子). */
    static int dayIndex(LocalDate d) {
        return (int) Math.floorMod(dayCount(d), 60);
    }

    /** The running day count the app's lunar engine gives (days since 1900-01-31, + 40). */
    static long dayCount(LocalDate d) {
        return ChronoUnit.DAYS.between(BASE, d) + 40;
    }

    /** The branch (0 = 子) of the month the day is in, which turns at each jie term. */
    static int monthBranch(LocalDate d) {
        int m = d.getMonthValue();
        // January after 小寒 is 丑 (1), February after 立春 寅 (2) ... December after 大雪 子 (0).
        int branch = m % 12;
        if (d.getDayOfMonth() < new CnNongLiManager().getJieqi(d.getYear(), (m - 1) * 2)) {
            branch = Math.floorMod(branch - 1, 12);
        }
        return branch;
    }

    String almanac(String date) {
        LocalDate d;
        try {
            String[] p = date.split("-");
            d = LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        } catch (RuntimeException e) {
            return "{\"status\":1001}";
        }
        int gz = dayIndex(d);
        int jx = Math.floorMod(gz % 12 - monthBranch(d) + 2, 12);
        List<String> yi = new ArrayList<>(Arrays.asList(RULES[jx][0].split(" ")));
        List<String> ji = new ArrayList<>(Arrays.asList(RULES[jx][1].split(" ")));
        for (String word : new String[]{PENGZU_GAN[gz % 10], PENGZU_ZHI[gz % 12]}) {
            if (word == null) {
                continue;
            }
            yi.remove(word);
            if (!ji.contains(word)) {
                ji.add(word);
            }
        }
        int chong = (gz + 6) % 12;
        StringBuilder sb = new StringBuilder();
        sb.append("{\"status\":1000,\"data\":{");
        sb.append("\"date\":\"").append(d).append("\",");
        sb.append("\"pengzu\":\"").append(PENGZU_GAN_TEXT[gz % 10]).append(' ').append(PENGZU_ZHI_TEXT[gz % 12]).append("\",");
        sb.append("\"wuxing\":\"").append(NAYIN[gz / 2]).append(' ').append(JIANCHU[jx]).append("日\",");
        sb.append("\"xingxiu\":\"").append(XINGXIU[(int) Math.floorMod(dayCount(d) - 6, 28)]).append("\",");
        sb.append("\"taishen\":\"").append(taishen(gz)).append("\",");
        sb.append("\"cong\":\"冲").append(ANIMALS[chong]).append('(').append(GAN.charAt((gz + 4) % 10)).append(ZHI.charAt(chong))
                .append(")煞").append(SHA[(gz + 3) % 4]).append("\",");
        sb.append("\"fanwei\":\"\",");
        sb.append("\"yi\":").append(terms(yi)).append(',');
        sb.append("\"ji\":").append(terms(ji));
        sb.append("}}");
        return sb.toString();
    }

    private static String taishen(int gz) {
        String[] place = {"占门", "碓磨", "厨灶", "仓库", "房床"};
        String[] where = {"碓", "厕", "炉", "门", "栖", "床"};
        return place[gz % 5] + where[gz % 6];
    }

    private static String terms(List<String> words) {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < words.size(); i++) {
            String w = words.get(i);
            String plain = PLAIN.containsKey(w) ? PLAIN.get(w) : w;
            sb.append(i == 0 ? "" : ",").append("{\"new\":\"").append(plain).append("\",\"old\":\"").append(w).append("\"}");
        }
        return sb.append(']').toString();
    }

    // ---------------- horoscope ----------------

    String horoscope(String day, String type, String timeType) {
        int sign = type == null ? -1 : Arrays.asList(SIGNS).indexOf(type.toLowerCase());
        if (sign < 0 || day == null || !day.matches("\\d{8}")) {
            return "";
        }
        LocalDate d = LocalDate.parse(day, DateTimeFormatter.BASIC_ISO_DATE);
        String period = timeType == null ? "day" : timeType;
        // The same sign, period and date always get the same text.
        long key;
        switch (period) {
            case "week": key = d.toEpochDay() / 7; break;
            case "month": key = d.getYear() * 12L + d.getMonthValue(); break;
            case "year": key = d.getYear(); break;
            default: key = d.toEpochDay(); period = "day";
        }
        long seed = (key * 31 + sign) * 17 + period.hashCode();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("day", day);
        out.put("type", SIGNS[sign]);
        out.put("综合运势", String.valueOf(1 + pick(seed, 1, 5)));
        out.put("爱情运势", String.valueOf(1 + pick(seed, 2, 5)));
        out.put("工作状况", String.valueOf(1 + pick(seed, 3, 5)));
        out.put("理财投资", String.valueOf(1 + pick(seed, 4, 5)));
        out.put("健康指数", (60 + pick(seed, 5, 40)) + "%");
        out.put("幸运颜色", COLORS[pick(seed, 6, COLORS.length)]);
        out.put("幸运数字", String.valueOf(1 + pick(seed, 7, 9)));
        out.put("速配星座", SIGN_NAMES[(sign + 4 + 4 * pick(seed, 8, 2)) % 12]);
        out.put("星运解读", SIGN_NAMES[sign] + periodName(period) + "：" + OVERALL[pick(seed, 9, OVERALL.length)]);
        out.put("爱情运", LOVE[pick(seed, 10, LOVE.length)]);
        out.put("事业运", WORK[pick(seed, 11, WORK.length)]);
        out.put("财运", MONEY[pick(seed, 12, MONEY.length)]);
        if (period.equals("month") || period.equals("year")) {
            out.put("开运方位", DIRECTIONS[pick(seed, 13, DIRECTIONS.length)]);
            out.put("本月优势", ADVANTAGE[pick(seed, 14, ADVANTAGE.length)]);
            out.put("本月劣势", WEAKNESS[pick(seed, 15, WEAKNESS.length)]);
        }
        if (period.equals("year")) {
            out.put("幸运月份", (1 + pick(seed, 16, 12)) + "月");
        }
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Object> e : out.entrySet()) {
            sb.append('"').append(e.getKey()).append("\":\"").append(e.getValue()).append("\",");
        }
        sb.append("\"source\":{\"title\":\"星座运势\",\"link\":\"http://astro.example/xingzuo/").append(SIGNS[sign]).append(".html\"}}");
        return sb.toString();
    }

    private static String periodName(String period) {
        switch (period) {
            case "week": return "本周";
            case "month": return "本月";
            case "year": return "今年";
            default: return "今日";
        }
    }

    private static int pick(long seed, int salt, int n) {
        long x = seed * 6364136223846793005L + salt * 1442695040888963407L;
        x ^= (x >>> 33);
        return (int) Math.floorMod(x, (long) n);
    }

    // ---------------- plumbing ----------------

    private static void send(HttpExchange ex, int code, String text) throws IOException {
        LocalProxy.send(ex, code, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        AlmanacServer server = new AlmanacServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("almanac stub: http proxy on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }
}
