/*
 * Each get() makes a fresh 2048-bit RSA key pair with JSch and returns the public and private keys
 * as text, without storing anything. JSch failures are rethrown as IllegalStateException, because
 * Supplier.get cannot throw checked exceptions.
 */
package com.atlassian.fecru.security;

import com.atlassian.fisheye.spi.admin.data.KeyPair;
import com.google.common.base.Supplier;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.springframework.stereotype.Component;

/**
 * Generates new, unencrypted RSA key pairs in OpenSSH text form.
 */
@Component("sshKeySupplier")
public class SshKeySupplier implements Supplier<KeyPair> {
    private static final int KEY_SIZE = 2048;

    public KeyPair get() {
        try {
            com.jcraft.jsch.KeyPair kpair = com.jcraft.jsch.KeyPair.genKeyPair(new JSch(), com.jcraft.jsch.KeyPair.RSA, KEY_SIZE);
            try {
                ByteArrayOutputStream privateKey = new ByteArrayOutputStream();
                // No passphrase is set, so the private key is written unencrypted.
                kpair.writePrivateKey(privateKey);
                ByteArrayOutputStream publicKey = new ByteArrayOutputStream();
                // The key is written with an empty comment, and trim below drops the trailing line
                // break so the stored public key is a single line.
                kpair.writePublicKey(publicKey, "");
                return new KeyPair(publicKey.toString("UTF-8").trim(), privateKey.toString("UTF-8"));
            } finally {
                // Runs even if writing fails, so the key material is always cleared once the
                // strings are built.
                kpair.dispose();
            }
        } catch (JSchException e) {
            throw new IllegalStateException("Could not generate an SSH key pair", e);
        } catch (UnsupportedEncodingException e) {
            // Every JVM has to support UTF-8, so this is not expected in practice.
            throw new IllegalStateException(e);
        }
    }
}
