package com.torrotix.plugin;

import static org.junit.Assert.*;

import com.torrotix.commons.fileutils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginCacheManagerTest {
    // 16 bytes 0..15, and more that the key leaves out
    private static final String HASH = "AAECAwQFBgcICQoLDA0ODxAR";
    private static final String KEY = "p_3_000102030405060708090a0b0c0d0e0f";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File storage;
    private final PluginCacheManager manager = new PluginCacheManager();
    private final HttpConnectionSettings settings = new HttpConnectionSettings();
    private final List<String> downloads = new ArrayList<String>();
    private boolean fail;
    private boolean removeFolder;

    @Before
    public void setUp() throws IOException {
        storage = tmp.newFolder("caches");
        manager.setStorageDir(storage);
        manager.setPluginDownloader((id, version, target, s) -> {
            assertSame(settings, s);
            assertTrue(target.isDirectory());
            downloads.add(id + " " + version + " " + target.getName());
            new File(target, "plugin.txt").createNewFile();
            if (fail) {
                throw new IOException("download failed");
            }
            if (removeFolder) {
                FileUtils.deleteFile(target);
            }
        });
    }

    @After
    public void tearDown() throws InterruptedException {
        manager.shutdown();
        manager.awaitTermination();
    }

    private String[] storageList() {
        String[] names = storage.list();
        Arrays.sort(names);
        return names;
    }

    @Test
    public void downloadsOnceThroughDownloadFolderAndRetriesAfterFailure() throws Exception {
        fail = true;
        try {
            manager.getCache("p", 3L, HASH, settings);
            fail();
        }
        catch (IOException e) {
            assertEquals("download failed", e.getMessage());
        }
        assertEquals(0, storageList().length);

        // a download folder that cannot be renamed fails the same way
        fail = false;
        removeFolder = true;
        try {
            manager.getCache("p", 3L, HASH, settings);
            fail();
        }
        catch (IOException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("Could not rename"));
        }
        assertEquals(0, storageList().length);

        removeFolder = false;
        PluginCache cache = manager.getCache("p", 3L, HASH, settings);
        assertEquals(new File(storage, KEY), cache.getCacheBase());
        assertTrue(new File(cache.getCacheBase(), "plugin.txt").isFile());
        assertSame(cache, manager.getCache("p", 3L, HASH, settings));
        assertArrayEquals(new String[] {KEY}, storageList());
        assertEquals(Collections.nCopies(3, "p 3 " + KEY + ".download"), downloads);
    }

    @Test
    public void lastReleaseDropsCacheAndDeletesStaleCachesOfSamePlugin() throws Exception {
        for (String name : new String[] {"p_2_aa", "q_1_aa", "p_4_aa.download", "old.delete"}) {
            new File(storage, name + "/sub").mkdirs();
        }
        PluginCache cache = manager.getCache("p", 3L, HASH, settings);
        manager.getCache("p", 3L, HASH, settings);
        cache.release();
        assertTrue(new File(storage, "p_2_aa").isDirectory());

        cache.release();
        assertFalse(new File(storage, "p_2_aa").exists());
        manager.shutdown();
        manager.awaitTermination();
        assertArrayEquals(new String[] {KEY, "p_4_aa.download", "q_1_aa"}, storageList());

        PluginCache again = manager.getCache("p", 3L, HASH, settings);
        assertNotSame(cache, again);
        assertEquals(1, downloads.size());
    }

    @Test(expected = ArrayIndexOutOfBoundsException.class)
    public void hashOfFewerThan16BytesFails() throws Exception {
        manager.getCache("p", 3L, "AAECAwQFBgcICQoLDA0O", settings);
    }
}
