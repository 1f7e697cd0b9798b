/*
 * Holds the request URLs for the app's server calls as interface constants, each built by
 * appending a fixed path to one of three hosts. Each host is picked by CommonUtils.isTestEnv
 * between a test address and a production one, and the production user host is whatever
 * EcalendarLib.getInstance().ab() returns. URLs ending in "?" take a query string appended
 * directly, while the rest are used as they are. Every field is static and final, so once built
 * the strings stay fixed and a later change to isTestEnv does not alter them.
 */
package cn.ralvitor.ecalendar.common;

import cn.ralvitor.ecalendar.common.libs.EcalendarLib;
import cn.ralvitor.ecalendar.manager.CommonUtils;

/**
 * Api的所有请求url采用“接口前缀+接口后缀组合”的方式，其中接口前缀是url的固定地址，接口后缀是可变的部分
 */
public interface ApiUrls {

    /**
     * First host, used only by the daily URL and the four card subscription URLs below; every
     * other URL builds on lizhiApiHost or userApiHost.
     */
    String apiHost = CommonUtils.isTestEnv
            ? "http://b.pc.alpha-host.example/peacock/api"
            : "http://v0-client-lz.beta-host.example/lizhi/api";

    // -------------------------zhwnl begin
    String dailyUrl = apiHost + "/zhwnl/daily?";
    // -------------------------zhwnl end

    // -------------------------card/subscribe begin
    /**
     * 查询订阅接口是否启用
     */
    String cardSubscribeEnableUrl = apiHost + "/zhwnl/card/subscribe/enable?";
    /**
     * 卡片订阅（新增）
     */
    String cardSubscribeUrl = apiHost + "/zhwnl/card/subscribe";
    /**
     * 卡片订阅（取消）
     */
    String cardSubscribeCancelUrl = apiHost + "/zhwnl/card/subscribe/cancel";
    /**
     * 卡片订阅配置获取
     */
    String cardSubscribeSettingUrl = apiHost + "/zhwnl/card/subcribe/setting";
    // -------------------------card/subscribe end

    String lizhiApiHost = CommonUtils.isTestEnv
            ? "http://b.lz.beta-host.example/lizhi/api"
            : "http://client-lz.beta-host.example/lizhi/api";

    // -------------------------zhwnl begin
    String zhwnlUrl = lizhiApiHost + "/zhwnl";
    // 热门
    String hotUrl = zhwnlUrl + "/hot?";
    // 附近
    String nearbyUrl = zhwnlUrl + "/nearby?";
    // -------------------------zhwnl end

    // -------------------------post group begin
    String postGroupUrl = lizhiApiHost + "/post/group?";
    // -------------------------post group end

    // -------------------------comments group begin
    String commentReplyUrl = lizhiApiHost + "/comments/reply";
    // 评论列表
    String commentListUrl = lizhiApiHost + "/comments/list";
    // 我的评论列表
    String myCommentsUrl = lizhiApiHost + "/comments/mylist";
    // 评论删除
    String commentDeleteUrl = lizhiApiHost + "/comments/delete";
    // 点赞
    String commentPraiseUrl = lizhiApiHost + "/comments/praise";
    // 取消点赞
    String commentPraiseCancelUrl = lizhiApiHost + "/comments/praisecancel";
    // -------------------------comments group end

    // -------------------------msg begin
    String msgListUrl = lizhiApiHost + "/msg/list";
    /**
     * Delete and update share the /msg prefix with msgListUrl and, like it, have no trailing "?".
     */
    String msgDeleteUrl = lizhiApiHost + "/msg/delete";
    String msgUpdateUrl = lizhiApiHost + "/msg/update";
    // -------------------------msg end

    // -------------------------post begin
    String postDetailUrl = lizhiApiHost + "/post/detail?";
    /**
     * Unlike postDetailUrl just above, the posting URL has no trailing "?".
     */
    String postingUrl = lizhiApiHost + "/post/posting";
    /**
     * 查询我的帖子
     */
    String myPostsUrl = lizhiApiHost + "/post/mylist";
    /**
     * 删除我的帖子
     */
    String postDeleteUrl = lizhiApiHost + "/post/delete";
    /**
     * 帖子点赞
     */
    String postPraiseUrl = lizhiApiHost + "/post/praise";
    /**
     * 取消点赞
     */
    String postPraiseCancelUrl = lizhiApiHost + "/post/praisecancel";
    /**
     * 帖子踩
     */
    String postTreadUrl = lizhiApiHost + "/post/tread";
    /**
     * 帖子取消踩
     */
    String postTreadCancelUrl = lizhiApiHost + "/post/treadcancel";
    /**
     * 帖子举报
     */
    String reportPostUrl = lizhiApiHost + "/report/illegal/post";
    /**
     * 评论举报
     */
    String reportCommentUrl = lizhiApiHost + "/report/illegal/comments";
    // -------------------------post end

    // -------------------------credit begin
    /**
     * 签到
     */
    String checkinUrl = lizhiApiHost + "/checkin";
    /**
     * 任务列表
     */
    String creditTaskUrl = lizhiApiHost + "/credit/task";
    /**
     * 收获记录列表
     */
    String creditHistoryUrl = lizhiApiHost + "/credit/history";
    /**
     * 个人中心统计
     */
    String personalStatsUrl = lizhiApiHost + "/personal_center/stats";
    /**
     * 通知后台分享信息
     */
    String shareStatsUrl = lizhiApiHost + "/stats/share";
    // -------------------------credit end

    // -------------------------feedback begin
    // 发表反馈
    String feedbackPublishUrl = lizhiApiHost + "/feedback/publish";
    // 反馈列表
    String feedbackListUrl = lizhiApiHost + "/feedback/list";
    // -------------------------feedback end

    // -------------------------auth and user begin
    String userApiHost = CommonUtils.isTestEnv ? "http://b.gamma-host.example/api" : EcalendarLib.getInstance().ab();

    /**
     * 同步权限信息
     */
    String syncAuthUrl = userApiHost + "/v2/auth/sync/";

    /**
     * These account URLs sit on userApiHost, so in production their host depends on the
     * EcalendarLib call above.
     */
    String userInfoUrl = userApiHost + "/auth/userinfo?";

    String shareRequestUrl = userApiHost + "/auth/share_request?";

    /**
     * Same path as registerV2Url further down, which differs only by its trailing "?".
     */
    String registerUrl = userApiHost + "/v2/register";

    String loginUrl = userApiHost + "/login?";

    String logoutUrl = userApiHost + "/auth/logout?";

    String oauthLoginUrl = userApiHost + "/oauth_login?";

    String ugcStatsUrl = userApiHost + "/auth/ugc_stats?";

    /**
     * Password reset is split into a request URL that takes a query string and a reset URL without
     * one.
     */
    String resetPwdRequestUrl = userApiHost + "/resetpwd_request?";
    String resetPwdUrl = userApiHost + "/resetpwd";

    String verifyCodeUrl = userApiHost + "/verify_code?";

    String thirdLoginUrl = userApiHost + "/thirdlogin?";

    /**
     * Of the login variants, only thirdLoginUrl and loginUrl end with "?"; the verification code
     * login path does not.
     */
    String verifyCodeLoginUrl = userApiHost + "/verify_code/login";
    // -------------------------auth and user end

    String registerV2Url = userApiHost + "/v2/register?";

    // -------------------------auth/account begin
    // /auth/bind_ssy_account
    String bindSsyAccountUrl = userApiHost + "/auth/bind_ssy_account";

    // /auth/bind/phone
    String bindPhoneUrl = userApiHost + "/auth/bind/phone";
    // -------------------------auth/account end

    String qcloudUrl = userApiHost + "/bth/qcloud";
    /**
     * upNewUrl sits under /bth next to qcloudUrl, while uploadPreparingUrl sits under /auth, all
     * on userApiHost.
     */
    String upNewUrl = userApiHost + "/bth/upnew";
    String uploadPreparingUrl = userApiHost + "/auth/upload_preparing";

    /**
     * Built on lizhiApiHost rather than userApiHost like its neighbours, so it follows that host's
     * test switch.
     */
    String plistenUrl = lizhiApiHost + "/plistenV2";

    // /common/fileUpload
    String fileUploadUrl = userApiHost + "/common/fileUpload";
    /**
     * Bind check and removal live on userApiHost, while the other /credit paths above use
     * lizhiApiHost.
     */
    String checkBindUrl = userApiHost + "/credit/check_bind";
    String delBindUrl = userApiHost + "/credit/del_bind";

}
