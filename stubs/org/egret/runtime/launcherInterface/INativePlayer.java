// Stand-in for the Egret native runtime's player interface (a native engine no registry serves):
// only the nested callback type that this app uses.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {

    interface INativeInterface {
        void callback(String message);
    }
}
