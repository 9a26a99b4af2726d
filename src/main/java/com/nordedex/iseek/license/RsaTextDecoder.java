package com.nordedex.iseek.license;

import com.nordedex.crypto.CryptoException;

import java.math.BigInteger;

/**
 * Reads text encoded for this program with the given RSA key (borrow files). Decoding is not part of this
 * build: every text is refused.
 */
public final class RsaTextDecoder {
    private final BigInteger modulus;

    public RsaTextDecoder(BigInteger modulus) {
        this.modulus = modulus;
    }

    /**
     * @throws CryptoException always: this build can't decode
     */
    public String decode(String text) throws CryptoException {
        throw new CryptoException("Decoding with a " + modulus.bitLength() + "-bit key is not available");
    }
}
