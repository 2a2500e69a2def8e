/*
 * Bridges the Egret JS layer and the Hitalk SDK through static state shared by every method.
 * initSdk must run first: it creates the handler, registers the SDK notifiers and then starts SDK
 * init. When init succeeds, a message posted to the handler triggers loginHandler. JS requests
 * arrive through msgHandler, which dispatches on the "action" field. Results come back through the
 * SDK notifiers, which cache the login reply and forward JSON to JS on the "sendtojs" interface.
 */
package com.torvalor.weiyou;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.hitalk.cdk.HitalkCallback;
import com.hitalk.cdk.HitalkOpenSDK;
import com.hitalk.cdk.PayOrder;
import com.hitalk.cdk.RoleInfo;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONException;
import org.json.JSONObject;

public class SDKMsgTool {

    private static Activity context;
    private static EgretNativeAndroid nativeAndroid;
    /**
     * Last successful login reply, shaped as {"action":"login","data":{...}}; it is replayed to JS
     * on later login requests and cleared by the logout and switch-account notifiers.
     */
    private static JSONObject loginResponse;
    /**
     * Set when an SDK login is started and reset only by logout or account switch, so a login that
     * failed still blocks loginHandler from starting another one.
     */
    private static boolean hadLogin = false;
    private static boolean hasCancelLogin = false;
    private static boolean afterLogin = false;
    private static String snOpenId;
    private static Handler mHandler;
    /**
     * Set by a failed login and consumed by relogin, which is the route that starts a second SDK
     * login while hadLogin stays true.
     */
    private static boolean needReLogin = false;
    /**
     * Set only by the init notifier on code 0; until then loginHandler just logs and returns.
     */
    private static boolean sdkInit = false;
    /**
     * Each call replaces the static context and nativeAndroid, so every later callback uses the
     * most recent activity and bridge. A missing or non-string "action" throws JSONException,
     * which is printed, and unknown actions are ignored.
     */
    public static void msgHandler(String message, Activity activity, EgretNativeAndroid egretNativeAndroid) {

        context = activity;
        nativeAndroid = egretNativeAndroid;
        try {
            JSONObject msg = new JSONObject(message);
            String action = msg.getString("action");
            switch (action) {
                case "login":
                    loginHandler();
                    break;
                case "pay":
                    gamePay(msg.getJSONObject("payData"));
                    break;
                case "gamereport":
                    reportHandler(msg.getJSONObject("data"));
                    break;
                case "clean":
                    cleanCache();
                    break;
                case "relogin":
                    relogin();
                default:
                    break;
            }
        } catch (JSONException e) {
            System.out.println(e);
        }
    }

    /**
     * Hands UpdateProxy.rootPath to FileUnit.deleteFile, so UpdateProxy.initUrl must already have
     * run, then tells JS with {"action":"clean"}.
     */
    private static void cleanCache() {
        System.out.println("清理缓存"+UpdateProxy.rootPath);
        FileUnit.deleteFile(UpdateProxy.rootPath);
        JSONObject data = new JSONObject();
        try {
            data.put("action","clean");
            nativeAndroid.callExternalInterface("sendtojs",data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a new SDK login only after a failed login has set needReLogin, and clears the flag
     * first so a repeated relogin message does nothing.
     */
    private static void relogin() {
        if(needReLogin) {
            needReLogin = false;
            loginCall();
        }
    }


    /**
     * Chooses one of four outcomes. A cached reply is resent to JS without touching the SDK.
     * Before init completes the request is only logged. While a login is pending or has failed, a
     * second request is only logged. Otherwise the flag is marked and the SDK login is started.
     */
    public static void loginHandler() {
        try {
            System.out.println("登录接口调用！！！！");
            if (loginResponse == null) {
                if (!sdkInit) {
                    Log.i("ContentValues", "SDK 未初始化");
                } else if (hadLogin) {
                    Log.i("ContentValues", "已登录");
                } else {
                    hadLogin = true;
                    loginCall();
                }

            } else {
                nativeAndroid.callExternalInterface("sendtojs", loginResponse.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies payData into a PayOrder and passes it to the SDK. The pay result callback only prints
     * the response.
     */
    public static void gamePay(JSONObject payData) {
        System.out.println("充值操作");
        PayOrder order = new PayOrder();
        try {
            order.setAreaId(payData.getString("areaId"));
            order.setAreaName(payData.getString("areaName"));
            order.setRoleId(payData.getString("roleId"));
            order.setRoleName(payData.getString("roleName"));
            order.setRoleLevel(payData.getInt("roleLevel"));
            // vipGrade arrives as a JSON string and is parsed to an Integer, unlike roleLevel,
            // amount and timestamp, which are read as JSON ints.
            order.setVipGrade(Integer.valueOf(payData.getString("vipGrade")));
            order.setProductId(payData.getString("productId"));
            order.setProductName(payData.getString("productName"));
            order.setProductDescribe(payData.getString("productDescribe"));
            order.setGameOrderNo(payData.getString("gameOrderNo"));
            order.setAmount(payData.getInt("amount"));
            order.setExtension(payData.getString("extension"));
            order.setTimestamp(payData.getInt("timestamp"));
            order.setSign(payData.getString("sign"));
            // Date(long) treats "ct" as milliseconds since the epoch.
            order.setCreateTime(new Date(payData.getLong("ct")));
        } catch (JSONException e) {
            Log.e("ContentValues", e.getMessage());
        }

        HitalkOpenSDK.getInstance().pay(context, order, new HitalkCallback() {
            @Override
            public void onResponse(JSONObject result) {
                System.out.println(result);
            }
        });
    }

    public static void exit() {

    }

    public static void logout() {

    }

    /**
     * The report type comes from the outer object, while the role fields come from the nested
     * "paramData" object. Any exception, including a missing key, is logged and no report is sent.
     */
    public static void reportHandler(JSONObject payData) {
        try {
            int type= payData.getInt("type");
            RoleInfo info = new RoleInfo();
            JSONObject data = payData.getJSONObject("paramData");
            info.setAreaId(data.getString("areaId"));
            // Only areaName is URL-decoded as UTF-8. The other strings are passed as received.
            info.setAreaName(URLDecoder.decode(data.getString("areaName"),"utf-8"));
            info.setRoleId(data.getString("roleId"));
            info.setRoleName(data.getString("roleName"));
            info.setRoleLevel(data.getInt("roleLevel"));
            info.setVipGrade(data.getInt("vipGrade"));
            info.setMoneyNum(data.getInt("moneyNum"));
            // The JSON field "cap" is what fills the role power.
            info.setRolePower(data.getInt("cap"));
            Log.e("ContentValues",type + "数据上报");
            HitalkOpenSDK.getInstance().report(context, type, info, new HitalkCallback() {
                @Override
                public void onResponse(JSONObject result) {

                }
            });
        } catch (Exception e) {
            Log.e("ContentValues", "数据上报异常------>" + e.getMessage());
        }

    }

    public static void excue() {

    }

    public static void roleUpgrade() {

    }

    public static void roleCreate() {

    }

    public static String getVer(String api) {
        return null;
    }


    /**
     * The SDK returns the outcome asynchronously through the notifier registered in loginNotifier,
     * not through this call.
     */
    private static void loginCall() {
        HitalkOpenSDK.getInstance().login(context);
    }

    /**
     * The handler is created before the notifiers are registered, and both happen before init. The
     * init notifier therefore finds mHandler set and is in place before the SDK can report.
     */
    public static void initSdk(Activity activity) {
        context = activity;
        initHandler();
        initCallBack();
        HitalkOpenSDK.getInstance().init(context);
    }


    /**
     * The no-argument Handler binds to the Looper of the thread that calls initSdk, so
     * loginHandler triggered by message 1 runs on that thread.
     */
    private static void initHandler() {
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        loginHandler();
                        break;
                }
                super.handleMessage(msg);
            }
        };
    }

    private static void initCallBack() {
        sdkInitNotifier();
        loginNotifier();
        exitNotifier(context);
        logoutNotifier();
        switchAccountNotifier();
    }

    /**
     * Code 0 builds and caches the login reply and sends it to JS. Code 1 and any other code both
     * set needReLogin and hasCancelLogin and show the retry dialog; code 1 additionally logs an
     * error.
     */
    private static void loginNotifier() {
        HitalkOpenSDK.getInstance().setLoginNotifier(new HitalkCallback() {
            @Override
            public void onResponse(JSONObject result) {
                try {
                    if (result.getInt("code") == 0) {
                        String openId = result.getString("openId");
                        JSONObject response = new JSONObject();
                        response.put("action", "login");
                        JSONObject data = new JSONObject();
                        // The empty data object is attached before it is filled. This works
                        // because the JSONObject keeps the reference, so the later puts appear in
                        // response.toString().
                        response.put("data", data);
                        data.put("openId", openId);
                        data.put("zoneKey", HitalkOpenSDK.getInstance().getZoneKey());
                        data.put("snKey", HitalkOpenSDK.getInstance().getSnKey());
                        loginResponse = response;
                        nativeAndroid.callExternalInterface("sendtojs", response.toString());
                    } else if (result.getInt("code") == 1) {
                        hasCancelLogin = true;
                        needReLogin = true;
                        loginFailed(context);
                        Log.e("ContentValues", "login error");
                    } else {
                        needReLogin = true;
                        hasCancelLogin = true;
                        loginFailed(context);
                    }
                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        });
    }


    /**
     * The parameter shadows the static context, so the activity passed at registration is finished
     * and used to launch the home screen. The process is then killed.
     */
    public static void exitNotifier(final Activity context) {
        HitalkOpenSDK.getInstance().setExitNotifier(new HitalkCallback() {
            @Override
            public void onResponse(JSONObject result) {
                context.finish();
                Intent mHomeIntent = new Intent(Intent.ACTION_MAIN);
                mHomeIntent.addCategory(Intent.CATEGORY_HOME);
                mHomeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(mHomeIntent);
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }


    /**
     * On code 0, clears the cached reply and hadLogin so the next login action starts a fresh SDK
     * login, then tells JS "logout". Other codes are ignored.
     */
    public static void logoutNotifier() { //登出回调


        HitalkOpenSDK.getInstance().setLogoutNotifier(new HitalkCallback() {
            @Override
            public void onResponse(JSONObject result) {
                try {
                    if (result.getInt("code") == 0) {
                        loginResponse = null;
                        hadLogin = false;
                        JSONObject response = new JSONObject();
                        response.put("action", "logout");
                        nativeAndroid.callExternalInterface("sendtojs", response.toString());


                    }

                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        });
    }


    /**
     * Same reset as logout, but JS receives the action "switchAccount". Non-zero codes are
     * ignored.
     */
    public static void switchAccountNotifier() { //切换账号回调


        HitalkOpenSDK.getInstance().setSwitchAccountNotifier(new HitalkCallback() {
            @Override
            public void onResponse(JSONObject result) {

                try {
                    if (result.getInt("code") == 0) {
                        loginResponse = null;
                        hadLogin = false;
                        JSONObject response = new JSONObject();
                        response.put("action", "switchAccount");
                        nativeAndroid.callExternalInterface("sendtojs", response.toString());


                    }

                } catch (Exception e) {
                    System.out.println(e);
                }
            }
        });


    }


    /**
     * The confirm button sends "loginCancel" to JS rather than logging in again. The cancel button
     * finishes the given activity.
     */
    public static void loginFailed(final Activity context) {
        new AlertDialog.Builder(context).setTitle("登陆失败").setMessage("是否重新登录游戏?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                loginCancelHandler();
            }

        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                context.finish();
            }
        }).show();
    }

    //取消登录
    public static void loginCancelHandler() {
        // Sends {"action":"loginCancel"} over the same bridge channel as the other replies. Errors
        // are only printed.
        try {
            JSONObject response = new JSONObject();
            response.put("action", "loginCancel");
            nativeAndroid.callExternalInterface("sendtojs", response.toString());
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    /**
     * On code 0, marks the SDK ready and posts message 1. A login requested before init finished
     * was only logged, so this post starts the first login automatically.
     */
    private static void sdkInitNotifier() {

        HitalkOpenSDK.getInstance().setInitNotifier(new HitalkCallback() {
            @Override
            public void onResponse(JSONObject result) {
                try {
                    if (result.getInt("code") == 0) {
                        sdkInit = true;
                        Message msg = new Message();
                        msg.what = 1;
                        mHandler.sendMessage(msg);
                    } else {
                        Log.e("ContentValues", "初始化失败");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Builds a five-digit random number followed by the eight-digit local date.
     */
    public static String getRandomString() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        Date dt = new Date();
        String time = dateFormat.format(dt);
        Random rand = new Random();
        // nextDouble is in [0, 1), so the product truncates to 0..89999 and the offset gives
        // 10000..99999; for example, 0.5 gives 45000 + 10000 = 55000.
        int num = (int) (rand.nextDouble() * 90000) + 10000;
        return num + time;
    }


    /**
     * Returns null instead of throwing when the text is not a JSON object.
     */
    public static JSONObject parseJson(String jsonString) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(jsonString);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

}
