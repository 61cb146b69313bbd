/*
 * Parses a payment result string made of key={value} parts separated by ";". The constructor
 * extracts resultStatus and result once. getOutTradeNo separately scans any given string for an
 * out_trade_no value.
 */
package com.norbelia.boc.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 支付宝支付结果：resultStatus={..};result={..};memo={..}
 */
public class PayResult {
    /**
     * Accepts both out_trade_no="x" and "out_trade_no":"x", allows spaces around = or :, and
     * captures the quoted value, which may be empty.
     */
    private static final Pattern OUT_TRADE_NO = Pattern.compile("out_trade_no\"?\\s*[=:]\\s*\"([^\"]*)\"");

    private final String resultStatus;
    private final String result;

    public PayResult(String rawResult) {
        String raw = MyStringUtils.nullStrToEmpty(rawResult);
        resultStatus = getValue(raw, "resultStatus");
        result = getValue(raw, "result");
    }

    /**
     * Takes the text between "key={" and the next "};". When there is no such terminator, it falls
     * back to the last "}". For example, with "resultStatus={a};result={b}", resultStatus gives
     * "a". For result there is no "};" after its start, so the last "}" ends it and the value is
     * "b". A missing key gives "", and so does a fallback "}" that lies before the start.
     */
    private static String getValue(String raw, String key) {
        String prefix = key + "={";
        int start = raw.indexOf(prefix);
        if (start < 0) {
            return "";
        }
        start += prefix.length();
        int end = raw.indexOf("};", start);
        if (end < 0) {
            end = raw.lastIndexOf('}');
        }
        return end < start ? "" : raw.substring(start, end);
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    /**
     * 从支付结果中取出商户订单号out_trade_no
     */
    public String getOutTradeNo(String resultInfo) {
        Matcher m = OUT_TRADE_NO.matcher(MyStringUtils.nullStrToEmpty(resultInfo));
        // Returns the first match only, or "" when none is found or the input is null.
        return m.find() ? m.group(1) : "";
    }
}
