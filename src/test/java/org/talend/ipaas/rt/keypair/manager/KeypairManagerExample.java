/*
 * Starts a KeypairManagerImpl that stores its pair in the folder named by the first argument, then
 * prints the Base64 public key, or, given a second argument, that argument decrypted.
 */
package org.talend.ipaas.rt.keypair.manager;

import org.talend.ipaas.rt.keypair.manager.impl.KeypairManagerImpl;

/**
 * Plays the container: prints the public key of the pair kept in the folder args[0], or the clear text of args[1].
 */
public class KeypairManagerExample {

    public static void main(String[] args) throws Exception {
        KeypairManagerImpl manager = new KeypairManagerImpl();
        manager.setStoreKeypair(true);
        manager.setKeypairDir(args[0]);
        manager.init();
        System.out.println(args.length < 2 ? manager.getSerializedPublicKey() : manager.decryptAtContainer(args[1]));
    }

}
