/*
 * A GridBagLayout panel that stacks a prompt label, a progress bar (indeterminate from the start)
 * and a seconds label in one column. A Swing timer fires every 1000 ms and raises the count by one
 * through showSeconds, which keeps the seconds field and the label text in step. setShowTimeCount
 * shows the label and runs the timer; resetTimeCount goes back to 0.
 */
package com.mitavio.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.Timer;

/**
 * A prompt, a progress bar and an elapsed-seconds count.
 */
public class NWaitingPanel extends JPanel {

    private final JLabel promptLabel = new JLabel();
    private final JProgressBar progressBar = new JProgressBar();
    private final JLabel timeLabel = new JLabel();
    private int seconds = 0;
    /**
     * The lambda reads the field at each tick, so a count of 3 becomes 4 one second later; ticks
     * run on the event dispatch thread.
     */
    private final Timer timer = new Timer(1000, e -> showSeconds(seconds + 1));

    public NWaitingPanel() {
        super(new GridBagLayout());
        progressBar.setIndeterminate(true);
        // The count stays hidden until setShowTimeCount(true).
        timeLabel.setVisible(false);
        showSeconds(0);
        GridBagConstraints c = new GridBagConstraints();
        // A fixed gridx of 0 with the default relative gridy puts each added component in the row
        // below the previous one.
        c.gridx = 0;
        c.weightx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.insets = new Insets(2, 10, 2, 10);
        add(promptLabel, c);
        add(progressBar, c);
        add(timeLabel, c);
    }

    public void setPrompt(String prompt) {
        promptLabel.setText(prompt);
    }

    public void setIndeterminate(boolean indeterminate) {
        progressBar.setIndeterminate(indeterminate);
    }

    public void setShowTimeCount(boolean show) {
        timeLabel.setVisible(show);
        if (show) {
            timer.start();
        } else {
            timer.stop();
        }
    }

    public void resetTimeCount() {
        showSeconds(0);
        // restart drops any pending tick, so 1 shows a full second after the reset; it also starts
        // a stopped timer.
        timer.restart();
    }

    private void showSeconds(int s) {
        seconds = s;
        timeLabel.setText(s + " 秒");
    }
}
