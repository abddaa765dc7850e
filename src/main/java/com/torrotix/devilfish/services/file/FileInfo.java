/*
 * Holds a serializable snapshot of one file's metadata, taken from a local File at construction
 * and read back through the getters without touching the disk again. Besides the real paths it
 * keeps an unresolved path, the caller's form before variable resolution, which each child extends
 * with the separator and its own name. Children are captured eagerly (one level or the whole tree)
 * or fetched later. listFiles asks the attached FileServiceClient for a directory whose child
 * array is still null, and setFileServiceClient spreads that client through whatever tree is
 * already loaded.
 */
package com.torrotix.devilfish.services.file;

import com.torrotix.devilfish.common.InternalServiceException;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileInfo implements Serializable, Comparable<FileInfo> {
    private static final long serialVersionUID = 5387700702120630528L;
    
    protected String name;
    protected String unresolvedPath;
    protected String path;
    protected String absolutePath;
    protected String canonicalPath;
    /**
     * Stored instead of thrown so construction never fails on a bad canonical path;
     * getCanonicalPath reports it later.
     */
    protected IOException canonicalPathException;
    protected boolean isDir;
    protected boolean isFile;
    protected boolean exists;
    protected long lastModDate;
    protected long length;
    
    /**
     * Null means not yet loaded or not a listable directory; listFiles fills it on demand and
     * reuses it afterwards.
     */
    protected FileInfo[] childArray;
    
    /** Link to client service for getting more information **/
    protected FileServiceClient client;
    
    protected FileInfo() {
        // empty
    }
    
    /**
     * Copies every field, but the child array and the client are shared references; children
     * loaded later through one copy's listFiles are not seen by the other.
     */
    public FileInfo(FileInfo fileInfo) {
        this.name = fileInfo.getName();
        this.unresolvedPath = fileInfo.getUnresolvedPath();
        this.path = fileInfo.getPath();
        this.absolutePath = fileInfo.getAbsolutePath();
        this.canonicalPath = fileInfo.canonicalPath;
        this.canonicalPathException = fileInfo.canonicalPathException;
        this.isDir = fileInfo.isDirectory();
        this.isFile = fileInfo.isFile();
        this.exists = fileInfo.exists();
        this.lastModDate = fileInfo.lastModified();
        this.length = fileInfo.length();
        this.childArray = fileInfo.childArray;
        this.client = fileInfo.client;
    }
    
    /**
     * Shallow form: childArray stays null, so a directory built this way loads its children
     * through the client on its first listFiles call.
     */
    private FileInfo(File file, String unresolvedPath) {
        this.name = file.getName();
        this.unresolvedPath = unresolvedPath;
        this.path = file.getPath();
        this.absolutePath = file.getAbsolutePath();
        
        try {
            this.canonicalPath = file.getCanonicalPath();
        }
        catch (IOException e) {
            this.canonicalPathException = e;
        }
        this.isDir = file.isDirectory();
        this.isFile = file.isFile();
        this.exists = file.exists();
        this.lastModDate = file.lastModified();
        this.length = file.length();
    }
    
    /**
     * With deep true every listable descendant is captured recursively; with deep false only the
     * immediate children are captured, each in shallow form. For example, unresolved path base
     * with a child named x gives the child base/x where the separator is '/'.
     */
    public FileInfo(File file, String unresolvedPath, boolean deep) {
        this.name = file.getName();
        this.unresolvedPath = unresolvedPath;
        this.path = file.getPath();
        this.absolutePath = file.getAbsolutePath();
        try {
            this.canonicalPath = file.getCanonicalPath();
        }
        catch (IOException e) {
            this.canonicalPathException = e;
        }
        this.isDir = file.isDirectory();
        this.isFile = file.isFile();
        this.exists = file.exists();
        this.lastModDate = file.lastModified();
        this.length = file.length();
        
        // A directory that cannot be listed leaves its children to listFiles().
        File[] files = file.isDirectory() ? file.listFiles() : null;
        if (files != null) {
            List<FileInfo> childList = new ArrayList<FileInfo>();
            for (File childFile : files) {
                FileInfo child = null;
                if (deep) {
                    child = new FileInfo(childFile, unresolvedPath + File.separatorChar + childFile.getName(), deep);
                }
                else {
                    child = new FileInfo(childFile, 
                        unresolvedPath + File.separatorChar + childFile.getName());
                }
                childList.add(child);
            }
            
            // A listable but empty directory gets a zero-length array rather than null, so
            // listFiles will not ask the client for it.
            childArray = new FileInfo[childList.size()];
            childList.toArray(childArray);
        }
    }
    
    public String getName() {
        return name;
    }
    
    public String getUnresolvedPath() {
        return unresolvedPath;
    }

    public String getPath() {
        return path;
    }
    
    public String getAbsolutePath() {
        return absolutePath;
    }

    /**
     * A failure recorded at construction is rethrown as a new IOException with the original as its
     * cause; otherwise the stored canonical path is returned.
     */
    public String getCanonicalPath() throws IOException {
        if (this.canonicalPathException != null) {
            IOException e = new IOException("Could not get canonical path for " + path);
            e.initCause(canonicalPathException);
            throw e;
        }
        return canonicalPath;
    }
    
    public boolean isDirectory() {
        return isDir;
    }
    
    public boolean isFile() {
        return isFile;
    }

    public boolean exists() {
        return exists;
    }
    
    public long lastModified() {
        return lastModDate;
    }
    
    public long length() {
        return length;
    }
    
    public FileInfo[] listFiles() throws IOException, InternalServiceException {
        // Requires a client to have been set first; the request sends the unresolved path, the
        // form FileService.getFileList resolves, and the answer is cached for later calls.
        if (isDirectory() && childArray == null) {
            childArray = client.getFileInfoList(new File(unresolvedPath));
        }
        
        FileInfo[] result;
        
        // A plain file, or a directory for which the client returned null, yields an empty array,
        // never null.
        if (childArray != null) {
            result = childArray;
        } 
        else {
            result = new FileInfo[0];
        }
        
        return result;
    }
    
    /**
     * Reaches only children already loaded; children fetched later receive the client from
     * FileServiceClient itself.
     */
    protected void setFileServiceClient(FileServiceClient client) {
        this.client = client;
        
        // set for all children
        if (childArray != null) {
            for (FileInfo element : childArray) {
                element.setFileServiceClient(client);
            }
        }
    }
    
    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(FileInfo fileInfo) {
        // Orders by the path string, character by character and case-sensitive, not by name or
        // unresolved path.
        return getPath().compareTo(fileInfo.getPath());
    }
}
