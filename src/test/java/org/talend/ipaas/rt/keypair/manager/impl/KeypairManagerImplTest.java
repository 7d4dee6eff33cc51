/*
 * Drives KeypairManagerImpl through its life cycle of init, serving the public key, decrypting and
 * destroy. The helpers rebuild an RSA public key from the served Base64 text and encrypt with the
 * same OAEP SHA-256 transformation that Crypt decrypts with, so a round trip proves the served key
 * belongs to the private key in use. The tests also cover bad ciphertext, reloading a stored pair
 * from a temporary folder, and calls made outside init and destroy.
 */
package org.talend.ipaas.rt.keypair.manager.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives KeypairManagerImpl as a container does.
 */
public class KeypairManagerImplTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new test object for each test method, so every test gets its own manager, and
     * the After method destroys it.
     */
    private final KeypairManagerImpl manager = new KeypairManagerImpl();

    @After
    public void destroy() throws Exception {
        manager.destroy();
    }

    /**
     * Decodes the Base64 text, then reads it as the X.509 SubjectPublicKeyInfo form that
     * getEncoded gives for RSA; a malformed served key throws here.
     */
    private static PublicKey publicKey(String serialized) throws Exception {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(serialized)));
    }

    private static String encrypt(PublicKey key, String text) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void servesAnRsaPublicKey() throws Exception {
        manager.init();
        assertTrue(publicKey(manager.getSerializedPublicKey()) instanceof RSAPublicKey);
    }

    @Test
    public void decryptsOnlyDataEncryptedForItsKey() throws Exception {
        manager.init();
        assertEquals("clear text", manager.decryptAtContainer(encrypt(publicKey(manager.getSerializedPublicKey()), "clear text")));
        // The space and the '!' are not in the Base64 alphabet, so decoding fails before any
        // decryption is tried.
        assertThrows(IllegalArgumentException.class, () -> manager.decryptAtContainer("not Base64!"));
        String foreign = encrypt(KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic(), "clear text");
        // Text encrypted for an unrelated key fails the OAEP padding check under the manager's
        // private key, and the manager must report that as IllegalArgumentException too.
        assertThrows(IllegalArgumentException.class, () -> manager.decryptAtContainer(foreign));
    }

    @Test
    public void keepsTheKeypairAcrossRestarts() throws Exception {
        String dir = folder.getRoot().getPath();
        manager.setStoreKeypair(true);
        manager.setKeypairDir(dir);
        manager.init();
        String serialized = manager.getSerializedPublicKey();
        // public.key is written whole before private.key is made, and private.key in one write.
        for( int i = 0; i < 100 && new File(dir, "private.key").length() == 0; i++ ) {
            // Polls at most 100 times at 100 ms, about ten seconds, until private.key is no longer
            // empty. At that point both files are complete, so the second manager reads a whole
            // pair.
            Thread.sleep(100);
        }

        // A second manager on the same folder acts as a restart: it must load the stored pair
        // rather than make a new one, so its key and its decryption match the first manager.
        KeypairManagerImpl restarted = new KeypairManagerImpl();
        restarted.setStoreKeypair(true);
        restarted.setKeypairDir(dir);
        restarted.init();
        assertEquals(serialized, restarted.getSerializedPublicKey());
        assertEquals("clear text", restarted.decryptAtContainer(encrypt(publicKey(serialized), "clear text")));
    }

    @Test
    public void servesOnlyBetweenInitAndDestroy() throws Exception {
        assertEquals("KeypairManager is not initialized.", assertThrows(IllegalStateException.class, manager::getSerializedPublicKey).getMessage());
        manager.init();
        manager.getSerializedPublicKey();
        // A second init without a destroy in between is refused.
        assertEquals("KeypairManager is already initialized.", assertThrows(IllegalStateException.class, manager::init).getMessage());
        manager.destroy();
        // After destroy the state check fails first, so even an empty argument gives the state
        // error.
        assertEquals("KeypairManager is not initialized.", assertThrows(IllegalStateException.class, () -> manager.decryptAtContainer("")).getMessage());
        // Init works again after destroy, and the After method then destroys this second session.
        manager.init();
        publicKey(manager.getSerializedPublicKey());
    }

}
