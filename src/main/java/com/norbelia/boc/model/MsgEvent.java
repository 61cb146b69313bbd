/*
 * Defines the integer message codes and the small event objects that carry them between parts of
 * the app. An Event pairs a message, typically one of the int codes below boxed into an Object,
 * with up to three untyped payload slots, while the two push classes carry typed values instead.
 * Nothing here dispatches events: the class only fixes the shapes and numbers that senders and
 * receivers must agree on.
 */
package com.norbelia.boc.model;

/**
 * 消息类型
 */
public class MsgEvent {
    /**
     * Throwing rather than relying on the private modifier alone stops instantiation even through
     * reflection, since the class serves only as a namespace for constants and nested types.
     */
    private MsgEvent() {
        // prevent instantiation
        throw new AssertionError();
    }

    /**
     * All payload slots are plain Object, so a receiver must know, for each message code, which of
     * p1 to p3 are filled and what type each holds before casting.
     */
    public static class Event
    {
        public final Object message;
        public final Object p1;
        public final Object p2;
        public final Object p3;

        /**
         * Each shorter constructor delegates to the four-argument one, so unused payload slots are
         * always null; new Event(MSG_USER_LOGIN) leaves p1, p2 and p3 all null.
         */
        public Event(Object message) {
            this(message, null, null, null);
        }

        public Event(Object message, Object p1) {
            this(message, p1, null, null);
        }

        public Event(Object message, Object p1, Object p2) {
            this(message, p1, p2, null);
        }

        public Event(Object message, Object p1, Object p2, Object p3) {
            this.message = message;
            this.p1 = p1;
            this.p2 = p2;
            this.p3 = p3;
        }
    }

    // 服务器地址发生改变
    public static final int MSG_SERVER_ADDR_CHANGED = 1;
    // 用户登录
    public static final int MSG_USER_LOGIN = 2;
    // 用户退出
    public static final int MSG_USER_LOGOUT = 3;
    // 重置手势密码
    public static final int MSG_RESET_GESTURE_PASSWORD = 4;
    // 用户详细信息更新
    public static final int MSG_USER_PROFILE_UPDATE = 5;
    // 关闭APP
    public static final int MSG_CLOSE_APP = 6;
    // WebView事件
    public static final int MSG_WEBVIEW_LOAD_STARTED = 7;
    public static final int MSG_WEBVIEW_LOAD_FINISHED = 8;
    public static final int MSG_WEBVIEW_LOAD_FAILED = 9;
    // 在系统浏览器中打开URL
    public static final int MSG_OPEN_IN_BROWSER = 10;
    // 分享到第三方应用
    public static final int MSG_SHARE_TO = 11;
    // “关于”页面
    public static final int MSG_APP_ABOUT = 12;
    // 会员反馈响应
    public static final int MEMBER_RESPONSE = 13;
    // 确认分享
    public static final int CONFIRM_MSG_SHARE_TO = 14;
    /**
     * Codes are not declared in numeric order: this one is 32, and 100, 34 and 35 appear further
     * down. Every value in the class is distinct, so a receiver can tell them apart, and a new
     * code must use a number not yet taken, such as 36.
     */
    public static final int CONFIRM_MSG_SHARE_TO2 = 32;
    //设置token
    public static final int SET_TOKEN = 15;

    public static final int WX_PAY = 16; // 微信支付开始
    public static final int WX_PAY_OK = 17; // 微信支付成功
    public static final int ALIPAY_PAY = 19; // 支付宝支付
    public static final int WX_PAY_BACK = 18; // 微信支付返回

    public static final int MSG_CHANNEL_STATUS = 20;
    public static final int SHOW_MENU_BAR = 21; // 显示底部功能导航栏
    public static final int SHOW_TOOL_BAR = 22; // 显示商品购物车助理顶部栏
    public static final int SET_TOOL_BAR = 23; // 设置购物车助理顶部栏显示内容
    public static final int SET_TOOL_BAR_CART_RED_POT_SHOW = 24; //设置购物车助理顶部栏购物车“是否显示红点”
    public static final int SET_TOOL_BAR_MINE_RED_POT_SHOW = 25; //设置购物车助理顶部栏已订购“是否显示红点”
    public static final int CHECK_MEM_IS_RED_POT_SHOW = 26; //判断用户个人中心任务清单”是否显示红点“
    public static final int SET_BACK_URL = 27; //设置返回URL

    public static final int SHOW_PROGRESS_DIALOG = 28;
    public static final int SHOW_SOFT_KEYPAD = 29; // 显示软键盘
    public static final int LAUNCH_BOC_MANAGER_REPORT = 30; //启动信息与报告

    public static final int SAVE_PAGE = 31;
    public static final int LAUNCH_BROWSER = 33;

    public static final int MSG_WEBVIEW_CALL = 100;
    //scan code
    public static final int MSG_SCAN_CODE = 34;
    public static final int MSG_SCAN_CODE_FINISHED = 35; // 扫码完成

    /**
     * Carries a received push message and its custom payload; unlike the other fields, issue is
     * not final and can be replaced after construction.
     */
    public static class PushMsgReceivedEvent {
        public final String message;
        public final String customMsg;
        public Object issue;

        public PushMsgReceivedEvent(String message, String customMsg, Object issue) {
            this.message = message;
            this.customMsg = customMsg;
            this.issue = issue;
        }
    }

    /**
     * Bundles three values that are fixed at construction: two flags and a user id string.
     */
    public static class PushServiceOnBindEvent {
        public final boolean result;
        public final boolean userIdChanged;
        public final String userId;

        public PushServiceOnBindEvent(boolean result, boolean userIdChanged, String userId) {
            this.result = result;
            this.userIdChanged = userIdChanged;
            this.userId = userId;
        }
    }
}
