/*
 * Fetches the environment variables of a remote host by running env over SSH. Each constructor
 * fixes the login as a user, a host and a port, plus one credential: a password or a private key
 * file. Each getEnvironment call opens its own session and captures the command's output in a
 * temporary file. It then parses NAME=value lines from that file into a fresh map. The stream, the
 * session and the file are closed, disconnected and deleted whatever the outcome, and any failure
 * is logged and rethrown unchecked.
 */
package com.torrotix.devilfish.services.environment.ssh;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.torrotix.commons.util.Case;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.environment.Environment;
import com.torrotix.devilfish.services.environment.EnvironmentService;
import com.torrotix.devilfish.services.temp.TempFileService;
import com.torrotix.devilfish.services.var.VarService;
import com.torrotix.sshclient.ExecCommand;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class SshEnvironmentService extends EnvironmentService {
    private static final Logger log = Logger.getLogger(SshEnvironmentService.class);

    private final String user;
    private final String host;
    private final int port;
    
    /**
     * Set only by the password constructor and null otherwise, which is how getEnvironment chooses
     * between password and key login.
     */
    private final String password;
    /**
     * Set only by the key constructor, where it is checked to be an existing regular file; a
     * non-null value makes getEnvironment use the key.
     */
    private final File privateKeyFile;
    
    public SshEnvironmentService(VarService varService, String user, String host, int port, String password) {
        // The base class gets a new, empty, case-insensitive Environment; the map returned by
        // getEnvironment is built separately on every call.
        super(Environment.create(Case.INSENSITIVE, new HashMap<String, String>()), varService);
        
        if (StringUtil.isEmpty(user)) {
            throw new IllegalArgumentException("SSH user not defined."); 
        }
        if (StringUtil.isEmpty(host)) {
            throw new IllegalArgumentException("SSH host not defined."); 
        }
        // Only null is rejected; an empty password passes and is handed to the session as is.
        if (password == null) {
            throw new IllegalArgumentException("SSH password not defined."); 
        }

        this.user = user;
        this.host = host;
        this.port = port;
        
        this.password = password;
        this.privateKeyFile = null;
    }
    
    public SshEnvironmentService(VarService varService, String user, String host, int port, File privateKeyFile) {
        super(Environment.create(Case.INSENSITIVE, new HashMap<String, String>()), varService);
        
        if (StringUtil.isEmpty(user)) {
            throw new IllegalArgumentException("SSH user not defined."); 
        }
        if (StringUtil.isEmpty(host)) {
            throw new IllegalArgumentException("SSH host not defined."); 
        }
        // Checked at construction only; a key file that is unreadable at connect time fails inside
        // getEnvironment and comes back as a RuntimeException.
        if (privateKeyFile == null || !privateKeyFile.isFile()) {
            throw new IllegalArgumentException(
                   "SSH private key file does not exist: "
                   + (privateKeyFile == null ? null : privateKeyFile.getAbsolutePath())); 
        }

        this.user = user;
        this.host = host;
        this.port = port;
        
        this.password = null;
        this.privateKeyFile = privateKeyFile;
    }
    
    /**
     * @see com.torrotix.devilfish.services.environment.EnvironmentService#getEnvironment()
     */
    @Override
    public Map<String, String> getEnvironment() {
        JSch jsch = new JSch();
        Session session = null;
        File tempFile = null;
        PrintStream envOutput = null;
        
        Map<String, String> map = new HashMap<String, String>();
        try {
            log.info("Getting environment from " + user + "@" + host + ":" + port);
            session = jsch.getSession(user, host, port);
            session.setConfig("StrictHostKeyChecking", "no");
            // The key is registered on the JSch instance rather than the session; this works
            // because the session came from that same instance, which lives only for this call.
            if (privateKeyFile != null) {
                jsch.addIdentity(privateKeyFile.getAbsolutePath());
                log.debug("Using key file " + privateKeyFile.getAbsolutePath());
            }
            else {
                session.setPassword(password);
                log.debug("Using password.");
            }
            
            // The timeout is in milliseconds, so the connect attempt gives up after 30 seconds.
            session.connect(30000); // only used for first connection
            log.info("Connected.");
            
            // data files
            tempFile = TempFileService.getInstance().createTempFile(
                    "ssh-env-service-", "out");
            // Standard output and error output of the command are both written to this one stream,
            // so the file holds them together.
            envOutput = new PrintStream(tempFile);
            
            // start the process on the remote session
            ExecCommand exec = new ExecCommand("env", envOutput, envOutput);
            // A nonzero exit status aborts before any parsing, so a partial listing is never
            // returned.
            int exitCode = exec.exec(session);
            if (exitCode != 0) {
                throw new RuntimeException("Error getting the environment from the remote host with ssh. Exit code "
                        + exitCode);
            }
            
            // flush buffers
            envOutput.close();
            
            // The file is read only after the stream has been closed, so everything written has
            // reached it.
            LineNumberReader reader = new LineNumberReader(new FileReader(tempFile));
            String line = reader.readLine();
            while (line != null) {
                int separator = line.indexOf("=");
                // Splits at the first '=' only, so a value may contain '='; for example A=b=c
                // gives name A and value b=c. Lines with no '=' (separator -1) or starting with
                // '=' (separator 0) are skipped.
                if (separator > 0) {
                    String name = line.substring(0, separator);
                    String value = line.substring(separator + 1);
                    
                    // A repeated name keeps the last value read.
                    map.put(name, value);
                }
                
                line = reader.readLine();
            }
            reader.close();
        }
        catch (Exception e) {
            log.error("ERROR: " + e.getMessage(), e);
            // Every failure, including the nonzero-exit RuntimeException thrown above, leaves here
            // wrapped in a new RuntimeException.
            throw new RuntimeException(e);
        }
        finally {
            // Closing a PrintStream twice has no effect, so this also covers the normal path where
            // it was closed before parsing.
            if (envOutput != null) {
                envOutput.close();
            }
            if (session != null) {
                session.disconnect();
            }
            if (tempFile != null) {
                // The result of the delete is not checked.
                tempFile.delete();
            }
        }
        
        return map;
    }
}
