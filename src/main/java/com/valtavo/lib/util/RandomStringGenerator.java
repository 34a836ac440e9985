package com.valtavo.lib.util;

import java.security.SecureRandom;

/** The one random source for the random strings the app makes. */
public final class RandomStringGenerator {
    public static final SecureRandom RANDOM = new SecureRandom();
}
