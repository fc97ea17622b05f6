/*
 * Callbacks an update panel gives its listeners: one when an update check starts, one when
 * deployment fails.
 */
package com.mitavio.launcher.ui;

import org.update4j.UpdateResult;

public interface UpdateListener {

    public void onStartUpdateProgress();

    /**
     * @param result the update's result, null when the configuration could not be read
     */
    public void onDeployFailed(UpdateResult result, String message);
}
