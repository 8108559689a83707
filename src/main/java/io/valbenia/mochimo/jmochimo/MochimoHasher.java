/*
 * Wraps one SHA-256 MessageDigest, so callers can feed bytes piece by piece and finish with
 * digest, or hash a single range at once.
 */
package io.valbenia.mochimo.jmochimo;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 of the chain.
 */
public class MochimoHasher
{

    private final MessageDigest digest;

    public MochimoHasher()
    {
        try
        {
            digest = MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-256, so this path only turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }

    public void update(byte[] data)
    {
        digest.update(data);
    }

    public void update(byte[] data, int offset, int length)
    {
        digest.update(data, offset, length);
    }

    public byte[] digest()
    {
        // MessageDigest.digest resets its state, so the same hasher can start a new hash right
        // away.
        return digest.digest();
    }

    /**
     * The hash of that range alone; the hash started before is dropped.
     */
    public byte[] digest(byte[] data, int offset, int length)
    {
        digest.reset();
        digest.update(data, offset, length);
        return digest.digest();
    }
}
