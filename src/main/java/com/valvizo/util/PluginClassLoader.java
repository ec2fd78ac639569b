package com.valvizo.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;

/**
 * Class loader that Bootstrap fills with the program's folders and the jar and zip files in them.
 */
public class PluginClassLoader extends URLClassLoader {

    public PluginClassLoader(URL[] urls) {
        // URLClassLoader(URL[]) uses the system class loader as parent, which is asked before
        // these URLs.
        super(urls);
    }

    /**
     * Adds a jar, zip or class folder to the search path.
     */
    public void addFile(File file) {
        try {
            // Added URLs are searched after those already present, in the order they were added.
            addURL(file.toURI().toURL());
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("Cannot load " + file, ex);
        }
    }

    /**
     * Adds every jar and zip file in the folder and its subfolders (such as lib/thirdparty),
     * in name order.
     */
    public void loadFolder(File folder) {
        File[] files = folder.listFiles();
        // listFiles gives null for a missing or unreadable folder; nothing is added then.
        if (files == null) {
            return;
        }
        // Sorting fixes the search order, and with it which jar supplies a class found in several.
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isDirectory()) {
                // A subfolder's jars are added at its place in the sorted order.
                loadFolder(file);
            } else if (name.endsWith(".jar") || name.endsWith(".zip")) {
                addFile(file);
            }
        }
    }
}
