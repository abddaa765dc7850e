package com.torrotix.plugin;

import com.torrotix.commons.fileutils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;

/**
 * An instance of a plugin cache.
 */
public class PluginCache {
    private static final Logger log = Logger.getLogger(PluginCache.class);
    private final PluginCacheManager manager;
    private final String pluginId;
    private final Long pluginVersion;
    private final File cacheBase;

    /**
     * Each read hold is one outstanding getCache user. release() gives it back, and the cache is
     * dropped once no hold or waiter is left.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private boolean populated = false;

    /**
     * Constructs a new plugin cache for the specified parameters.
     * @param manager the manager that this object resides under
     * @param key the unique key of this cache
     * @param pluginId the id of the plugin
     * @param pluginVersion the version of the plugin
     */
    public PluginCache(PluginCacheManager manager, String key, String pluginId,
            Long pluginVersion) {
        this.manager = manager;
        this.pluginId = pluginId;
        this.pluginVersion = pluginVersion;
        this.cacheBase = new File(manager.getStorageDir(), key);
    }

    /**
     * Gets the base directory.
     * @return the base directory
     */
    public File getCacheBase() {
        return cacheBase;
    }

    /**
     * Releases this cache for purging.
     */
    public void release() {
        manager.releaseCache(this);
    }

    /**
     * Determines if this cache is in use.
     */
    public boolean inUse() {
        // Counts waiting threads, read holds from all threads, and write holds of the current
        // thread.
        return (lock.getQueueLength() + lock.getReadLockCount()
                + lock.getWriteHoldCount()) > 0;
    }

    /**
     * @return the lock used for this cache
     */
    protected ReentrantReadWriteLock getLock() {
        return lock;
    }

    /**
     * Called to download the plugin into the cache if not yet done.
     * @param downloader the downloader to use
     * @param settings the settings to use
     * @throws ClientProtocolException
     * @throws IOException
     * @throws Exception
     */
    protected void populateIfNeeded(PluginDownloader downloader,
            HttpConnectionSettings settings)
            throws ClientProtocolException, IOException, Exception {
        // getCache calls this while synchronized on the cache, and that monitor guards populated.
        if (downloader == null) {
            throw new IllegalStateException("No PluginDownloader was specified");
        }
        if (!populated) {
            // A directory left by an earlier run is reused without downloading.
            if (!cacheBase.exists()) {
                // The download goes into a sibling .download directory and is renamed afterwards,
                // so cacheBase appears only with complete contents. The stale-cache scan skips
                // .download names.
                File downloadDir = new File(cacheBase.getParentFile(), cacheBase.getName() + ".download");
                downloadDir.mkdirs();

                boolean success = false;
                try {
                    downloader.download(pluginId, pluginVersion, downloadDir, settings);

                    if (downloadDir.renameTo(cacheBase)) {
                        success = true;
                    }
                    else {
                        throw new IOException("Could not rename " + downloadDir + " to " + cacheBase);
                    }
                }
                finally {
                    if (!success) {
                        try {
                            FileUtils.deleteFile(downloadDir);
                        }
                        catch (RuntimeException e) {
                            // A delete failure is only logged, so any download exception still
                            // propagates.
                            log.error(e, e);
                        }
                    }
                }
            }
            // Reached only when no exception was thrown, so a failed download is retried on the
            // next call.
            populated = true;
        }
    }
}
