package com.torrotix.plugin;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

/**
 * A downloader used by the {@link PluginCache}.
 */
public interface PluginDownloader {
    /**
     * Downloads a plugin.
     * @param pluginId the id of the plugin
     * @param pluginVersion the version of the plugin
     * @param targetDirectory the directory to store the plugin files in
     * @param settings the connection settings to use
     * @throws ClientProtocolException
     * @throws IOException
     * @throws Exception
     */
    public void download(String pluginId, Long pluginVersion,
            File targetDirectory, HttpConnectionSettings settings)
            throws Exception, ClientProtocolException, IOException;
}
