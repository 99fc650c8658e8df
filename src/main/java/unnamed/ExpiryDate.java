/*
 * Keeps one key, token and expiry time in static state and checks them together. The stored token
 * must equal a signature derived from the device id and the key, and the expiry must reach a fixed
 * minimum. deriveKey and computeSignature chain salted SHA-1 base64 digests, and buildHash pads
 * its inputs before hashing. readState must follow readKey, because it verifies the loaded token
 * against the current key and resets all three values on a mismatch.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ExpiryDate
{
    private static String key = null;
    private static String token = null;
    private static long expiry = -1L;


    public static final boolean isValid()
    {
        boolean present = key != null && token != null;

        if(!present)
        {
            return false;
        }

        if(!verify(key, token))
        {
            return false;
        }

        return true;
    }


    public static final boolean verify(String k, String t)
    {
        // An expiry below this fixed millisecond bound fails before any digest is computed, so the
        // unset value -1 always fails.
        final long MIN_EXPIRY = 1167613261028L;

        if(expiry < MIN_EXPIRY)
        {
            return false;
        }

        String expected = computeSignature(k);

        // t is dereferenced here, so a null token throws instead of returning false.
        if(t.equals(expected))
        {
            return true;
        }

        return false;
    }


    public static final String deriveKey(String hashKey)
    {
        LocationSource ui = EngineManager.getDeviceAdapter();

        String deviceId = ui.getDeviceId();

        String k = deviceId + hashKey + "SALT_1_PLACEHOLDER";
        String s = Digest.sha1Base64(k);

        // Keeps the first 16 of the 28 base64 characters.
        String derived = s.substring(0, 16);

        return derived;
    }


    public static final String computeSignature(String hashKey)
    {
        LocationSource ui = EngineManager.getDeviceAdapter();

        String deviceId = ui.getDeviceId();

        String derivedKey = deriveKey(hashKey);
        // The signature is the digest of the device id followed by the derived key, which itself
        // already mixes in the device id.
        String signed = deviceId + derivedKey;
        String token = Digest.sha1Base64(signed);

        return token;
    }


    public static String buildHash(String s1, String s2)
    {
        String key = s1;

        int s1len = s1.length();
        int s2len = s2.length();

        // s1 is cut to its first 7 characters when longer than 8, padded with '=' to 8 when
        // shorter, and kept as it is at exactly 8.
        if(s1len > 8)
        {
            key = s1.substring(0, 7);
        }
        else if(s1len < 8)
        {
            for(int at = s1len; at < 8; at++)
            {
                key = key + '=';
            }
        }

        // s2 is padded with '=' to 15 characters but never cut, so "abc" gains 12 '=' signs.
        if(s2len < 15)
        {
            for(int at = s2len; at < 15; at++)
            {
                s2 = s2 + '=';
            }
        }

        String salt = "SALT_2_PLACEHOLDER";
        String seed = key + salt + s2;

        String hash = Digest.sha1Base64(seed);

        return hash;
    }


    public static final void setToken(String newToken)
    {
        token = newToken;
    }


    public static final String getKey()
    {
        return key;
    }


    public static final void setKey(String k)
    {
        key = k;
    }


    public static final void setExpiry(long value)
    {
        expiry = value;
    }


    public static final long getExpiryTime()
    {
        return expiry;
    }


    public static final void readKey(DataInputStream in)
    throws IOException
    {
        key = in.readUTF();
    }


    public static final void writeKey(DataOutputStream out)
    throws IOException
    {
        out.writeUTF(key);
    }


    public static final void readState(DataInputStream in)
    throws IOException
    {
        token = in.readUTF();
        expiry = in.readLong();

        // Verification uses the key loaded now, so readKey must run first; on failure key, token
        // and expiry all return to their unset values.
        if(!verify(key, token))
        {
            key = null;
            token = null;
            expiry = -1;
        }
    }


    public static final void writeState(DataOutputStream out)
    throws IOException
    {
        // token must not be null here, because writeUTF does not accept null.
        out.writeUTF(token);
        out.writeLong(expiry);
    }
}
