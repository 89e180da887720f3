/*
 * A lazily created singleton that rereads server.txt on every call and caches nothing.
 */
package com.zalvibex.learnmode.config.client;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads server.txt on external storage: one name=value line per server, e.g.
 * course=http://host:port. The file's presence marks a debug setup.
 */
public class AppConfig {

    private static AppConfig instance;

    public static AppConfig getInstance() {
        if (instance == null) {
            instance = new AppConfig();
        }
        return instance;
    }

    private File getFile() {
        // The path is rebuilt on each call.
        return new File(Environment.getExternalStorageDirectory() + "/server.txt");
    }

    public boolean isDebugable() {
        // Only the file's existence is checked, not its content.
        return getFile().exists();
    }

    /**
     * Returns the value of the first line named name, or null when there is none.
     */
    public String getHost(String name) {
        try (BufferedReader br = new BufferedReader(new FileReader(getFile()))) {
            String line;
            while ((line = br.readLine()) != null) {
                int i = line.indexOf('=');
                // i > 0 skips lines that lack '=' or start with it. The name must match exactly,
                // so "course =x" does not match "course".
                if (i > 0 && line.substring(0, i).equals(name)) {
                    // Untrimmed, as every onResume compares it with the raw text after "=".
                    return line.substring(i + 1);
                }
            }
        } catch (IOException e) {
            // A missing file throws FileNotFoundException, an IOException, so the method returns
            // null.
            e.printStackTrace();
        }
        return null;
    }
}
