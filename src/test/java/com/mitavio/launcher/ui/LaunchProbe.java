/*
 * Takes one of two roles, chosen by its first argument: it stands in for the launcher, or for the
 * launched application.
 */
package com.mitavio.launcher.ui;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Test helper run in a child JVM. Given a configuration URL it starts the update panel as the launcher does;
 * started by the launcher as the application's main jar, it writes the "probe" property to the file it is given.
 */
public class LaunchProbe {

    public static void main(String[] args) throws Exception {
        // site() returns a file: URI, while the marker passed as the application's argument is a
        // plain path, so the prefix tells the two roles apart.
        if (args[0].startsWith("file:")) {
            NazcaUpdatePanel panel = new NazcaUpdatePanel();
            panel.setUpdateUrl(args[0]);
            panel.startUpdateProcess();
        } else {
            Files.writeString(Path.of(args[0]), System.getProperty("probe"));
        }
    }
}
