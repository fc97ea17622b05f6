/*
 * Starts a Swing window whose only content is the update panel for the configuration URL given on
 * the command line, and logs the start of an update and any failure to the console. All UI work
 * runs on the event dispatch thread through invokeLater. The listener is registered and the frame
 * shown before startUpdateProcess is called, so the listener also receives the start callback.
 */
package com.mitavio.launcher;

import com.mitavio.launcher.ui.NazcaUpdatePanel;
import com.mitavio.launcher.ui.UpdateListener;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.update4j.UpdateResult;

/**
 * Shows the update panel for the configuration URL given as the first argument.
 */
public class Main {

    public static void main(String[] args) {
        // With no argument the JVM exits with status 1 before any UI is created.
        if (args.length < 1) {
            System.err.println("usage: java -jar launcher.jar <config URL>");
            System.exit(1);
        }
        SwingUtilities.invokeLater(() -> {
            NazcaUpdatePanel panel = new NazcaUpdatePanel();
            panel.setUpdateUrl(args[0]);
            panel.addUpdateListener(new UpdateListener() {
                @Override
                public void onStartUpdateProgress() {
                    System.out.println("check update started");
                }

                @Override
                public void onDeployFailed(UpdateResult result, String message) {
                    System.err.println(message);
                    // The result is null when the configuration could not be read, so it is
                    // checked before its exception is taken.
                    if (result != null && result.getException() != null) {
                        result.getException().printStackTrace();
                    }
                }
            });
            JFrame frame = new JFrame();
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setContentPane(panel);
            frame.setSize(460, 260);
            frame.setLocationRelativeTo(null);
            frame.setVisible(true);
            panel.startUpdateProcess();
        });
    }
}
