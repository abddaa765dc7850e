package com.torrotix.commons.fileutils;

import com.torrotix.commons.util.IO;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * File helpers: directories, separators, relative names, recursive listing and deletion.
 */
public final class FileUtils {

    /**
     * Makes sure that the directory exists, creating it and its parents if needed.
     * @throws IOException if it is not a directory and cannot be made one
     */
    public static void assertDirectory(File dir) throws IOException {
        IO.mkdirs(dir);
    }

    /**
     * Turns both '/' and '\' in the path into this platform's separator, so that a path written
     * on another platform names the same place here.
     */
    public static String fixFileSeparator(String path) {
        return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
    }

    /**
     * Deletes a file, or a directory with all its contents, and never throws: what could not be
     * deleted is named in the results. Symbolic links are deleted themselves, not followed.
     */
    public static FileDeletionResults deleteFileWithResultsSafely(File file) {
        FileDeletionResults results = new FileDeletionResults();
        delete(file, results);
        return results;
    }

    /**
     * Deletes a file, or a directory with all its contents.
     * @return true if the file is gone
     */
    public static boolean deleteFile(File file) {
        deleteFileWithResultsSafely(file);
        return !Files.exists(file.toPath(), LinkOption.NOFOLLOW_LINKS);
    }

    private static void delete(File file, FileDeletionResults results) {
        try {
            if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        delete(child, results);
                    }
                }
            }
            if (file.delete()) {
                results.addDeletedFile(file);
            }
            else {
                results.addUndeletedFile(file);
            }
        }
        catch (RuntimeException e) {
            results.addUndeletedFile(file);
        }
    }

    /**
     * Lists the files and directories below the directory, at any depth, that the filter accepts.
     * Every subdirectory is searched, whether the filter accepts it or not.
     */
    public static File[] getFilesRecursively(File dir, FileFilter filter) {
        List<File> result = new ArrayList<File>();
        addFilesRecursively(dir, filter, result);
        return result.toArray(new File[result.size()]);
    }

    private static void addFilesRecursively(File dir, FileFilter filter, List<File> result) {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        Arrays.sort(children);
        for (File child : children) {
            if (filter.accept(child)) {
                result.add(child);
            }
            if (child.isDirectory()) {
                addFilesRecursively(child, filter, result);
            }
        }
    }

    /**
     * Returns the path of the file relative to the base directory, compared as written (either
     * separator), e.g. "sub/a.txt" for base "dir" and file "dir/sub/a.txt". A file that is not
     * below the base keeps its own path.
     */
    public static String getRelativeFileName(File base, File file) {
        String basePath = fixFileSeparator(base.getPath());
        String filePath = fixFileSeparator(file.getPath());
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (filePath.startsWith(basePath)) {
            return filePath.substring(basePath.length());
        }
        return file.getPath();
    }

    private FileUtils() {
    }
}
