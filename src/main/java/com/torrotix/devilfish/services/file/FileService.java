/*
 * Serves local file operations on the machine it runs on: each incoming path goes through
 * VarService.resolve, and the resulting file is read, written, deleted or described. The
 * descriptions are FileInfo objects that keep the caller's unresolved path, so a client can send
 * them back for further lookups in the same form. The VarService singleton must already exist when
 * the service is constructed and is reused for every call.
 */
package com.torrotix.devilfish.services.file;

import com.torrotix.commons.fileutils.DirectoryFileFilter;
import com.torrotix.commons.fileutils.FileDeletionResults;
import com.torrotix.commons.fileutils.FileUtils;
import com.torrotix.commons.io.StreamPumper;
import com.torrotix.devilfish.server.Service;
import com.torrotix.devilfish.services.var.VarService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FileService implements Service {
    private static final Logger log = Logger.getLogger(FileService.class.getName());
    
    private VarService varService = null;
    
    public FileService() {
        varService = VarService.getInstance();
        // Fails at construction rather than on the first path that needs resolving.
        if (varService == null) {
            throw new IllegalStateException("Did not find VarService");
        }
    }
    
    /**
     * @see com.torrotix.devilfish.server.Service#getServiceName()
     */
    public String getServiceName() {
        return FileServiceConstants.SERVICE_NAME;
    }
    
    public File resolveFile(File file) {
        String translatedPath = varService.resolve(file.getPath());
        return new File(translatedPath);
    }

    /**
     * The caller owns the returned stream and must close it; a missing file throws from the
     * FileInputStream constructor.
     */
    public InputStream getFile(File file) throws FileNotFoundException, IOException {
        log.debug("Getting file: " + file.getPath());
        
        File resolvedFile = resolveFile(file);
        log.debug("Getting (resolved) file: " + resolvedFile.getAbsolutePath());
        
        return new BufferedInputStream(new FileInputStream(resolvedFile));
    }
    
    public void putFile(File file, InputStream in) throws IOException, FileNotFoundException {
        putFile(file, in, null);
    }
       
    /**
     * Write a stream to a file
     * @param file the file to save the stream to
     * @param in the stream to pump to file
     * @param fileSize the size reported from the client
     */
    public void putFile(File file, InputStream in, Long fileSize) throws IOException, FileNotFoundException {
        // create the local file's parent directory
        String translatedPath = varService.resolve(file.getPath());
        // Separators are normalised and the path made canonical before any check, so the existence
        // test, the creation and the write all target the same file.
        file = new File(FileUtils.fixFileSeparator(translatedPath)).getCanonicalFile();
        
        // The results of mkdirs and createNewFile are ignored; a failure still surfaces, at the
        // latest when the FileOutputStream is opened.
        if (!file.exists()) {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                // create the directory
                parent.mkdirs();
            }
            
            // create the file up front as a zero-byte file
            file.createNewFile();
        }
                
        // Opening truncates any existing content, so a shorter upload leaves none of the old bytes
        // behind.
        FileOutputStream fout = new FileOutputStream(file);
        BufferedOutputStream bfout = new BufferedOutputStream(fout);
        try {
            // With a size the pump is given the expected byte count; without one it copies until
            // the input ends.
            if (fileSize != null) {
                log.debug("Pumping file...");
                StreamPumper.pump(in, bfout, fileSize.longValue());
                log.debug("Pumping file completed");
            }
            else {
                log.debug("Pumping file...");
                StreamPumper.pump(in, bfout);
                log.debug("Pumping file completed");
            }
        }
        finally {
            // A failure to write the last bytes reaches the caller.
            bfout.close();
        }
    }
    
    /**
     * Returns null, not an empty result, when the resolved path does not exist.
     */
    public FileDeletionResults deleteFile(File file) throws IOException, FileNotFoundException {
        String translatedPath = varService.resolve(file.getPath());
        file = new File(translatedPath);
        FileDeletionResults results = null;
        if (file.exists()) {
            results = FileUtils.deleteFileWithResultsSafely(file);
        }
        
        return results;
    }

    /**
     * The returned info also holds the immediate children of a listable directory, each in shallow
     * form.
     */
    public FileInfo getFileInfo(File file) throws FileNotFoundException {
        String unresolvedPath = file.getPath();
        String translatedPath = varService.resolve(unresolvedPath);
        file = new File(translatedPath);
        return new FileInfo(file, unresolvedPath, false);
    }
    
    /**
     * Every listable level below the path is read now, so listFiles on the result has nothing left
     * to fetch from a client.
     */
    public FileInfo getDeepFileInfo(File file) throws FileNotFoundException {
        String unresolvedPath = file.getPath();
        String translatedPath = varService.resolve(unresolvedPath);
        file = new File(translatedPath);
        return new FileInfo(file, unresolvedPath, true);
    }
    
    public FileInfo[] getFileList(File file) throws FileNotFoundException {
        FileInfo[] result = new FileInfo[0];
        
        String unresolvedPath = file.getPath();
        String translatedPath = varService.resolve(unresolvedPath);
        file = new File(translatedPath);
        // A path that is not a directory, including one that does not exist, gives an empty array
        // rather than an error.
        if (file.isDirectory()) {
            List<FileInfo> resultList = new ArrayList<FileInfo>();
            File[] childArray = file.listFiles();
            // listFiles returns null on an I/O error, and that case is reported as not found.
            if (childArray == null) {
                throw new FileNotFoundException(file + " (cannot be listed)");
            }
            for (File element : childArray) {
                // Each child gets the caller's unresolved path plus its own name, and a directory
                // child also gets its own immediate children.
                FileInfo child = new FileInfo(element, 
                    unresolvedPath + File.separatorChar + element.getName(),
                    false);
                resultList.add(child);
            }
            
            result = new FileInfo[resultList.size()];
            resultList.toArray(result);
        }
        
        return result;
    }
    
    public FileInfo[] getFilteredFileInfoList(
            File rawbasefile, String[] includes, String[] excludes) throws FileNotFoundException {
        FileInfo[] result = new FileInfo[0];
        
        String unresolvedBasePath = rawbasefile.getPath();
        String translatedPath = varService.resolve(unresolvedBasePath);
        File translatedBaseFile = new File(translatedPath);
        
        // Patterns are added before matching starts; a null includes or excludes array adds
        // nothing.
        DirectoryFileFilter filter = DirectoryFileFilter.getFilter(translatedBaseFile);
        
        if (includes != null) {
            for (String include : includes) {
                filter.addInclude(include);
            }
        }
        
        if (excludes != null) {
            for (String exclude : excludes) {
                filter.addExclude(exclude);
            }
        }
        
        // A base that is not a directory yields an empty array.
        if (translatedBaseFile.isDirectory()) {
            File[] matchingFiles = FileUtils.getFilesRecursively(translatedBaseFile, filter);

            List<FileInfo> resultList = new ArrayList<FileInfo>();
            
            for (File matchFile : matchingFiles) {
                // Matching directories are dropped, so only files are returned. For base b and a
                // match whose relative name is x/y.txt, the unresolved path becomes b/x/y.txt
                // where the separator is '/'.
                if (!matchFile.isDirectory()) {
                    FileInfo matchInfo = new FileInfo(matchFile, 
                        unresolvedBasePath + File.separatorChar 
                            + FileUtils.getRelativeFileName(translatedBaseFile, matchFile), 
                        false);
                    resultList.add(matchInfo);
                }
            }
            
            result = new FileInfo[resultList.size()];
            resultList.toArray(result);
        }   
        
        return result;
    }
}
