/*
 * Starts the application's main jar in a separate java process and then ends the current one. When
 * update4j launches a configuration, run reads the main jar, JVM options and argument from the
 * resolved properties, resolves the jar against the configuration's base path, builds the command
 * with launchJvmWithExeJar and starts it. A missing main jar or any exception goes to the
 * LauncherListener instead of exiting.
 */
package com.mitavio.launcher;

import com.mitavio.util.StringUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.update4j.Configuration;
import org.update4j.LaunchContext;
import org.update4j.service.Launcher;

/**
 * Launch application in external JVM
 */
public class ExternalJVMLauncher implements Launcher {

    private static final String DOMAIN_PREFIX = "nazca.launcher";

    public static final String MAINJAR_PROPERTY_KEY = DOMAIN_PREFIX + ".mainjar";
    public static final String ARGUMENT_PROPERTY_KEY_PREFIX = DOMAIN_PREFIX + ".argument";
    public static final String SYSTEM_PROPERTY_KEY_PREFIX = DOMAIN_PREFIX + ".system";
    public static final String JVM_PROPERTY_KEY_PREFIX = DOMAIN_PREFIX + ".jvm";

    /**
     * Builds the command without starting it: the java binary of the running JVM, then the options
     * from jvmArgs, then -jar jarName, then arguments if present. jvmArgs is split on single
     * spaces, but arguments is added as one element, so "a b" reaches the child as a single
     * argument.
     */
    public static ProcessBuilder launchJvmWithExeJar(String jvmArgs, String jarName, String arguments) {
        final String jvm = System.getProperty("java.home") + File.separator
                + "bin" + File.separator + "java";
        List<String> command = new ArrayList<>();
        command.add(jvm);
        if (jvmArgs != null && jvmArgs.trim().length() > 0) {
            String[] jvmOptions = jvmArgs.split(" ");
            for (int i = 0; i < jvmOptions.length; i++) {
                String jvmOp = jvmOptions[i];
                // On a 32-bit JVM any -Xms option is rewritten to -Xms1g, so -Xms2g becomes
                // -Xms1g; other options pass through unchanged.
                if (jvmOp.startsWith("-Xms")) {
                    //on a 32-bit JVM the initial heap size option is replaced
                    String arch = System.getProperty("sun.arch.data.model");
                    if (arch.equals("32")) {
                        jvmOptions[i] = "-Xms1g";
                    }
                }
            }
            command.addAll(Arrays.asList(jvmOptions));
        }

        command.add("-jar");
        command.add(jarName);
        if (arguments != null) {
            command.add(arguments);
        }
        String cmd = "";
        for (String s : command) {
            cmd = cmd + " " + s;
        }
        System.out.println("command line:" + cmd);
        return new ProcessBuilder(command);
    }

    private LauncherListener listener;

    public ExternalJVMLauncher(LauncherListener listener) {
        this.listener = listener;
    }

    @Override
    public void run(LaunchContext lc) {
        try {
            Configuration configuration = lc.getConfiguration();

            String mainJar = configuration.getResolvedProperty(MAINJAR_PROPERTY_KEY);
            String jvmArgs = configuration.getResolvedProperty(JVM_PROPERTY_KEY_PREFIX);
            String args = configuration.getResolvedProperty(ARGUMENT_PROPERTY_KEY_PREFIX);

            if (StringUtil.isEmpty(mainJar)) {
                listener.onError("启动应用失败，请尝试重新启动。");
                return;
            }
            Path jarPath = configuration.getBasePath().resolve(mainJar);
            System.out.println("launch main jar:" + jarPath);
            ProcessBuilder process = launchJvmWithExeJar(jvmArgs, jarPath.toString(), args);
            process.start();
            // The child is started but not waited for, and this JVM exits at once, so on success
            // no code after launch runs in the caller.
            System.exit(0);
        } catch (Exception ex) {
            ex.printStackTrace();
            listener.onError(ex.getMessage());
        }

    }

}
