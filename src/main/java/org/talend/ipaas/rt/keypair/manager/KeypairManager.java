package org.talend.ipaas.rt.keypair.manager;

/**
 * Support key-pair usage.
 */
public interface KeypairManager {

    /**
     * Returns the serialized public key.
     */
    String getSerializedPublicKey();

    /**
     * Decrypts the given data using the private key of the managed key-pair.
     *
     * @return Clear text.
     */
    String decryptAtContainer(String data);

}
