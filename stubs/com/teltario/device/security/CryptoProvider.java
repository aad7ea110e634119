// Stand-in for the old platform's "Crypto" security provider, which gave SecureRandom "SHA1PRNG" (the backup key
// derivation asks for SecureRandom.getInstance("SHA1PRNG", "Crypto"), seeds it with the password and draws the AES
// key from it). Like the old one it is deterministic once seeded before its first output; it draws from the JDK's
// SHA1PRNG, so keys agree with each other on this host (backups this program writes), not with the old algorithm's.
// Device.setUp registers it with java.security.Security.
package com.teltario.device.security;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;

public final class CryptoProvider extends Provider {
    public static final String NAME = "Crypto";

    public CryptoProvider() {
        super(NAME, "1.0", "SHA1PRNG stand-in for the old platform's Crypto provider");
        putService(new Service(this, "SecureRandom", "SHA1PRNG", Sha1Prng.class.getName(), null, null) {
            @Override
            public Object newInstance(Object constructorParameter) {
                return new Sha1Prng();
            }
        });
    }

    public static final class Sha1Prng extends SecureRandomSpi {
        private final SecureRandom mRandom;

        public Sha1Prng() {
            try {
                mRandom = SecureRandom.getInstance("SHA1PRNG", "SUN");
            } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        protected void engineSetSeed(byte[] seed) {
            mRandom.setSeed(seed);
        }

        @Override
        protected void engineNextBytes(byte[] bytes) {
            mRandom.nextBytes(bytes);
        }

        @Override
        protected byte[] engineGenerateSeed(int numBytes) {
            return mRandom.generateSeed(numBytes);
        }
    }
}
