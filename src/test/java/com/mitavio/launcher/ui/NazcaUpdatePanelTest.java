/*
 * Runs NazcaUpdatePanel end to end against update sites written to a temporary directory: an
 * unreadable configuration, an install followed by a run with nothing changed, a failed download,
 * and a real launch in a child JVM. Each test sets the URL, registers a Recorder and starts the
 * panel through start(). It then waits on the Recorder's latch or polls the visible label texts
 * with awaitTrue, and it flushes the event queue with an empty invokeAndWait before inspecting
 * components. Panels are never shown; their component trees are searched directly.
 */
package com.mitavio.launcher.ui;

import static com.mitavio.launcher.ExternalJVMLauncher.ARGUMENT_PROPERTY_KEY_PREFIX;
import static com.mitavio.launcher.ExternalJVMLauncher.JVM_PROPERTY_KEY_PREFIX;
import static com.mitavio.launcher.ExternalJVMLauncher.MAINJAR_PROPERTY_KEY;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mitavio.ui.NSwitchPanel;
import com.mitavio.ui.NWaitingPanel;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.update4j.Configuration;
import org.update4j.FileMetadata;
import org.update4j.UpdateResult;

class NazcaUpdatePanelTest {

    /**
     * The text the panel is expected to show when it refuses to launch.
     */
    private static final String REFUSED = "启动失败，请重新启动。";

    /**
     * JUnit gives each test a fresh directory; site() writes dir/site and installs to dir/app.
     */
    @TempDir
    Path dir;

    /**
     * Counts start callbacks and keeps the first failure; the latch of 1 opens on that failure.
     * The fields are written before countDown, so the test thread reads them after await.
     */
    static class Recorder implements UpdateListener {

        final AtomicInteger started = new AtomicInteger();
        final CountDownLatch failed = new CountDownLatch(1);
        volatile UpdateResult result;
        volatile String message;

        @Override
        public void onStartUpdateProgress() {
            started.incrementAndGet();
        }

        @Override
        public void onDeployFailed(UpdateResult result, String message) {
            this.result = result;
            this.message = message;
            failed.countDown();
        }
    }

    @Test
    void startShowsWaitingPanelThenUnreadableConfigurationFails() throws Exception {
        String url = dir.resolve("none.xml").toUri().toString();
        NazcaUpdatePanel panel = new NazcaUpdatePanel();
        Recorder rec = new Recorder();
        panel.addUpdateListener(rec); // start adds it again: registered once
        start(panel, url, rec);
        // An empty invokeAndWait returns only after events queued earlier, such as switchTo's
        // reposted swap, have run.
        SwingUtilities.invokeAndWait(() -> {});
        NSwitchPanel switchPanel = find(panel, NSwitchPanel.class);
        Container waiting = (Container) switchPanel.getComponent(0);
        assertTrue(waiting instanceof NWaitingPanel);
        // The prompt, the URL and the zero count set by showSeconds(0) are expected among the
        // visible labels.
        assertTrue(texts(panel).containsAll(List.of("正在检查更新...", url, "0 秒")));
        assertEquals(1, rec.started.get());

        assertTrue(rec.failed.await(20, SECONDS));
        // A null result marks a configuration that could not be read.
        assertNull(rec.result);
        assertEquals("无法读取配置文件", rec.message);
        SwingUtilities.invokeAndWait(() -> {});
        assertTrue(texts(switchPanel).contains("无法读取配置文件"));

        // Waiting for the count to reach 1 proves the timer runs. A second start is then expected
        // to reset the same waiting panel to 0.
        awaitTrue(() -> texts(waiting).contains("1 秒"));
        panel.startUpdateProcess();
        assertTrue(texts(waiting).contains("0 秒"));
    }

    @Test
    void updateInstallsChangedFilesThenRefusesLaunchWithoutMainJar() throws Exception {
        // No main jar property is given, so installing is expected to end in a refusal; b.txt sits
        // in a subdirectory.
        String url = site(Map.of(), "a.txt", "lib/b.txt");
        NazcaUpdatePanel panel = new NazcaUpdatePanel();
        Recorder rec = start(panel, url, new Recorder());
        awaitTrue(() -> texts(panel).contains(REFUSED));
        assertEquals("a.txt", Files.readString(dir.resolve("app/a.txt")));
        assertEquals("lib/b.txt", Files.readString(dir.resolve("app/lib/b.txt")));
        assertEquals(1, rec.started.get());
        // After an install, the waiting panel is expected to have been replaced.
        assertFalse(find(panel, NSwitchPanel.class).getComponent(0) instanceof NWaitingPanel);

        // nothing changed since: launched straight from the waiting panel
        NazcaUpdatePanel again = new NazcaUpdatePanel();
        start(again, url, new Recorder());
        awaitTrue(() -> texts(again).contains(REFUSED));
        // Flushes the queue before checking that the waiting panel is still the one shown.
        SwingUtilities.invokeAndWait(() -> {});
        assertTrue(find(again, NSwitchPanel.class).getComponent(0) instanceof NWaitingPanel);
    }

    @Test
    void failedDownloadReportsResultAndInstallsNothing() throws Exception {
        String url = site(Map.of(), "a.txt", "b.txt");
        // The configuration still lists b.txt, but its source is gone, so that download fails.
        Files.delete(dir.resolve("site/b.txt"));
        NazcaUpdatePanel panel = new NazcaUpdatePanel();
        Recorder rec = start(panel, url, new Recorder());
        assertTrue(rec.failed.await(20, SECONDS));
        assertNotNull(rec.result.getException());
        assertEquals("网络连接超时", rec.message);
        SwingUtilities.invokeAndWait(() -> {});
        assertTrue(texts(find(panel, NSwitchPanel.class)).contains("网络连接超时"));
        // a.txt downloaded fine but must not be installed either: a failure installs nothing.
        assertFalse(Files.exists(dir.resolve("app/a.txt")));
    }

    @Test
    void launchesMainJarInNewJvmAndExits() throws Exception {
        // An empty jar whose manifest names LaunchProbe as its main class and the test classes'
        // location as its class path, so the launched JVM runs LaunchProbe.
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, LaunchProbe.class.getName());
        manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH,
                LaunchProbe.class.getProtectionDomain().getCodeSource().getLocation().toString());
        // The jar is written before site() is called, which keeps existing files instead of
        // writing their names into them.
        Path jar = Files.createDirectories(dir.resolve("site")).resolve("main.jar");
        new JarOutputStream(Files.newOutputStream(jar), manifest).close();
        Path marker = dir.resolve("launched.txt");
        // Configures the main jar, JVM options that set the probe property and cap the heap, and
        // the marker path as the application's argument.
        String url = site(Map.of(MAINJAR_PROPERTY_KEY, "main.jar", JVM_PROPERTY_KEY_PREFIX, "-Dprobe=launched -Xmx64m",
                ARGUMENT_PROPERTY_KEY_PREFIX, marker.toString()), "main.jar");

        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The launcher runs as LaunchProbe in a headless child JVM; it must exit with 0 within 60
        // s, after which the JVM it started writes the marker.
        Process launcher = new ProcessBuilder(java, "-Djava.awt.headless=true", "-cp",
                System.getProperty("java.class.path"), LaunchProbe.class.getName(), url).inheritIO().start();
        assertTrue(launcher.waitFor(60, SECONDS));
        assertEquals(0, launcher.exitValue());
        // Polled because the launched JVM may finish after the launcher exits; readString throws
        // until the file exists, which counts as not yet.
        awaitTrue(() -> Files.readString(marker).equals("launched"));
    }

    /**
     * Sets the URL, then adds the listener, then starts, so the listener is registered before the
     * start callback.
     */
    private static Recorder start(NazcaUpdatePanel panel, String url, Recorder rec) {
        panel.setUpdateUrl(url);
        panel.addUpdateListener(rec);
        panel.startUpdateProcess();
        return rec;
    }

    /**
     * Writes an update site to dir/site for the base path dir/app: the files (each holding its own name unless
     * it is there already) and config.xml listing them with the properties. Returns the configuration's URL.
     */
    private String site(Map<String, String> properties, String... files) throws IOException {
        Path site = Files.createDirectories(dir.resolve("site"));
        // The base URI is the site directory, and the base path is dir/app, so each listed path is
        // installed under app.
        Configuration.Builder builder = Configuration.builder().baseUri(site.toUri()).basePath(dir.resolve("app"));
        properties.forEach(builder::property);
        for (String file : files) {
            Path source = site.resolve(file);
            if (!Files.exists(source)) {
                Files.createDirectories(source.getParent());
                Files.writeString(source, file);
            }
            // The metadata is read from the source file, and its path is set relative to both
            // bases.
            builder.file(FileMetadata.readFrom(source).path(file));
        }
        Path config = site.resolve("config.xml");
        Files.writeString(config, builder.build().toString());
        return config.toUri().toString();
    }

    /**
     * 200 tries at 100 ms give the 20 s limit; an exception from the condition counts as not met.
     */
    private static void awaitTrue(Callable<Boolean> condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            try {
                if (condition.call()) {
                    return;
                }
            } catch (Exception e) {
                // not yet
            }
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met in 20 s");
    }

    /**
     * Searches direct children only and returns the first match.
     */
    private static <T> T find(Container parent, Class<T> type) {
        for (Component c : parent.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The texts of the visible labels in the container and below it. */
    private static List<String> texts(Container parent) {
        List<String> texts = new ArrayList<>();
        for (Component c : parent.getComponents()) {
            // Labels are tested first because a JLabel is also a Container; hidden labels, such as
            // the count before it is shown, are left out, while hidden containers are still
            // searched.
            if (c instanceof JLabel && c.isVisible()) {
                texts.add(((JLabel) c).getText());
            } else if (c instanceof Container) {
                texts.addAll(texts((Container) c));
            }
        }
        return texts;
    }
}
