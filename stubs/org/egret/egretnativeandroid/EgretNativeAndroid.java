// Stand-in for the Egret native runtime (a native game engine and renderer no registry serves):
// it renders nothing; it keeps the external interfaces and records what native code sends to JS.
package org.egret.egretnativeandroid;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.egret.runtime.launcherInterface.INativePlayer;

public class EgretNativeAndroid {
    /** Every call to JS as name + " " + message; downloads call from their own threads. */
    public final List<String> sentToJs = Collections.synchronizedList(new ArrayList<String>());
    public String gameUrl;
    public final Map<String, INativePlayer.INativeInterface> interfaces = new HashMap<>();
    private final FrameLayout rootFrameLayout;

    public EgretNativeAndroid(Context context) {
        rootFrameLayout = new FrameLayout(context);
    }

    public boolean initialize(String gameUrl) {
        this.gameUrl = gameUrl;
        return true;
    }

    public FrameLayout getRootFrameLayout() {
        return rootFrameLayout;
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        interfaces.put(name, callback);
    }

    public void callExternalInterface(String name, String message) {
        System.out.println("to JS " + name + ": " + message);
        sentToJs.add(name + " " + message);
    }

    /** The game script's side: hands message to the interface kept under name. */
    public void callNative(String name, String message) {
        interfaces.get(name).callback(message);
    }
}
