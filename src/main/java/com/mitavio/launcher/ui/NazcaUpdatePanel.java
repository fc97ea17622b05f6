/*
 * Swing panel that checks a remote update4j configuration, downloads and installs changed files,
 * and then starts the application through ExternalJVMLauncher. setUpdateUrl must be called before
 * startUpdateProcess, which notifies the UpdateListeners and runs checkUpdate on a background
 * thread. Download progress arrives through DUpdateHandler. SpeedCaler runs its own thread and
 * turns the overall download fraction into a KB/s figure once a second. All component changes are
 * posted to the Swing event thread. A failure shows a cause on the updating card and reaches
 * listeners through onDeployFailed, while a launch failure comes back through onError.
 */
package com.mitavio.launcher.ui;

import com.mitavio.launcher.ExternalJVMLauncher;
import com.mitavio.launcher.LauncherListener;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.update4j.Archive;
import org.update4j.Configuration;
import org.update4j.FileMetadata;
import org.update4j.UpdateContext;
import org.update4j.UpdateOptions;
import org.update4j.UpdateResult;
import org.update4j.service.UpdateHandler;

public class NazcaUpdatePanel extends javax.swing.JPanel implements LauncherListener {

    /**
     * Set by checkUpdate on the check thread each time the remote configuration is read.
     */
    private Configuration config = null;
    private String updateUrl;
    /**
     * Notified in insertion order; addUpdateListener uses equals to keep duplicates out.
     */
    private List<UpdateListener> listeners = new ArrayList<>();

    /**
     * Creates new form NazcaUpdatePanel
     */
    public NazcaUpdatePanel() {
        // Starts on the waiting card with its timer shown; the speed label, the count label and
        // the per-file bar stay hidden until downloads begin.
        initComponents();
        jLabel2.setVisible(false);
        jLabel3.setVisible(false);
        nWaitingPanel1.setPrompt("");
        nWaitingPanel1.setShowTimeCount(true);
        nSwitchPanel1.switchTo(nWaitingPanel1, 40);
        jProgressBar2.setVisible(false);
    }

    public void addUpdateListener(UpdateListener lis) {
        if (listeners.contains(lis)) {
            return;
        }
        listeners.add(lis);
    }

    /**
     * Call on the event thread, since this changes components directly before it hands the network
     * work to a new "check update" thread; each call starts another such thread.
     */
    public void startUpdateProcess() {
        fireOnUpdateProcess();
        showUpdateProgress();
        Thread thd = new Thread(() -> {
            checkUpdate();
        }, "check update");
        thd.start();
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    /**
     * Shows the URL under the status line and stores it for checkUpdate, which reads it only when
     * the thread runs.
     */
    public void setUpdateUrl(String url) {
        updateFrom.setText(url);
        this.updateUrl = url;
    }

    /**
     * Runs off the event thread. If no update is needed, it launches at once. If an update is
     * needed, it downloads into a temporary zip and launches only when the UpdateResult holds no
     * exception. Any exception while reading the URL or the configuration, including a null or
     * malformed URL, shows the config-unreadable message and calls fireOnFailed with a null
     * result.
     */
    private void checkUpdate() {
        System.out.println("Updating from:" + getUpdateUrl());

        //temporary archive for the downloaded files
        String  tmpUUID = UUID.randomUUID().toString() + ".zip";
        // A random UUID file name in the system temp directory keeps separate runs from writing to
        // the same archive.
        Path tmpPth = Path.of(System.getProperty("java.io.tmpdir"), tmpUUID);
        // Passed to config.launch. On success its run calls System.exit; on failure it calls
        // onError on this panel.
        ExternalJVMLauncher jvmLauncher = new ExternalJVMLauncher(this);

        try {
            Thread.sleep(1000);
            URL configUrl = new URL(getUpdateUrl());

            try (Reader in = new InputStreamReader(configUrl.openStream(), StandardCharsets.UTF_8)) {
                // The remote configuration is read as UTF-8 text.
                config = Configuration.read(in);
            }
            // Logs every resolved property as "key > value", including the launcher keys that
            // ExternalJVMLauncher reads.
            config.getResolvedProperties().entrySet().forEach(e -> System.out.println(e.getKey() + " > " + e.getValue()));

            boolean updateNeed = config.requiresUpdate();
            System.out.println("need update:" + updateNeed);
            if (updateNeed) {
                // Switches to the progress card before update starts, so the first handler
                // callbacks land on visible components.
                SwingUtilities.invokeLater(() -> {
                    nWaitingPanel1.setIndeterminate(false);
                    nSwitchPanel1.switchTo(updatingPane, 40);
                });
                Thread.sleep(1000);
                UpdateOptions.ArchiveUpdateOptions uo = UpdateOptions.archive(tmpPth).updateHandler(new DUpdateHandler());

                // Blocks this thread until the downloads end. DUpdateHandler receives the
                // callbacks, and its doneDownloads installs the archive before update returns.
                UpdateResult updateResult = config.update(uo);
                // Failures inside update come back in the result rather than being thrown, so they
                // are checked here; the same fixed cause goes to the screen and to the listeners.
                if (updateResult.getException() != null) {
                    String cause = "网络连接超时";
                    SwingUtilities.invokeLater(() -> showFailedInfo(cause));
                    fireOnFailed(updateResult, cause);
                } else {
                    try {
                        // Launch exceptions are only printed here; errors inside
                        // ExternalJVMLauncher.run are instead reported through onError.
                        config.launch(jvmLauncher);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                //update not need
                try {
                    config.launch(jvmLauncher);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception e) {
            // The screen change is queued to the event thread, while the listeners are called
            // directly on this background thread.
            SwingUtilities.invokeLater(() -> showFailedInfo("无法读取配置文件"));
            fireOnFailed(null, "无法读取配置文件");
            e.printStackTrace();
            System.err.println("Could not load remote config from:" + getUpdateUrl());
        }
    }

    private void showUpdateProgress() {
        nWaitingPanel1.resetTimeCount();
        nSwitchPanel1.switchTo(nWaitingPanel1, 40);
    }

    /**
     * Must run on the event thread; it reuses the count label to show the cause and switches to
     * the updating card.
     */
    private void showFailedInfo(String cause) {
        jProgressBar2.setVisible(false);
        jLabel3.setText(cause);
        jLabel3.setVisible(true);
        jLabel2.setVisible(false);
        nSwitchPanel1.switchTo(updatingPane, 40);
    }

    /**
     * Runs on the calling thread, which for every call in this class is the check thread.
     */
    private void fireOnFailed(UpdateResult ur, String message) {
        for (UpdateListener lis : listeners) {
            lis.onDeployFailed(ur, message);
        }
    }

    private void fireOnUpdateProcess() {
        for (UpdateListener lis : listeners) {
            lis.onStartUpdateProgress();
        }
    }

    /**
     * Called by ExternalJVMLauncher.run on the check thread, when the main jar property is empty
     * or starting the process fails; the component change is queued to the event thread.
     */
    @Override
    public void onError(String msg) {
        // when launch external jar exception throw
        SwingUtilities.invokeLater(() -> {
            jLabel1.setText("启动失败，请重新启动。");
            jProgressBar2.setVisible(true);
        });
    }

    /**
     * Receives update4j's download callbacks and mirrors them on the panel's components. init must
     * come first, since the later callbacks read the stored UpdateContext for file counts.
     */
    class DUpdateHandler implements UpdateHandler {

        private UpdateContext context = null;
        private SpeedCaler caler = null;

        @Override
        public void init(UpdateContext c) {
            this.context = c;
        }

        /**
         * Reveals the progress widgets each time a file begins, so they show again even after
         * doneDownloads has hidden them.
         */
        @Override
        public void startDownloadFile(FileMetadata file) {
            SwingUtilities.invokeLater(() -> {
                jProgressBar1.setVisible(true);//ensure progress shown
                jProgressBar2.setVisible(true);
                jLabel2.setVisible(true);
            });

            System.out.println("updating file:" + file.getPath().getFileName());

        }

        /**
         * Sums the sizes of all files needing update and starts SpeedCaler with that total: three
         * files of 1,048,576 bytes give 3,145,728. The count label starts as updated/required, for
         * example 0/3.
         */
        @Override
        public void startDownloads() throws Throwable {
            SwingUtilities.invokeLater(() -> jLabel1.setText("正在下载更新..."));
            long sum = context.getRequiresUpdate().stream().mapToLong(f -> f.getSize()).sum();
            caler = new SpeedCaler(sum);
            caler.start();
            String count = context.getUpdated().size() + "/" + context.getRequiresUpdate().size();
            SwingUtilities.invokeLater(() -> {
                jLabel3.setVisible(true);
                jLabel3.setText(count);
            });
        }

        /**
         * Stops the speed thread and hides the per-file widgets, then installs the downloaded
         * archive from the context's archive location; an exception from install propagates to the
         * caller.
         */
        @Override
        public void doneDownloads() throws Throwable {
            if (caler != null) {
                caler.stop();
            }

            SwingUtilities.invokeLater(() -> {
                jLabel2.setVisible(false);
                jLabel3.setVisible(false);
                jProgressBar2.setVisible(false);
            });
            //install the downloaded archive
            Archive.read(context.getArchiveLocation()).install(true);
        }

        /**
         * Only stops the speed thread; checkUpdate handles the on-screen failure from the
         * UpdateResult.
         */
        @Override
        public void failed(Throwable t) {
            if (caler != null) {
                caler.stop();
            }
        }

        /**
         * The per-file fraction 0..1 is truncated to a whole percent, so 0.456 becomes 45; the
         * labels show the current file name and the updated/required count.
         */
        @Override
        public void updateDownloadFileProgress(FileMetadata file, float frac) throws Throwable {
            String count = context.getUpdated().size() + "/" + context.getRequiresUpdate().size();
            SwingUtilities.invokeLater(() -> {
                jLabel4.setText(file.getPath().getFileName().toString());
                jProgressBar2.setValue((int) (frac * 100));
                jLabel3.setText(count);
            });
        }

        /**
         * The overall fraction drives jProgressBar1 and is handed to SpeedCaler, which samples it
         * once a second.
         */
        @Override
        public void updateDownloadProgress(float frac) throws Throwable {
            SwingUtilities.invokeLater(() -> jProgressBar1.setValue((int) (frac * 100)));
            if (caler != null) {
                caler.onProgress(frac);
            }
        }
    }

    /**
     * Background sampler that turns the change in overall download fraction into a speed. Two
     * threads write its fields: onProgress sets curFrac and stop sets stop, while only run touches
     * the rest.
     */
    class SpeedCaler implements Runnable {

        /**
         * Volatile so that the loop sees a stop request made on another thread.
         */
        volatile boolean stop = false;
        long totalSize = 0;
        /**
         * Set at construction, so the first sample covers the time from startDownloads to the
         * first tick.
         */
        long previosProgressTime = System.currentTimeMillis();
        float previosFrac = 0;
        float curFrac = 0;

        public SpeedCaler(long total) {
            this.totalSize = total;
        }

        public void stop() {
            this.stop = true;
        }

        @Override
        public void run() {
            // A stop request is seen only after the current one-second sleep, so one more speed
            // update may be posted after stopping. An interrupt is logged and the loop keeps
            // going.
            while (!stop) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    Logger.getLogger(NazcaUpdatePanel.class.getName()).log(Level.SEVERE, null, ex);
                }
                float speed = 0;
                long now = System.currentTimeMillis();
                long timeDiff = now - previosProgressTime;
                if (timeDiff > 0) {
                    // Converts the fraction moved into KB/s. With totalSize 10,240,000, curFrac
                    // 0.30, previosFrac 0.20 and timeDiff 1000, speed is 0.1 × 10,240,000 × 1000 /
                    // 1000 / 1024 = 1000.
                    speed = (curFrac - previosFrac) * totalSize * 1000 / timeDiff / 1024;
                }
                previosFrac = curFrac;
                previosProgressTime = now;
                // The pattern has no required integer digit, so 1000 prints as 1000.00, but 0
                // prints as .00 and 0.5 as .50.
                DecimalFormat decimalFormat = new DecimalFormat(".00");
                String txt = decimalFormat.format(speed);
                SwingUtilities.invokeLater(() -> jLabel2.setText(txt + " KB/s"));
            }
            System.out.println("speed caler exsit");
        }

        /**
         * Each call starts a new thread that runs this same object.
         */
        private void start() {
            Thread thd = new Thread(this, "speedcaler");
            thd.start();
        }

        /**
         * Only records the latest fraction; run reads it on its next tick.
         */
        public void onProgress(float f) {
            curFrac = f;
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        updatingPane = new javax.swing.JPanel();
        jProgressBar1 = new javax.swing.JProgressBar();
        jLabel2 = new javax.swing.JLabel();
        jLabel3 = new javax.swing.JLabel();
        jProgressBar2 = new javax.swing.JProgressBar();
        jLabel4 = new javax.swing.JLabel();
        nWaitingPanel1 = new com.mitavio.ui.NWaitingPanel();
        jLabel1 = new javax.swing.JLabel();
        nSwitchPanel1 = new com.mitavio.ui.NSwitchPanel();
        updateFrom = new javax.swing.JLabel();

        // The speed and count labels use fonts 2 points smaller than the default, the file-name
        // label 5 smaller and updateFrom 4 smaller.
        jLabel2.setFont(jLabel2.getFont().deriveFont(jLabel2.getFont().getSize() - 2f));
        jLabel2.setText("KB/S");

        jLabel3.setFont(jLabel3.getFont().deriveFont(jLabel3.getFont().getSize() - 2f));
        jLabel3.setText("0");

        jProgressBar2.setMaximumSize(new java.awt.Dimension(32767, 6));

        jLabel4.setBackground(new java.awt.Color(153, 153, 153));
        jLabel4.setFont(jLabel4.getFont().deriveFont(jLabel4.getFont().getSize() - 5f));
        jLabel4.setText("...");

        // Overall bar spans the width; below it sit the count, the speed, a 59-pixel-wide per-file
        // bar and the file name pushed to the right edge.
        javax.swing.GroupLayout updatingPaneLayout = new javax.swing.GroupLayout(updatingPane);
        updatingPane.setLayout(updatingPaneLayout);
        updatingPaneLayout.setHorizontalGroup(
            updatingPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(updatingPaneLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(updatingPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jProgressBar1, javax.swing.GroupLayout.DEFAULT_SIZE, 390, Short.MAX_VALUE)
                    .addGroup(updatingPaneLayout.createSequentialGroup()
                        .addComponent(jLabel3)
                        .addGap(18, 18, 18)
                        .addComponent(jLabel2)
                        .addGap(18, 18, 18)
                        .addComponent(jProgressBar2, javax.swing.GroupLayout.PREFERRED_SIZE, 59, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jLabel4)))
                .addContainerGap())
        );
        updatingPaneLayout.setVerticalGroup(
            updatingPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(updatingPaneLayout.createSequentialGroup()
                .addContainerGap(60, Short.MAX_VALUE)
                .addComponent(jProgressBar1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(updatingPaneLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.CENTER)
                    .addComponent(jLabel2)
                    .addComponent(jLabel3)
                    .addComponent(jProgressBar2, javax.swing.GroupLayout.PREFERRED_SIZE, 8, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel4))
                .addContainerGap(50, Short.MAX_VALUE))
        );

        jLabel1.setText("正在检查更新...");

        updateFrom.setBackground(new java.awt.Color(51, 51, 51));
        updateFrom.setFont(updateFrom.getFont().deriveFont(updateFrom.getFont().getSize() - 4f));
        updateFrom.setForeground(new java.awt.Color(153, 153, 153));
        updateFrom.setText("正在检查更新...");

        // Stacks the status text, the update source and the switch panel, which takes all extra
        // height.
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(nSwitchPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jLabel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(updateFrom, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel1)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(updateFrom)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(nSwitchPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addContainerGap())
        );
    }// </editor-fold>//GEN-END:initComponents


    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel1;
    /**
     * Download speed in KB/s.
     */
    private javax.swing.JLabel jLabel2;
    /**
     * Downloaded/required count, or the failure cause after showFailedInfo.
     */
    private javax.swing.JLabel jLabel3;
    /**
     * Name of the file being downloaded.
     */
    private javax.swing.JLabel jLabel4;
    /**
     * Overall download percent.
     */
    private javax.swing.JProgressBar jProgressBar1;
    /**
     * Current file's percent; onError also makes it visible.
     */
    private javax.swing.JProgressBar jProgressBar2;
    private com.mitavio.ui.NSwitchPanel nSwitchPanel1;
    private com.mitavio.ui.NWaitingPanel nWaitingPanel1;
    private javax.swing.JLabel updateFrom;
    private javax.swing.JPanel updatingPane;
    // End of variables declaration//GEN-END:variables
}
