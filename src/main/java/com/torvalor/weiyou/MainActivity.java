package com.torvalor.weiyou;

import android.app.Activity;
import android.os.Bundle;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.egret.runtime.launcherInterface.INativePlayer;

/**
 * Runs the game in the Egret engine and joins its script to SDKMsgTool and UpdateProxy.
 */
public class MainActivity extends Activity {
    private static final String GAME_URL = "https://cdn.game.example/index_native.html?sys=android&hitalkBag=1";
    EgretNativeAndroid nativeAndroid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        nativeAndroid = new EgretNativeAndroid(this);
        nativeAndroid.setExternalInterface("sendToNative", new INativePlayer.INativeInterface() {
            @Override
            public void callback(String message) {
                SDKMsgTool.msgHandler(message, MainActivity.this, nativeAndroid);
            }
        });
        // The game's host is the folder of its URL.
        UpdateProxy.initUrl(GAME_URL.substring(0, GAME_URL.lastIndexOf('/') + 1), getFilesDir() + "/egretGame/", nativeAndroid);
        SDKMsgTool.initSdk(this);
        nativeAndroid.initialize(GAME_URL);
        setContentView(nativeAndroid.getRootFrameLayout());
    }
}
