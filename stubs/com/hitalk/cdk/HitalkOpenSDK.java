// Stand-in for the Hitalk SDK (sign-in, payment and report services; not rebuilt). Sign-in only
// counts requests: whoever plays the player answers through loginNotifier. Payment always
// answers unpaid.
package com.hitalk.cdk;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

public class HitalkOpenSDK {
    private static final HitalkOpenSDK instance = new HitalkOpenSDK();

    public HitalkCallback initNotifier, loginNotifier, exitNotifier, logoutNotifier,
            switchAccountNotifier;
    public int loginRequests;
    public String zoneKey, snKey;
    public PayOrder lastOrder;
    public int lastReportType;
    public RoleInfo lastReport;

    public static HitalkOpenSDK getInstance() {
        return instance;
    }

    public void setInitNotifier(HitalkCallback callback) { initNotifier = callback; }
    public void setLoginNotifier(HitalkCallback callback) { loginNotifier = callback; }
    public void setExitNotifier(HitalkCallback callback) { exitNotifier = callback; }
    public void setLogoutNotifier(HitalkCallback callback) { logoutNotifier = callback; }
    public void setSwitchAccountNotifier(HitalkCallback callback) { switchAccountNotifier = callback; }

    public void init(Activity activity) {
        initNotifier.onResponse(json("{\"code\":0}"));
    }

    public void login(Activity activity) {
        loginRequests++;
    }

    public String getZoneKey() {
        return zoneKey;
    }

    public String getSnKey() {
        return snKey;
    }

    public void pay(Activity activity, PayOrder order, HitalkCallback callback) {
        lastOrder = order;
        callback.onResponse(json("{\"code\":1,\"msg\":\"unpaid\"}"));
    }

    public void report(Activity activity, int type, RoleInfo info, HitalkCallback callback) {
        lastReportType = type;
        lastReport = info;
        callback.onResponse(json("{\"code\":0}"));
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
