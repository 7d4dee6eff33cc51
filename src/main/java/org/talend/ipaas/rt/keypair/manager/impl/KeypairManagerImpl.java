/*
 * Holds one key pair for the container, either loaded from two files in a directory or generated
 * on a background thread, and uses it to serialize the public key and decrypt data. init() must
 * run first; it loads only when storing is enabled and both key files exist. Otherwise a latch
 * created by init() makes getSerializedPublicKey and decryptAtContainer block until run() has
 * produced the pair. destroy() clears the pair so init() can be called again.
 */
package org.talend.ipaas.rt.keypair.manager.impl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.talend.crypto.common.crypt.Crypt;
import org.talend.crypto.common.crypt.CryptVersions;
import org.talend.crypto.common.exception.WrongArgumentException;
import org.talend.ipaas.rt.keypair.manager.KeypairManager;

/**
 * Support key-pair usage.
 */
public class KeypairManagerImpl implements KeypairManager, Runnable {

    private static final Logger LOG = LoggerFactory.getLogger(KeypairManagerImpl.class);

    private final Crypt crypt = CryptVersions.getCurrent().getCrypt();

    /**
     * Non-null only while background generation is pending; callers of waitForKeyPair block on it.
     */
    private volatile CountDownLatch lock;

    /**
     * Set by the generating thread; the latch's countDown before a caller's await returns makes
     * the new value visible to that caller.
     */
    private KeyPair keyPair;

    /**
     * Store the key-pair on disk
     */
    private boolean storeKeypair;

    /**
     * Must be set before init() when storeKeypair is true, because both key file paths resolve
     * against it.
     */
    private Path keypairDir;

    public void setStoreKeypair(boolean storeKeypair) {
        this.storeKeypair = storeKeypair;
    }

    public void setKeypairDir(String keypairDir) {
        this.keypairDir = Paths.get(keypairDir);
    }

    public void init() throws Exception {
        if( keyPair != null ) {
            throw new IllegalStateException("KeypairManager is already initialized.");
        }

        // Both files must exist; if only one is present, a new pair is generated instead.
        if( storeKeypair && Files.exists(getPublicKeyFile()) && Files.exists(getPrivateKeyFile()) ) {
            LOG.info("Attempting to load key-pair from '{}'", keypairDir);
            keyPair = loadKeypair();
        }
        else {
            // Generate the key-pair asynchronously.
            lock = new CountDownLatch(1);
            // run() executes on this new thread, so init() returns before the pair exists.
            new Thread(this).start();
        }
    }

    @Override
    public void run() {
        LOG.info("Generating key-pair.");
        try {
            keyPair = crypt.generateContainerKeyPair();
        }
        finally {
            // Counting down in finally releases waiting callers even when generation throws; they
            // then find keyPair null and get IllegalStateException. The latch is cleared first, so a
            // released caller that calls destroy() and init() keeps the new latch.
            CountDownLatch latch = lock;
            lock = null;
            latch.countDown();
        }

        // Writing happens after the latch is released, so callers may already use the pair before
        // the files exist.
        if( storeKeypair ) {
            LOG.info("Store keypair to '{}'", keypairDir);

            try {
                // Files.copy is called without replace options, so it fails when a key file
                // already exists, for example when only one of the two was present at init(); the
                // in-memory pair stays usable.
                storeKeypair();
            }
            catch(Exception e) {
                // Keypair store is not a critical error
                LOG.error("Unable to initialize keypair", e);
            }
        }
    }

    public void destroy() throws Exception {
        keyPair = null;
    }

    @Override
    public String getSerializedPublicKey() {
        waitForKeyPair();
        return crypt.serializeContainerPublicKey(keyPair.getPublic());
    }

    @Override
    public String decryptAtContainer(String data) {
        waitForKeyPair();

        try {
            return crypt.decryptAtContainer(keyPair.getPrivate(), data);
        }
        catch (WrongArgumentException e) {
            // Turns the library's WrongArgumentException into an unchecked exception for callers
            // of the interface.
            throw new IllegalArgumentException(e);
        }
    }

    private void waitForKeyPair() throws IllegalStateException {
        // Read the volatile latch once, because run() clears it and a second read could see null
        // between the check and await().
        CountDownLatch latch = lock;
        if( null != latch ) {
            try {
                // Wait for the asynchronous generation to finish
                latch.await();
            }
            catch (InterruptedException e) {
                // An interrupted wait is reported as IllegalStateException.
                throw new IllegalStateException(e);
            }
        }

        if( null == keyPair ) {
            throw new IllegalStateException("KeypairManager is not initialized.");
        }
    }

    /* package */ void storeKeypair() throws IOException {
        // Writes the X.509 DER encoding of the public key and the PKCS#8 encoding of the private
        // key, the formats loadKeypair parses back.
        Files.copy(new ByteArrayInputStream(new X509EncodedKeySpec(keyPair.getPublic().getEncoded()).getEncoded()), getPublicKeyFile());
        Files.copy(new ByteArrayInputStream(new PKCS8EncodedKeySpec(keyPair.getPrivate().getEncoded()).getEncoded()), getPrivateKeyFile());
    }

    private KeyPair loadKeypair() throws IOException, GeneralSecurityException {
        // The algorithm name comes from crypt, so loaded keys match the type the same Crypt
        // version generates.
        KeyFactory keyFactory = KeyFactory.getInstance(crypt.getContainerKeyPairAlgo());
        return new KeyPair(
            keyFactory.generatePublic(new X509EncodedKeySpec(Files.readAllBytes(getPublicKeyFile()))),
            keyFactory.generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(getPrivateKeyFile())))
        );
    }

    private Path getPublicKeyFile() {
        return keypairDir.resolve("public.key");
    }

    private Path getPrivateKeyFile() {
        return keypairDir.resolve("private.key");
    }

}
