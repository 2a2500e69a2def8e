/*
 * Checks how SDKMsgTool handles the SDK's callbacks and the script's "sendToNative" actions: login
 * caching and replay, the failed-login dialog, logout and account switch, exit, payment and game
 * reports. Tests fire the SDK's stored notifiers directly, read what the app handed to the SDK
 * from its recorded fields, and read what reached the script from sentToJs. The SDK is one
 * instance for the whole process, so each test compares counts with values read earlier in that
 * test, never with absolute numbers.
 */
package com.torvalor.weiyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.hitalk.cdk.HitalkOpenSDK;
import com.hitalk.cdk.PayOrder;
import com.hitalk.cdk.RoleInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SdkMessagesTest {
    private final HitalkOpenSDK sdk = HitalkOpenSDK.getInstance();

    /** Starts the game, whose script asks for the login as it loads, while the SDK's is open. */
    private MainActivity start() throws Exception {
        MainActivity game = StartTest.startGame(null);
        // The count read before the script's early "login" must not change: that request may not
        // start a second SDK login.
        int requests = sdk.loginRequests;
        send(game, "{\"action\":\"login\"}");
        assertEquals(requests, sdk.loginRequests);
        return game;
    }

    private static void send(MainActivity game, String message) {
        game.nativeAndroid.callNative("sendToNative", message);
    }

    private void answerLogin(String answer) throws Exception {
        sdk.loginNotifier.onResponse(new JSONObject(answer));
        // Runs anything the handler posted to the main looper before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginForwardsSdkAnswerAndReplaysIt() throws Exception {
        MainActivity game = start();
        int requests = sdk.loginRequests;
        // Set before the answer, because the reply carries the SDK's zone and sn keys next to the
        // openId.
        sdk.zoneKey = "zone7";
        sdk.snKey = "sn7";
        answerLogin("{\"code\":0,\"openId\":\"player1\"}");
        String reply = "sendtojs {\"action\":\"login\",\"data\":{\"openId\":\"player1\",\"zoneKey\":\"zone7\",\"snKey\":\"sn7\"}}";
        assertEquals(reply, StartTest.lastSent(game));

        int sent = game.nativeAndroid.sentToJs.size();
        // A later login replays the cached reply: exactly one new message, identical to the first
        // one, and no new SDK request.
        send(game, "{\"action\":\"login\"}");
        assertEquals(sent + 1, game.nativeAndroid.sentToJs.size());
        assertEquals(reply, StartTest.lastSent(game));
        assertEquals(requests, sdk.loginRequests);
    }

    @Test
    public void failedLoginShowsDialogAndAllowsOneRelogin() throws Exception {
        MainActivity game = start();
        answerLogin("{\"code\":1}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登陆失败", shadowOf(dialog).getTitle().toString());
        assertEquals("是否重新登录游戏?", shadowOf(dialog).getMessage().toString());
        // The positive button answers loginCancel to the script.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sendtojs {\"action\":\"loginCancel\"}", StartTest.lastSent(game));

        int requests = sdk.loginRequests;
        send(game, "{\"action\":\"relogin\"}");
        send(game, "{\"action\":\"relogin\"}");
        // Two relogins after one failure make only one SDK request.
        assertEquals(requests + 1, sdk.loginRequests);

        // Any other failure code does the same; the dialog's cancel leaves the game.
        answerLogin("{\"code\":5}");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(game.isFinishing());
        // The new failure allows one more relogin, so the count rises by exactly one.
        send(game, "{\"action\":\"relogin\"}");
        assertEquals(requests + 2, sdk.loginRequests);
    }

    @Test
    public void logoutAndSwitchAccountClearTheCachedLogin() throws Exception {
        MainActivity game = start();
        answerLogin("{\"code\":0,\"openId\":\"player1\"}");
        int requests = sdk.loginRequests;
        int sent = game.nativeAndroid.sentToJs.size();
        // Non-zero codes are ignored: nothing reaches the script, and the next login still replays
        // the cached one without asking the SDK.
        sdk.logoutNotifier.onResponse(new JSONObject("{\"code\":1}"));
        sdk.switchAccountNotifier.onResponse(new JSONObject("{\"code\":1}"));
        assertEquals(sent, game.nativeAndroid.sentToJs.size());
        send(game, "{\"action\":\"login\"}");
        assertEquals(requests, sdk.loginRequests);

        // A logout with code 0 is passed to the script and drops the cached login, so the next
        // login asks the SDK again.
        sdk.logoutNotifier.onResponse(new JSONObject("{\"code\":0}"));
        assertEquals("sendtojs {\"action\":\"logout\"}", StartTest.lastSent(game));
        send(game, "{\"action\":\"login\"}");
        assertEquals(requests + 1, sdk.loginRequests);

        answerLogin("{\"code\":0,\"openId\":\"player2\"}");
        // A successful account switch likewise is passed on and clears the cache.
        sdk.switchAccountNotifier.onResponse(new JSONObject("{\"code\":0}"));
        assertEquals("sendtojs {\"action\":\"switchAccount\"}", StartTest.lastSent(game));
        send(game, "{\"action\":\"login\"}");
        assertEquals(requests + 2, sdk.loginRequests);
    }

    @Test
    public void exitFinishesAndGoesHome() throws Exception {
        MainActivity game = start();
        // The exit callback finishes the activity and starts the home screen.
        sdk.exitNotifier.onResponse(new JSONObject("{}"));
        assertTrue(game.isFinishing());
        Intent home = shadowOf(game).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void payHandsTheSdkEveryField() throws Exception {
        MainActivity game = start();
        int sent = game.nativeAndroid.sentToJs.size();
        // vipGrade comes as the string "3" and must reach the order as the int 3; ct is in
        // milliseconds and becomes createTime.
        send(game, "{\"action\":\"pay\",\"payData\":{\"areaId\":\"a1\",\"areaName\":\"North\","
                + "\"roleId\":\"r1\",\"roleName\":\"Hero\",\"roleLevel\":12,\"vipGrade\":\"3\","
                + "\"productId\":\"p1\",\"productName\":\"Gems\",\"productDescribe\":\"60 gems\","
                + "\"gameOrderNo\":\"o1\",\"amount\":600,\"extension\":\"x\",\"timestamp\":1700000000,"
                + "\"sign\":\"s\",\"ct\":1700000000123}}");
        PayOrder order = sdk.lastOrder;
        assertEquals("a1 North r1 Hero p1 Gems 60 gems o1 x s", String.join(" ", order.areaId,
                order.areaName, order.roleId, order.roleName, order.productId, order.productName,
                order.productDescribe, order.gameOrderNo, order.extension, order.sign));
        assertEquals(12, order.roleLevel);
        assertEquals(3, order.vipGrade);
        assertEquals(600, order.amount);
        assertEquals(1700000000, order.timestamp);
        assertEquals(1700000000123L, order.createTime.getTime());
        // The SDK here answers with code 1, and that answer sends nothing to the script.
        assertEquals(sent, game.nativeAndroid.sentToJs.size());
    }

    @Test
    public void gameReportDecodesAreaNameAndIsSkippedOnMissingField() throws Exception {
        MainActivity game = start();
        String paramData = "\"areaId\":\"a2\",\"areaName\":\"East%20Gate\",\"roleId\":\"r2\","
                + "\"roleName\":\"Mage\",\"roleLevel\":30,\"vipGrade\":2,\"moneyNum\":900";
        // cap becomes rolePower, and the percent-encoded areaName is decoded, so "East%20Gate"
        // turns into "East Gate".
        send(game, "{\"action\":\"gamereport\",\"data\":{\"type\":4,\"paramData\":{" + paramData + ",\"cap\":1500}}}");
        RoleInfo info = sdk.lastReport;
        assertEquals(4, sdk.lastReportType);
        assertEquals("a2 East Gate r2 Mage", String.join(" ", info.areaId, info.areaName, info.roleId, info.roleName));
        assertEquals(30, info.roleLevel);
        assertEquals(2, info.vipGrade);
        assertEquals(900, info.moneyNum);
        assertEquals(1500, info.rolePower);

        // Without cap the report is skipped: the SDK still holds the earlier RoleInfo object and
        // type 4.
        send(game, "{\"action\":\"gamereport\",\"data\":{\"type\":5,\"paramData\":{" + paramData + "}}}");
        assertSame(info, sdk.lastReport);
        assertEquals(4, sdk.lastReportType);
    }
}
