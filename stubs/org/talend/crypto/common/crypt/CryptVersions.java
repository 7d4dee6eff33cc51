// Stand-in for the crypt library, which is not to be had here: only what KeypairManagerImpl uses.
package org.talend.crypto.common.crypt;

/**
 * The versions of the crypt library; the stand-in has one.
 */
public enum CryptVersions {

    V1;

    private final Crypt crypt = new Crypt();

    public static CryptVersions getCurrent() {
        return V1;
    }

    public Crypt getCrypt() {
        return crypt;
    }

}
