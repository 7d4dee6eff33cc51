// Stand-in for the crypt library, which is not to be had here: only what KeypairManagerImpl uses.
package org.talend.crypto.common.exception;

/**
 * Thrown when data handed to the crypt library is not fit for the operation.
 */
public class WrongArgumentException extends Exception {

    public WrongArgumentException(Throwable cause) {
        super(cause);
    }

}
