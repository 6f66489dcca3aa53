/*
 * Applies two byte transforms to files and byte arrays. The xor and action methods XOR each input
 * byte with the characters of a key string in turn, so running the same key over the output again
 * restores the input. encrypt and decrypt form a keyless pair. encrypt writes a fixed header, then
 * each block of up to encryptionLevel bytes followed by a 6-byte filler string. decrypt removes
 * the header and the fillers, then truncates its output to the content length worked out from the
 * file size. Every method that takes an output stream closes that stream before returning.
 */
package com.zenvator.epub.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Encryptors {
    /**
     * encrypt writes this once, before the first block; decrypt rejects input whose first read
     * does not start with it, and its length (6) enters the content-length formula.
     */
    private static String headerStr = "V7K_0+";
    /**
     * Block size shared by encrypt and decrypt; a file written under one value is split at the
     * wrong offsets if decrypted under another.
     */
    private static int encryptionLevel = 100;

    /**
     * Widens each char to an int, one entry per character; a char above 255 keeps its high bits
     * here, but only the low 8 bits of the XOR reach the output, because write(int) keeps just the
     * low byte.
     */
    private static int[] getKey(String keyString) {
        char[] chars = keyString.toCharArray();
        int[] key = new int[keyString.length()];
        for (int i = 0; i < keyString.length(); i++) {
            key[i] = chars[i];
        }
        return key;
    }

    /**
     * Cycles the key over the input with key[i % key.length]. Example: byte 0x41 XOR 'a' (0x61)
     * gives 0x20, and XOR with 'a' again gives 0x41. An empty key makes % throw
     * ArithmeticException, which is caught, so "" is returned. toString decodes the bytes with the
     * platform default charset.
     */
    public static String xor(byte[] input, String keyString) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        String encryptedString = "";
        try {
            int[] key = getKey(keyString);
            BufferedInputStream fis = new BufferedInputStream(new ByteArrayInputStream(input), 2048);
            int keyChar = 0;
            int keyIndex = 0;
            do {
                keyChar = fis.read();
                if (keyChar != -1)
                    output.write(keyChar ^ key[keyIndex % key.length]);
                // Advances once per byte read, so the key position always equals the input offset.
                keyIndex++;
            } while (keyChar != -1);
            fis.close();
            output.flush();
            output.close();
            encryptedString = output.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedString;
    }

    /**
     * Same cycling XOR as xor, but reads from a file; a missing file is caught and yields "".
     */
    public static String action(String filePath, String keyString) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        String encryptedString = "";
        try {
            int[] key = getKey(keyString);
            File inputFile = new File(filePath);
            BufferedInputStream fis = new BufferedInputStream(new FileInputStream(inputFile), 2048);
            int keyChar = 0;
            int keyIndex = 0;
            do {
                keyChar = fis.read();
                if (keyChar != -1)
                    output.write(keyChar ^ key[keyIndex % key.length]);
                keyIndex++;
            } while (keyChar != -1);
            fis.close();
            output.flush();
            output.close();
            encryptedString = output.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedString;
    }

    /**
     * Writes the XORed bytes straight to the caller's stream and closes it, so the caller cannot
     * append to that stream afterwards.
     */
    public static void action(String filePath, String keyString, FileOutputStream output) {
        try {
            int[] key = getKey(keyString);
            File inputFile = new File(filePath);
            BufferedInputStream fis = new BufferedInputStream(new FileInputStream(inputFile), 2048);
            int keyChar = 0;
            int keyIndex = 0;
            do {
                keyChar = fis.read();
                if (keyChar != -1)
                    output.write(keyChar ^ key[keyIndex % key.length]);
                keyIndex++;
            } while (keyChar != -1);
            fis.close();
            output.flush();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void encrypt(String inputFileName, FileOutputStream output) {
        BufferedInputStream fis;
        // Block n is followed by keyStr[n % 8]. decrypt never compares these values and only skips
        // 6 bytes, so every entry must stay exactly 6 characters long.
        String[] keyStr = {"esb@fu", "3278ti", "32jbv^", "#he#re", "43@v2v", "77*cv(", "+_*#%~", "()%dhe"};
        int segNo = 0;
        try {
            File inputFile = new File(inputFileName);
            // Opening and closing once makes a missing file throw before any byte is written to
            // the output.
            new FileInputStream(inputFile).close();
            fis = new BufferedInputStream(new FileInputStream(inputFile),
                    2048);
            byte[] inByte = new byte[encryptionLevel];

            // Each block is followed by 6 filler bytes that decrypt skips
            int read;
            while ((read = fis.read(inByte)) != -1) {
                // The header goes out only when a first block exists, so empty input produces
                // empty output.
                if (segNo == 0) {
                    output.write(headerStr.getBytes());
                }
                // Writes only the bytes actually read, so the last block is not padded.
                output.write(inByte, 0, read);
                output.write(keyStr[segNo % keyStr.length].getBytes());
                segNo++;
            }
            fis.close();
            output.flush();
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the header is absent or any exception occurs; the finally block closes
     * both streams on every path, including the early false return.
     */
    public static boolean decrypt(String inputFileName, FileOutputStream output) {
        BufferedInputStream fis = null;
        try {
            File inputFile = new File(inputFileName);
            new FileInputStream(inputFile).close();
            fis = new BufferedInputStream(new FileInputStream(inputFile), 2048);
            byte[] inByte = new byte[encryptionLevel];
            byte[] keyByte = new byte[6];
            // The content is what remains without the header and the 6 filler bytes after each
            // block of up to 100.
            long content = inputFile.length() - headerStr.length();
            // Subtracts 6 bytes for every started 106-byte segment. Example: 250 content bytes
            // encrypt to 6+106+106+56 = 274 bytes; 274-6 = 268; (268+105)/106 = 3 segments; 268-18
            // = 250.
            content -= keyByte.length * ((content + encryptionLevel + keyByte.length - 1) / (encryptionLevel + keyByte.length));
            int segNo = 0;
            while (fis.read(inByte) != -1) {
                if (segNo == 0) {
                    String headerVerifyStr = new String(inByte);
                    if (headerVerifyStr.startsWith(headerStr)) {
                        // The header shifts the first block, so the next 6 bytes are still content
                        byte[] cleanByte = new byte[inByte.length - headerStr.length()];
                        System.arraycopy(inByte, headerStr.length(), cleanByte, 0, inByte.length - headerStr.length());
                        output.write(cleanByte);
                        // The first read held the 6 header bytes plus 94 content bytes, so these 6
                        // bytes complete the first block's 100.
                        fis.read(keyByte);
                        output.write(keyByte);
                    } else {
                        return false;
                    }
                } else {
                    output.write(inByte);
                }
                // Skips the filler that follows each block.
                fis.read(keyByte);
                segNo++;
            }
            // A last, short block leaves filler and old bytes after the content; they are cut off.
            output.getChannel().truncate(Math.max(content, 0));
            output.flush();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                fis.close();
            } catch (Exception e) {
            }
            try {
                output.close();
            } catch (Exception e) {
            }
        }
        return true;
    }

}
