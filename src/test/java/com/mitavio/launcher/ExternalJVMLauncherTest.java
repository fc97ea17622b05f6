/*
 * Checks the command that ExternalJVMLauncher.launchJvmWithExeJar builds: the current JVM's java
 * binary, the options split at spaces, -jar, the jar and the argument. A null option string or a
 * null argument adds no entries.
 */
package com.mitavio.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class ExternalJVMLauncherTest {

    @Test
    void commandIsJavaOptionsJarAndArgument() {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        assertEquals(List.of(java, "-Xmx512m", "-Dk=v", "-jar", "app.jar", "arg"),
                ExternalJVMLauncher.launchJvmWithExeJar("-Xmx512m -Dk=v", "app.jar", "arg").command());
        assertEquals(List.of(java, "-jar", "app.jar"),
                ExternalJVMLauncher.launchJvmWithExeJar(null, "app.jar", null).command());
    }

    @Test
    void initialHeapBecomesOneGigabyteOnlyOn32BitJvm() {
        // The property is saved and restored in finally, so later tests see the real value.
        String arch = System.getProperty("sun.arch.data.model");
        try {
            System.setProperty("sun.arch.data.model", "32");
            // Index 1 is the first option: with data model 32, -Xms256m is expected to become
            // -Xms1g; with 64 it must stay as given.
            assertEquals("-Xms1g", ExternalJVMLauncher.launchJvmWithExeJar("-Xms256m", "app.jar", null).command().get(1));
            System.setProperty("sun.arch.data.model", "64");
            assertEquals("-Xms256m", ExternalJVMLauncher.launchJvmWithExeJar("-Xms256m", "app.jar", null).command().get(1));
        } finally {
            System.setProperty("sun.arch.data.model", arch);
        }
    }
}
