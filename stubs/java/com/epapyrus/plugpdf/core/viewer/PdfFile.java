// Part of the PlugPDF stand-in (no counterpart in the SDK): reads what ReaderView needs from a PDF
// file, whether a password opens it and the page count. Passwords are checked for the standard
// security handler, revisions 2 to 4 (user or owner password, as in ISO 32000-1, 7.6.3); other
// handlers and revisions open without a check, and then only pages outside object streams count.
package com.epapyrus.plugpdf.core.viewer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Loads the whole file into memory as one-char-per-byte text and rejects it unless "%PDF-" starts
 * within its first 1024 characters. open finds the encryption dictionary and tries the password
 * first as the user password, then as the owner password by recovering the padded user password
 * from /O. It keeps the resulting file key and the AES flag in fields. pageCount counts page
 * markers in the plain text. Only when there are none does it inflate each object stream, first
 * decrypting it with a key built from the object number and generation. Calling open first
 * therefore matters for encrypted files, whose streams are otherwise inflated undecrypted.
 */
final class PdfFile {
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern OBJECT = Pattern.compile("(?<!\\d)(\\d+)\\s+(\\d+)\\s+obj(?![A-Za-z])");
    private static final Pattern OBJECT_STREAM = Pattern.compile("/Type\\s*/ObjStm");
    private static final Pattern DIRECT_LENGTH = Pattern.compile("/Length\\s+(\\d+)(?!\\s+\\d+\\s+R)");
    private static final byte[] PADDING = {
            0x28, (byte) 0xBF, 0x4E, 0x5E, 0x4E, 0x75, (byte) 0x8A, 0x41, 0x64, 0x00, 0x4E, 0x56,
            (byte) 0xFF, (byte) 0xFA, 0x01, 0x08, 0x2E, 0x2E, 0x00, (byte) 0xB6, (byte) 0xD0, 0x68,
            0x3E, (byte) 0x80, 0x2F, 0x0C, (byte) 0xA9, (byte) 0xFE, 0x64, 0x53, 0x69, 0x7A };

    /** The whole file as ISO-8859-1 text (one char per byte). */
    private final String pdf;
    /** The file key once a password opened an encrypted document; null otherwise. */
    private byte[] key;
    private boolean aes;

    PdfFile(String path) throws IOException {
        RandomAccessFile file = new RandomAccessFile(path, "r");
        try {
            byte[] bytes = new byte[(int) file.length()];
            file.readFully(bytes);
            pdf = new String(bytes, LATIN1);
        } finally {
            file.close();
        }
        int header = pdf.indexOf("%PDF-");
        if (header < 0 || header > 1024) {
            throw new IOException("Not a PDF file: " + path);
        }
    }

    boolean open(String password) {
        String dictionary;
        Matcher reference = Pattern.compile("/Encrypt\\s*(\\d+)\\s+(\\d+)\\s+R").matcher(pdf);
        if (reference.find()) {
            Matcher object = Pattern.compile("(?<!\\d)" + reference.group(1) + "\\s+" + reference.group(2) + "\\s+obj")
                    .matcher(pdf);
            if (!object.find()) {
                return true;
            }
            int end = pdf.indexOf("endobj", object.end());
            dictionary = pdf.substring(object.end(), end < 0 ? pdf.length() : end);
        } else if (pdf.contains("/Encrypt")) {
            dictionary = pdf.substring(pdf.indexOf("/Encrypt"));
        } else {
            return true;
        }
        int revision = intValue(dictionary, "/R", 0);
        if (!dictionary.contains("/Standard") || revision < 2 || revision > 4) {
            return true;
        }
        byte[] owner = Arrays.copyOf(stringValue(dictionary, "/O"), 32);
        byte[] user = stringValue(dictionary, "/U");
        byte[] id = stringValue(pdf, "/ID");
        int permissions = intValue(dictionary, "/P", 0);
        int keyLength = revision == 2 ? 5 : revision == 4 ? 16 : intValue(dictionary, "/Length", 40) / 8;
        boolean encryptMetadata = !Pattern.compile("/EncryptMetadata\\s*false").matcher(dictionary).find();
        byte[] padded = pad(password == null ? new byte[0] : password.getBytes(LATIN1));
        try {
            key = fileKey(padded, owner, user, permissions, id, revision, keyLength, encryptMetadata);
            if (key == null) {
                key = fileKey(userPasswordFromOwner(padded, owner, revision, keyLength), owner, user, permissions, id,
                        revision, keyLength, encryptMetadata);
            }
        } catch (GeneralSecurityException e) {
            key = null;
        }
        aes = revision == 4 && dictionary.contains("/AESV2");
        return key != null;
    }

    /** Page objects in the file, or in its compressed object streams when none are in plain text. */
    int pageCount() {
        int count = count(PAGE, pdf);
        Matcher object = OBJECT.matcher(pdf);
        boolean compressed = count == 0;
        while (compressed && object.find()) {
            int end = pdf.indexOf("endobj", object.end());
            int streamAt = pdf.indexOf("stream", object.end());
            if (end < 0 || streamAt < 0 || streamAt > end) {
                continue;
            }
            String dictionary = pdf.substring(object.end(), streamAt);
            if (!OBJECT_STREAM.matcher(dictionary).find()) {
                continue;
            }
            Matcher length = DIRECT_LENGTH.matcher(dictionary);
            int start = streamAt + 6;
            start += pdf.startsWith("\r", start) ? 1 : 0;
            start += pdf.startsWith("\n", start) ? 1 : 0;
            String data = length.find() ? pdf.substring(start, start + Integer.parseInt(length.group(1)))
                    : pdf.substring(start, pdf.indexOf("endstream", start));
            try {
                count += count(PAGE, inflate(decrypt(Integer.parseInt(object.group(1)),
                        Integer.parseInt(object.group(2)), data)));
            } catch (GeneralSecurityException | RuntimeException e) {
                // a stream that cannot be read holds no pages to count
            }
        }
        return count;
    }

    /** Decrypts a stream of the given object with the file key (RC4, or AES-128 for AESV2). */
    private String decrypt(int number, int generation, String data) throws GeneralSecurityException {
        if (key == null) {
            return data;
        }
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(key);
        md5.update(new byte[] { (byte) number, (byte) (number >> 8), (byte) (number >> 16), (byte) generation,
                (byte) (generation >> 8) });
        if (aes) {
            md5.update(new byte[] { 0x73, 0x41, 0x6C, 0x54 });
        }
        byte[] objectKey = Arrays.copyOf(md5.digest(), Math.min(key.length + 5, 16));
        byte[] bytes = data.getBytes(LATIN1);
        if (!aes) {
            return new String(rc4(objectKey, bytes), LATIN1);
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(objectKey, "AES"), new IvParameterSpec(bytes, 0, 16));
        return new String(cipher.doFinal(bytes, 16, bytes.length - 16), LATIN1);
    }

    private static int count(Pattern pattern, String text) {
        int count = 0;
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            count++;
        }
        return count;
    }

    private static String inflate(String data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data.getBytes(LATIN1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int length = inflater.inflate(buffer);
                if (length == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buffer, 0, length);
            }
        } catch (DataFormatException e) {
            // not a Flate stream (or an encrypted one): nothing to count in it
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), LATIN1);
    }

    private static int valueStart(String text, String key) {
        Matcher matcher = Pattern.compile(Pattern.quote(key) + "(?![A-Za-z])[\\s\\[]*").matcher(text);
        return matcher.find() ? matcher.end() : -1;
    }

    private static int intValue(String text, String key, int fallback) {
        Matcher matcher = Pattern.compile(Pattern.quote(key) + "\\s+(-?\\d+)").matcher(text);
        return matcher.find() ? Integer.parseInt(matcher.group(1)) : fallback;
    }

    /** A literal "(...)" or hex "<...>" string after key, as bytes; empty when there is none. */
    private static byte[] stringValue(String text, String key) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = valueStart(text, key);
        if (i < 0 || i >= text.length()) {
            return out.toByteArray();
        }
        if (text.charAt(i) == '<') {
            StringBuilder hex = new StringBuilder();
            for (i++; i < text.length() && text.charAt(i) != '>'; i++) {
                if (Character.digit(text.charAt(i), 16) >= 0) {
                    hex.append(text.charAt(i));
                }
            }
            if (hex.length() % 2 == 1) {
                hex.append('0');
            }
            for (int j = 0; j < hex.length(); j += 2) {
                out.write(Integer.parseInt(hex.substring(j, j + 2), 16));
            }
        } else if (text.charAt(i) == '(') {
            int depth = 0;
            for (i++; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\\' && i + 1 < text.length()) {
                    char next = text.charAt(++i);
                    if ("nrtbf".indexOf(next) >= 0) {
                        out.write("\n\r\t\b\f".charAt("nrtbf".indexOf(next)));
                    } else if (next >= '0' && next <= '7') {
                        int value = 0;
                        for (int digits = 0; digits < 3 && text.charAt(i) >= '0' && text.charAt(i) <= '7'; digits++, i++) {
                            value = value * 8 + text.charAt(i) - '0';
                        }
                        i--;
                        out.write(value);
                    } else if (next == '\r') {
                        i += text.startsWith("\n", i + 1) ? 1 : 0;
                    } else if (next != '\n') {
                        out.write(next);
                    }
                } else if (c == ')' && depth-- == 0) {
                    break;
                } else {
                    depth += c == '(' ? 1 : 0;
                    out.write(c);
                }
            }
        }
        return out.toByteArray();
    }

    private static byte[] pad(byte[] password) {
        byte[] padded = new byte[32];
        int length = Math.min(32, password.length);
        System.arraycopy(password, 0, padded, 0, length);
        System.arraycopy(PADDING, 0, padded, length, 32 - length);
        return padded;
    }

    /** Algorithm 2: the file key, when the check of algorithm 4 or 5 against /U passes; else null. */
    private static byte[] fileKey(byte[] padded, byte[] owner, byte[] user, int permissions, byte[] id,
            int revision, int keyLength, boolean encryptMetadata) throws GeneralSecurityException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(padded);
        md5.update(owner);
        md5.update(new byte[] { (byte) permissions, (byte) (permissions >> 8), (byte) (permissions >> 16),
                (byte) (permissions >> 24) });
        md5.update(id);
        if (revision >= 4 && !encryptMetadata) {
            md5.update(new byte[] { -1, -1, -1, -1 });
        }
        byte[] hash = md5.digest();
        for (int i = 0; revision >= 3 && i < 50; i++) {
            md5.update(hash, 0, keyLength);
            hash = md5.digest();
        }
        byte[] key = Arrays.copyOf(hash, keyLength);
        if (revision == 2) {
            return Arrays.equals(rc4(key, PADDING), Arrays.copyOf(user, 32)) ? key : null;
        }
        md5.update(PADDING);
        md5.update(id);
        byte[] check = rc4(key, md5.digest());
        for (int i = 1; i <= 19; i++) {
            check = rc4(xor(key, i), check);
        }
        return Arrays.equals(check, Arrays.copyOf(user, 16)) ? key : null;
    }

    /** Algorithm 7: the padded user password that /O holds for an owner password. */
    private static byte[] userPasswordFromOwner(byte[] padded, byte[] owner, int revision, int keyLength)
            throws GeneralSecurityException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] hash = md5.digest(padded);
        for (int i = 0; revision >= 3 && i < 50; i++) {
            hash = md5.digest(hash);
        }
        byte[] key = Arrays.copyOf(hash, keyLength);
        byte[] user = owner;
        for (int i = revision == 2 ? 0 : 19; i >= 0; i--) {
            user = rc4(xor(key, i), user);
        }
        return user;
    }

    private static byte[] xor(byte[] key, int value) {
        byte[] result = new byte[key.length];
        for (int i = 0; i < key.length; i++) {
            result[i] = (byte) (key[i] ^ value);
        }
        return result;
    }

    private static byte[] rc4(byte[] key, byte[] data) {
        int[] state = new int[256];
        for (int i = 0; i < 256; i++) {
            state[i] = i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = (j + state[i] + (key[i % key.length] & 0xFF)) & 0xFF;
            int swap = state[i];
            state[i] = state[j];
            state[j] = swap;
        }
        byte[] out = new byte[data.length];
        for (int k = 0, i = 0, j = 0; k < data.length; k++) {
            i = (i + 1) & 0xFF;
            j = (j + state[i]) & 0xFF;
            int swap = state[i];
            state[i] = state[j];
            state[j] = swap;
            out[k] = (byte) (data[k] ^ state[(state[i] + state[j]) & 0xFF]);
        }
        return out;
    }
}
