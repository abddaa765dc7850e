package com.torrotix.plugin;

import com.torrotix.commons.fileutils.FileUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;

public class PluginCacheManager {
    private static final Logger log = Logger.getLogger(PluginCacheManager.class);

    /** The end of a cache id after its plugin id, which may itself hold underscores. */
    private static final String VERSION_AND_HASH = "_[^_]*_[^_]*$";

    private static class FilenameExtensionFilter implements FilenameFilter {
        private final String extension;

        public FilenameExtensionFilter(String extension) {
            this.extension = extension;
        }

        public boolean accept(File dir, String name) {
            return name.endsWith(extension);
        }
    }

    /**
     * Deletes every entry in the directory whose name ends with the extension, including entries
     * renamed by earlier calls. Failures are logged and the entry is left in place.
     */
    private static class CleanupByExtensionRunner implements Runnable {
        private final File directory;
        private final String extension;

        public CleanupByExtensionRunner(File directory, String extension) {
            this.directory = directory;
            this.extension = extension;
        }

        public void run() {
            FilenameFilter extensionFilter = new FilenameExtensionFilter(extension);
            for (File file : directory.listFiles(extensionFilter)) {
                if (!FileUtils.deleteFile(file)) {
                    log.error("A failure occurred while attempting to delete " + file.getAbsolutePath());
                }
            }
        }
    }

    private File storageDir = null;
    private PluginDownloader downloader = null;

    private final Map<String, PluginCache> cacheLookup = new HashMap<String, PluginCache>();
    private final AtomicLong deleteCounter = new AtomicLong();
    /**
     * One thread runs cleanups in submission order, so two runs never delete at the same time.
     */
    private final ExecutorService cleanupExecutor = Executors.newSingleThreadExecutor();

    /**
     * Sets the downloader.
     * @param downloader the downloader
     */
    public void setPluginDownloader(PluginDownloader downloader) {
        this.downloader = downloader;
    }

    /**
     * Gets the plugin downloader.
     * @return the plugin downloader
     */
    public PluginDownloader getPluginDownloader() {
        return this.downloader;
    }

    /**
     * Sets the storage dir for the plugin caches.
     * @param cachesDir the dir that the caches should be stored in
     */
    public void setStorageDir(File cachesDir) {
        this.storageDir = cachesDir;
    }

    /**
     * Gets the storage dir for the plugin caches.
     * @return the dir that the caches should be stored in
     */
    public File getStorageDir() {
        return storageDir;
    }

    /**
     * Returns the cache with its read lock held by the calling thread, populating it first if
     * needed. Each successful call must be matched by one release() on the same thread, since a
     * read lock can only be unlocked by a thread that holds it.
     */
    public PluginCache getCache(String pluginId, Long pluginVersion, String pluginHash, HttpConnectionSettings settings)
            throws ClientProtocolException, IOException, Exception {
        String key = getKey(pluginId, pluginVersion, pluginHash);
        PluginCache cache;
        synchronized (cacheLookup) {
            cache = cacheLookup.get(key);
            if (cache == null) {
                cache = new PluginCache(this, key, pluginId, pluginVersion);
                cacheLookup.put(key, cache);
            }
            // The read lock is taken while cacheLookup is still held. Otherwise releaseCache could
            // find the cache unused and drop it between lookup and locking.
            ReentrantReadWriteLock lock = cache.getLock();
            lock.readLock().lock();
        }

        boolean success = false;
        try {
            synchronized (cache) {
                cache.populateIfNeeded(getPluginDownloader(), settings);
                success = true;
            }
        }
        finally {
            // On failure the hold is given back, which can remove the entry so the next call
            // starts over.
            if (!success) {
                cache.release();
            }
        }
        return cache;
    }

    /**
     * Shuts down the cleanup executor of this cache manager. This does not wait
     * for any scheduled tasks to complete.
     */
    public void shutdown() {
        cleanupExecutor.shutdown();
    }

    /**
     * Waits up to ten seconds for the cleanup tasks to complete.
     * @throws InterruptedException
     */
    public void awaitTermination() throws InterruptedException {
        cleanupExecutor.awaitTermination(10, TimeUnit.SECONDS);
    }

    /**
     * Creates a generic string key for the parameters.
     * @return the generic string key for the parameters
     */
    protected String getKey(String pluginId, Long pluginVersion, String pluginHash) {
        // pluginHash must Base64-decode to at least 16 bytes, or arraycopy throws. Those 16 bytes
        // become 32 hex digits, so pluginId p at version 3 gives p_3_ followed by 32 hex digits.
        byte[] sub = new byte[16];
        System.arraycopy(Base64.decodeBase64(pluginHash.getBytes()), 0, sub, 0, sub.length);
        String subHash = String.valueOf(Hex.encodeHex(sub));
        return pluginId + "_" + pluginVersion + "_" + subHash;
    }

    /**
     * Used by plugin caches that were released to signal that the cache can be
     * removed.
     * @param cache the cache that was released
     */
    protected void releaseCache(PluginCache cache) {
        // Locks are taken cacheLookup first, then the cache. getCache never holds the cache
        // monitor while taking cacheLookup.
        synchronized (cacheLookup) {
            synchronized (cache) {
                ReentrantReadWriteLock lock = cache.getLock();
                lock.readLock().unlock();

                if (!cache.inUse()) {
                    // Removal is by value because the key is not kept on the cache. The cache
                    // directory name equals the key.
                    cacheLookup.values().remove(cache);

                    scheduleStaleCachesForDeletion(cache.getCacheBase().getName());
                }
            }
        }
    }

    /**
     * Schedules other caches of the same plugin as the given cacheId that are
     * not in use for deletion.
     * @param cacheId the cache ID to use
     */
    void scheduleStaleCachesForDeletion(String cacheId) {
        boolean runCleanup = false;
        // The plugin id is the text before the last two underscores (version and hash), so a cache
        // id starting p_3_ gives p.
        String pluginId = cacheId.replaceFirst(VERSION_AND_HASH, "");
        for (File dir : storageDir.listFiles()) {
            String dirName = dir.getName();
            PluginCache cache = cacheLookup.get(dirName);
            boolean isDir = dir.isDirectory();
            // releaseCache calls this with cacheLookup held, so the map does not change during the
            // scan.
            boolean inUse = (cache != null) && cache.inUse();
            boolean isSimilar = dirName.replaceFirst(VERSION_AND_HASH, "").equals(pluginId) && !dirName.equals(cacheId);
            // Directories still downloading or already queued for deletion are left alone.
            boolean isProcessing = dirName.endsWith(".download") || dirName.endsWith(".delete");
            if (isDir && isSimilar && !inUse && !isProcessing) {
                // The new name drops the plugin prefix, so a later getCache for the old key
                // downloads afresh. The counter keeps names distinct within one millisecond.
                String newName = System.currentTimeMillis() + "_" + deleteCounter.getAndIncrement() + ".delete";
                File toDeleteDir = new File(storageDir, newName);
                if (dir.renameTo(toDeleteDir)) {
                    runCleanup = true;
                }
                else {
                    // log possible errors for the relevant caches
                    log.error("A failure occurred while attempting to rename " + dir.getAbsolutePath() + " to " + newName);
                }

            }
        }
        if (runCleanup) {
            // The runner deletes every .delete entry, so one run also clears leftovers that
            // earlier runs failed to delete.
            cleanupExecutor.execute(new CleanupByExtensionRunner(storageDir, ".delete"));
        }
    }
}
