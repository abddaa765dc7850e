package com.torrotix.devilfish.services.var;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Stores the variables of a var service in a properties file and reads them back.
 */
public class VarServicePersistence {
    private final File file;

    public VarServicePersistence(File file) {
        this.file = file;
    }

    /**
     * Writes the variables to the file, replacing what it held.
     */
    public void store(Map<String, String> variables) throws IOException {
        Properties props = new Properties();
        props.putAll(variables);
        OutputStream out = new FileOutputStream(file);
        try {
            props.store(out, "Variables");
        }
        finally {
            out.close();
        }
    }

    /**
     * @return the stored variables, or null when nothing was stored yet (no file)
     */
    public Map<String, String> load() throws IOException {
        if (!file.isFile()) {
            return null;
        }
        Properties props = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            props.load(in);
        }
        finally {
            in.close();
        }
        Map<String, String> result = new HashMap<String, String>();
        for (String name : props.stringPropertyNames()) {
            result.put(name, props.getProperty(name));
        }
        return result;
    }
}
