/*
 * A BorderLayout panel that holds a single component in its center. switchTo replaces that
 * component, and reposts itself to the event dispatch thread when called from any other thread.
 */
package com.mitavio.ui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Shows one component at a time, in place of the one shown before.
 */
public class NSwitchPanel extends JPanel {

    public NSwitchPanel() {
        super(new BorderLayout());
    }

    /**
     * Shows the component alone; safe from any thread. The transition speed is not used: a plain swap.
     */
    public void switchTo(Component comp, int speed) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> switchTo(comp, speed));
            return;
        }
        // removeAll runs first so that only the new component remains. revalidate then lays it out
        // before repaint draws it.
        removeAll();
        add(comp, BorderLayout.CENTER);
        revalidate();
        repaint();
    }
}
