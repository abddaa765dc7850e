/*
 * Checks that a host can be reached over SSH. Each ping opens a new session with the configured
 * user, host and port, logs in, and then disconnects. Each constructor sets exactly one
 * credential, either a password or a private key file, and leaves the other null. ping picks the
 * login method by checking whether the key file is set. A failure is logged and then rethrown as
 * an unchecked exception.
 */
package com.torrotix.devilfish.services.ping.ssh;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.devilfish.services.ping.PingService;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * Connects to a host using SSH. This is not necessary
 * related to DevilFish.
 */
public class SshPingService
extends PingService {
    /*
     * Class members
     */
    private static final Logger log = Logger.getLogger(SshPingService.class);

    /*
     * Instance members
     */
    private final String user;
    private final String host;
    private final int port;
    /**
     * Null when the key file constructor was used.
     */
    private final String password;
    private final File privateKeyFile;


    /**
     * Creates an instance that will login with username/password.
     */
    public SshPingService(String user, String host, int port, String password) {
        if (StringUtil.isEmpty(user)) {
            throw new IllegalArgumentException("SSH user not defined.");
        }
        if (StringUtil.isEmpty(host)) {
            throw new IllegalArgumentException("SSH host not defined.");
        }
        // Only null is rejected here, while user and host must also be non-empty.
        if (password == null) {
            throw new IllegalArgumentException("SSH password not defined.");
        }

        this.user = user;
        this.host = host;
        this.port = port;
        this.password = password;
        this.privateKeyFile = null;
    }


    /**
     * Creates an instance that will login with a private key file.
     */
    public SshPingService(String user, String host, int port, File privateKeyFile) {
        if (StringUtil.isEmpty(user)) {
            throw new IllegalArgumentException("SSH user not defined.");
        }
        if (StringUtil.isEmpty(host)) {
            throw new IllegalArgumentException("SSH host not defined.");
        }
        // The key file must exist as a regular file when the service is built. The error message
        // shows its absolute path, or null when no file was given.
        if (privateKeyFile == null || !privateKeyFile.isFile()) {
            throw new IllegalArgumentException("SSH private key file does not exist: "
                    + (privateKeyFile == null ? null : privateKeyFile.getAbsolutePath()));
        }

        this.user = user;
        this.host = host;
        this.port = port;
        this.password = null;
        this.privateKeyFile = privateKeyFile;
    }


    @Override
    public void ping() {
        JSch jsch = new JSch();
        Session session = null;

        try {
            log.info("Connecting to " + user + "@" + host + ":" + port);

            session = jsch.getSession(user, host, port);

            // Host key checking is turned off, so a host missing from the known hosts does not
            // fail the connection.
            session.setConfig("StrictHostKeyChecking", "no");

            // A non-null key file means the key constructor was used, so the key is added to the
            // JSch instance before connecting. Otherwise the password from the other constructor
            // is used.
            if (privateKeyFile != null) {
                jsch.addIdentity(privateKeyFile.getAbsolutePath());
                log.debug("Using key file " + privateKeyFile.getAbsolutePath());
            }
            else {
                session.setPassword(password);
                log.debug("Using password.");
            }

            // The timeout is in milliseconds: 30 * 1000 gives 30000.
            session.connect(30 * 1000); // thirty seconds

            log.info("Connected.");
        }
        catch (Exception e) {
            log.error("ERROR: " + e.getMessage(), e);
            // Wrapping keeps the base signature of ping, which declares no checked exceptions.
            throw new RuntimeException(e);
        }
        finally {
            // The session stays null if getSession threw. It is closed even after success.
            if (session != null) {
                session.disconnect();
            }
        }
    }
}
