/*
 * Callback through which a launcher reports a failure message.
 */
package com.mitavio.launcher;

public interface LauncherListener {
    public void onError(String msg);
}
