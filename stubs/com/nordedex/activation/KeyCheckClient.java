// Stand-in for the client of the vendor's licence key check server (com.nordedex.activation). This stand-in
// ALWAYS REFUSES: there is no key check server, so every check fails and no key is ever confirmed.
package com.nordedex.activation;

import java.io.IOException;

public final class KeyCheckClient {
    private KeyCheckClient() {
    }

    /**
     * Asks the key check server whether the key is valid for the licensee.
     * @throws IOException always: no key check server is available
     */
    public static void check(String key, String licensee) throws IOException {
        throw new IOException("The license key check server is not available.");
    }
}
