package com.torrotix.commons.fileutils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a deletion did: the files and directories it deleted and those it could not delete.
 * Sent back to the clients of the file service.
 */
public class FileDeletionResults implements Serializable {
    private static final long serialVersionUID = 1L;

    private final List<File> deletedFiles = new ArrayList<File>();
    private final List<File> undeletedFiles = new ArrayList<File>();

    public void addDeletedFile(File file) {
        deletedFiles.add(file);
    }

    public void addUndeletedFile(File file) {
        undeletedFiles.add(file);
    }

    /**
     * Adds the outcome of another deletion to this one.
     */
    public void addAll(FileDeletionResults results) {
        deletedFiles.addAll(results.deletedFiles);
        undeletedFiles.addAll(results.undeletedFiles);
    }

    /**
     * @return the deleted files, each directory after its contents
     */
    public File[] getDeletedFiles() {
        return deletedFiles.toArray(new File[deletedFiles.size()]);
    }

    /**
     * @return the files that could not be deleted
     */
    public File[] getUndeletedFiles() {
        return undeletedFiles.toArray(new File[undeletedFiles.size()]);
    }
}
