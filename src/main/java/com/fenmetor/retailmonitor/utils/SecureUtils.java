/*
 * Hashes a string with SHA-1 after appending a fixed salt and returns the digest as hex text. The
 * two public methods differ: SHA1 encodes as ISO-8859-1 and gives lowercase hex through
 * convertToHex, while sha1 uses the platform default charset and gives uppercase hex, so their
 * results for one input are not equal strings.
 */
package com.fenmetor.retailmonitor.utils;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class SecureUtils {

    private static final String SALT = "SALT_PLACEHOLDER";

    private SecureUtils(){};

    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  {

        String passWithSalt = text + SALT;

        MessageDigest md;
        md = MessageDigest.getInstance("SHA-1");
        byte[] sha1hash;
        // ISO-8859-1 gives one byte per character, so the string length equals the byte count
        // passed to update.
        md.update(passWithSalt.getBytes("iso-8859-1"), 0, passWithSalt.length());
        sha1hash = md.digest();
        return convertToHex(sha1hash);

    }

    private static String convertToHex(byte[] data)
    {
        StringBuilder buf = new StringBuilder();
        int two_halfs;
        for (byte b : data)
        {
            two_halfs = 0;
            int halfbyte = (b >>> 4) & 0x0F;

            // high nibble first, then low nibble
            while (true)
            {
                buf.append((0 <= halfbyte) && (halfbyte <= 9)
                        ? (char) ('0' + halfbyte)
                        : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
                if (two_halfs++ >= 1) break;
            }

        }
        return buf.toString();
    }

    public static String sha1(String password)  {
        MessageDigest digest;
        try {
            String passWithSalt = password + SALT;
            digest = MessageDigest.getInstance("SHA-1");
            digest.reset();
            byte[] byteData = digest.digest(passWithSalt.getBytes());

            // Signum 1 keeps the value positive; the width, 40 for a 20-byte digest, restores
            // leading zeros that BigInteger drops.
            return String.format("%0" + (byteData.length * 2) + "X", new BigInteger(1, byteData));

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        // Reached only when SHA-1 is unavailable.
        return "";

    }





}
