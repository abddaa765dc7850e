package com.torrotix.plugin;

/**
 * The settings of the HTTP connection that a plugin is downloaded over. The caller makes them for
 * its own PluginDownloader; the cache hands them through unread.
 */
public class HttpConnectionSettings {
}
