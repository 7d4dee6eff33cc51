// Stand-in for the crypt library, which is not to be had here: only what KeypairManagerImpl uses.
package org.talend.crypto.common.crypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;

import javax.crypto.Cipher;

import org.talend.crypto.common.exception.WrongArgumentException;

/**
 * Container key-pair operations: RSA keys, Base64 text and OAEP with SHA-256.
 */
public class Crypt {

    private static final String CIPHER = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding";

    public String getContainerKeyPairAlgo() {
        return "RSA";
    }

    public KeyPair generateContainerKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(getContainerKeyPairAlgo());
            generator.initialize(2048);
            return generator.generateKeyPair();
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public String serializeContainerPublicKey(PublicKey publicKey) {
        return Base64.getEncoder().encodeToString(publicKey.getEncoded());
    }

    public String decryptAtContainer(PrivateKey privateKey, String data) throws WrongArgumentException {
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            return new String(cipher.doFinal(Base64.getDecoder().decode(data)), StandardCharsets.UTF_8);
        }
        catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new WrongArgumentException(e);
        }
    }

}
