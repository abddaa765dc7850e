package com.torrotix.testsupport;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.util.Base64;

import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.command.CommandFactory;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

/**
 * An SSH server (Apache MINA sshd) in the test's own process, on 127.0.0.1 and a free port. It lets
 * one user in by password and/or by public key. Commands run only if a command factory is given,
 * e.g. {@code ProcessShellCommandFactory.INSTANCE}, which runs each as a local process.
 */
public final class EmbeddedSshServer implements Closeable {
    private final SshServer server;

    private EmbeddedSshServer(SshServer server) {
        this.server = server;
    }

    /**
     * @param user the one user let in
     * @param password the user's password; null: no password login
     * @param authorizedKey the user's public key; null: no key login
     * @param commands runs the commands of exec channels; null: none
     */
    public static EmbeddedSshServer start(String user, String password, PublicKey authorizedKey,
            CommandFactory commands) throws IOException {
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((u, p, session) ->
                password != null && user.equals(u) && password.equals(p));
        server.setPublickeyAuthenticator((u, key, session) ->
                authorizedKey != null && user.equals(u) && KeyUtils.compareKeys(authorizedKey, key));
        if (commands != null) {
            server.setCommandFactory(commands);
        }
        server.start();
        return new EmbeddedSshServer(server);
    }

    public int getPort() {
        return server.getPort();
    }

    @Override
    public void close() throws IOException {
        server.stop(true);
    }

    /**
     * Generates an RSA key pair and writes its private key to the file (PKCS#8 PEM).
     * @return the public key
     */
    public static PublicKey writeKeyFile(File file) throws IOException, GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair pair = generator.generateKeyPair();
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII))
                        .encodeToString(pair.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        Files.write(file.toPath(), pem.getBytes(StandardCharsets.US_ASCII));
        return pair.getPublic();
    }
}
