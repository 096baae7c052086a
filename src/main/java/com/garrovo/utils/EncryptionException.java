package com.garrovo.utils;

/**
 * encryptEnvelope rewraps every failure as this, keeping only the message.
 */
public final class EncryptionException extends Exception {

    /** Constructs an <code>EncryptionException</code> with the specified detail message.
     * @param msg the detail message.
     */
    public EncryptionException(String msg) {
        super(msg);
    }
    
}
