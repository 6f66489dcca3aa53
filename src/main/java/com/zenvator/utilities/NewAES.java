/*
 * Encrypts and decrypts strings with AES under a key derived from a password, and marks new
 * ciphertexts with a NEWENC_ prefix. encrypt derives the key with getRawKey, encrypts the UTF-8
 * text, Base64-encodes the cipher bytes, hex-encodes that text and Base64-encodes the hex again.
 * decrypt reverses these layers for marked input and passes anything else to decryptOld, which
 * expects Base64 over hex over raw cipher bytes. getRawKey uses PBKDF2 on Android M and later and
 * a seeded SHA1PRNG key generator before that, so the two branches give different keys for one
 * password.
 */
package com.zenvator.utilities;

import android.os.Build;
import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class NewAES {
    private final static String HEX = "0123456789ABCDEF";
    private static final byte[] key = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public static String encrypt(String password, String cleartext) throws Exception
    {

        byte[] rawKey = getRawKey(password.getBytes());
        SecretKey secretKey = new SecretKeySpec(rawKey, "AES");
        String clearEncText = toHex(newCryptoByte(secretKey, cleartext, false));

        // If the cipher returns 16 bytes, they become 24 Base64 characters plus the newline
        // Base64.DEFAULT appends, then 50 hex characters, then 68 Base64 characters and a newline
        // after the prefix.
        return "NEWENC_" + new String(Base64.encode(clearEncText.getBytes(), Base64.DEFAULT));
    }

    public static String decrypt(String password, String encrypted) throws Exception
    {
        if (encrypted.startsWith("NEWENC_"))
        {
            encrypted = encrypted.substring("NEWENC_".length());
            String clearText = null;

            // Both branches do the same steps in a different order; the version-dependent part is
            // inside getRawKey.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                byte[] encryptedData = Base64.decode(encrypted, Base64.DEFAULT);
                byte[] passwordBytes = password.getBytes();
                System.arraycopy(passwordBytes, 0, key, 0, Math.min(passwordBytes.length, 16));
                SecretKey newKey = new SecretKeySpec(getRawKey(passwordBytes), "AES");
                String encryptText = fromHex(new String(encryptedData));
                clearText = newCrypto(newKey, encryptText, true);
            }
            else {
                byte[] passwordBytes = password.getBytes();
                System.arraycopy(passwordBytes, 0, key, 0, Math.min(passwordBytes.length, 16));

                byte[] encryptedData = Base64.decode(encrypted, Base64.DEFAULT);

                SecretKey newKey = new SecretKeySpec(getRawKey(passwordBytes), "AES");
                String encryptText = fromHex(new String(encryptedData));
                clearText = newCrypto(newKey, encryptText, true);
            }

            return clearText;
        }
        else
            return decryptOld(password, encrypted);
    }

    public static String decryptOld(String password, String encrypted) throws Exception
    {
        byte[] passwordBytes = password.getBytes();
        System.arraycopy(passwordBytes, 0, key, 0, Math.min(passwordBytes.length, 16));

        // Old format: Base64 of a hex string of the raw cipher bytes, with no inner Base64 layer.
        String hex = new String(Base64.decode(encrypted, Base64.DEFAULT));
        byte[] encryptedData = fromHexToByte(hex);
        byte[] rawKey = getRawKey(passwordBytes);
        byte[] result = decrypt(rawKey, encryptedData);
        return new String(result);
    }

    /**
     * The same seed must give the same key on every call, because nothing random is stored with
     * the ciphertext.
     */
    private static byte[] getRawKey(byte[] seed) throws Exception
    {
        byte[] rawKey;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            //Derive the key using PBKDF2, salted with the seed so each call gives the same key
            PBEKeySpec spec = new PBEKeySpec("reader24.com.reader24".toCharArray(), seed,
                    1000, 256);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
            rawKey = factory.generateSecret(spec).getEncoded();

        }
        else
        {
            KeyGenerator kgen = KeyGenerator.getInstance("AES");
            SecureRandom secureRandom = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                // On API 17 and later SHA1PRNG is requested from the provider named Crypto;
                // getInstance throws if that provider is absent.
                secureRandom = SecureRandom.getInstance("SHA1PRNG", "Crypto");
            }
            else
            {
                secureRandom = SecureRandom.getInstance("SHA1PRNG");
            }

            secureRandom.setSeed(seed);

            try
            {
                // Falls back to 192 and then 128 bits when init rejects the larger size, so the
                // key length, and with it the key, depends on what the platform accepts.
                kgen.init(256,secureRandom);
            }
            catch (Exception e)
            {
                try
                {
                    kgen.init(192,secureRandom);
                }
                catch (Exception e2)
                {
                    kgen.init(128,secureRandom);
                }
            }

            rawKey = kgen.generateKey()
                    .getEncoded();
        }

        return rawKey;
    }

    private static byte[] encrypt(byte[] raw, byte[] clear) throws Exception{
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encrypted = cipher.doFinal(clear);
        return encrypted;
    }

    private static byte[] decrypt(byte[] raw, byte[] encrypted) throws Exception
    {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    public static String newCrypto(SecretKey key, String data, boolean isDecrypt) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        String charset = "UTF-8";

        byte[] inputBytes = data.getBytes(charset);
        byte[] outputBytes = null;

        if(isDecrypt) {
            cipher.init(Cipher.DECRYPT_MODE, key);
            // Decryption expects Base64 text of the cipher bytes, the form the encrypt direction
            // returns.
            inputBytes = Base64.decode(inputBytes, Base64.DEFAULT);
            // new String decodes with the platform default charset, while the input side uses
            // UTF-8.
            return new String(cipher.doFinal(inputBytes));
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, key);
            outputBytes = cipher.doFinal(inputBytes);
            return new String( Base64.encode(outputBytes, Base64.DEFAULT) );
        }
    }

    public static byte[] newCryptoByte(SecretKey key, String data, boolean isDecrypt) throws Exception {
        Cipher cipher = Cipher.getInstance("AES");
        String charset = "UTF-8";

        byte[] inputBytes = data.getBytes(charset);
        byte[] outputBytes = null;

        if(isDecrypt) {
            cipher.init(Cipher.DECRYPT_MODE, key);
            inputBytes = Base64.decode(inputBytes, Base64.DEFAULT);
            return cipher.doFinal(inputBytes);
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, key);
            outputBytes = cipher.doFinal(inputBytes);
            // Returns Base64 bytes rather than raw cipher bytes, which is why encrypt hex-encodes
            // Base64 text.
            return Base64.encode(outputBytes, Base64.DEFAULT);
        }
    }

    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }

    public static String fromHex(String hex) {
        return new String(fromHexToByte(hex));
    }

    public static byte[] fromHexToByte(String hex) {
        // Each pair of hex digits becomes one byte, and an odd trailing digit is dropped; "7F80"
        // gives 127 and -128, since byteValue keeps the low eight bits of 128.
        byte[] bytes = new byte[hex.length() / 2];

        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).byteValue();
        }

        return bytes;
    }

    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";

        StringBuffer result = new StringBuffer(2 * buf.length);

        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }

        return result.toString();
    }

    private static void appendHex(StringBuffer sb, byte b) {
        // Shifting a negative byte fills with ones, so the mask keeps only the high nibble; for
        // -1, (b >> 4) & 0x0f is 15 and the output is FF.
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }
}
