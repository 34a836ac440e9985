// Stand-in for the WireGuard tunnel library (not served by any registry): a 32-byte Curve25519 key,
// read from / written to base64 and hex; generatePublicKey does the X25519 base-point multiplication
// (RFC 7748) in plain Java.
package com.wireguard.crypto;

import android.util.Base64;

import java.math.BigInteger;
import java.util.Arrays;

public final class Key {
    public enum Format {
        BASE64(44), BINARY(32), HEX(64);

        private final int length;

        Format(final int length) {
            this.length = length;
        }

        public int getLength() {
            return length;
        }
    }

    private static final BigInteger P = BigInteger.ONE.shiftLeft(255).subtract(BigInteger.valueOf(19));
    private static final BigInteger A24 = BigInteger.valueOf(121665);

    private final byte[] key;

    private Key(final byte[] key) {
        this.key = Arrays.copyOf(key, key.length);
    }

    public static Key fromBase64(final String str) throws KeyFormatException {
        if (str.length() != Format.BASE64.getLength() || str.charAt(str.length() - 1) != '=')
            throw new KeyFormatException(KeyFormatException.Format.BASE64, KeyFormatException.Type.LENGTH);
        for (int i = 0; i < str.length() - 1; i++) {
            final char c = str.charAt(i);
            if (!((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '+' || c == '/'))
                throw new KeyFormatException(KeyFormatException.Format.BASE64, KeyFormatException.Type.CONTENTS);
        }
        final byte[] bytes;
        try {
            bytes = Base64.decode(str, Base64.NO_WRAP);
        } catch (final IllegalArgumentException e) {
            throw new KeyFormatException(KeyFormatException.Format.BASE64, KeyFormatException.Type.CONTENTS);
        }
        if (bytes.length != Format.BINARY.getLength())
            throw new KeyFormatException(KeyFormatException.Format.BASE64, KeyFormatException.Type.LENGTH);
        return new Key(bytes);
    }

    /** X25519(privateKey, 9): the public key belonging to privateKey. */
    public static Key generatePublicKey(final Key privateKey) {
        final byte[] k = privateKey.getBytes();
        k[0] &= (byte) 248;
        k[31] &= 127;
        k[31] |= 64;
        final BigInteger scalar = fromLittleEndian(k);
        final BigInteger x1 = BigInteger.valueOf(9);
        BigInteger x2 = BigInteger.ONE, z2 = BigInteger.ZERO, x3 = x1, z3 = BigInteger.ONE;
        int swap = 0;
        for (int t = 254; t >= 0; t--) {
            final int kt = scalar.testBit(t) ? 1 : 0;
            swap ^= kt;
            if (swap == 1) {
                BigInteger tmp = x2; x2 = x3; x3 = tmp;
                tmp = z2; z2 = z3; z3 = tmp;
            }
            swap = kt;
            final BigInteger a = x2.add(z2).mod(P);
            final BigInteger aa = a.multiply(a).mod(P);
            final BigInteger b = x2.subtract(z2).mod(P);
            final BigInteger bb = b.multiply(b).mod(P);
            final BigInteger e = aa.subtract(bb).mod(P);
            final BigInteger c = x3.add(z3).mod(P);
            final BigInteger d = x3.subtract(z3).mod(P);
            final BigInteger da = d.multiply(a).mod(P);
            final BigInteger cb = c.multiply(b).mod(P);
            x3 = da.add(cb).pow(2).mod(P);
            z3 = x1.multiply(da.subtract(cb).pow(2)).mod(P);
            x2 = aa.multiply(bb).mod(P);
            z2 = e.multiply(aa.add(A24.multiply(e))).mod(P);
        }
        if (swap == 1) {
            x2 = x3;
            z2 = z3;
        }
        final BigInteger u = x2.multiply(z2.modPow(P.subtract(BigInteger.valueOf(2)), P)).mod(P);
        return new Key(toLittleEndian(u));
    }

    private static BigInteger fromLittleEndian(final byte[] bytes) {
        final byte[] be = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) be[i] = bytes[bytes.length - 1 - i];
        return new BigInteger(1, be);
    }

    private static byte[] toLittleEndian(final BigInteger value) {
        final byte[] be = value.toByteArray();
        final byte[] out = new byte[Format.BINARY.getLength()];
        for (int i = 0; i < out.length && i < be.length; i++) out[i] = be[be.length - 1 - i];
        return out;
    }

    public byte[] getBytes() {
        return Arrays.copyOf(key, key.length);
    }

    public String toBase64() {
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }

    public String toHex() {
        final StringBuilder sb = new StringBuilder(Format.HEX.getLength());
        for (final byte b : key) sb.append(String.format("%02x", b & 0xff));
        return sb.toString();
    }

    @Override
    public boolean equals(final Object obj) {
        return obj instanceof Key && Arrays.equals(key, ((Key) obj).key);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(key);
    }
}
