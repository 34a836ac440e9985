// Stand-in for the WireGuard tunnel library (not served by any registry): a private key and the
// public key derived from it.
package com.wireguard.crypto;

public class KeyPair {
    private final Key privateKey;
    private final Key publicKey;

    public KeyPair(final Key privateKey) {
        this.privateKey = privateKey;
        publicKey = Key.generatePublicKey(privateKey);
    }

    public Key getPrivateKey() {
        return privateKey;
    }

    public Key getPublicKey() {
        return publicKey;
    }
}
