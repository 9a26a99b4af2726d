package com.nordedex.crypto;

/**
 * Encoded data could not be decoded.
 */
public class CryptoException extends Exception {
    public CryptoException(String message) {
        super(message);
    }
}
