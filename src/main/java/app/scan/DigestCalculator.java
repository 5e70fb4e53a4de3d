/*
 * Reads a stream once and feeds each buffer to every requested MessageDigest, so several digests
 * cost a single pass over the bytes. The results keep the order in which the algorithms were asked
 * for.
 */
package app.scan;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Hex digests of a stream, computed in one pass.
 */
class DigestCalculator {

    /**
     * @return hex digest by algorithm name, in the order given
     */
    public Map<String, String> digest(InputStream in, List<String> algorithms) throws IOException, NoSuchAlgorithmException {
        Map<String, MessageDigest> digests = new LinkedHashMap<String, MessageDigest>();
        for (String algorithm : algorithms) {
            // An unknown name throws NoSuchAlgorithmException here, before any byte is read. A
            // name given twice keeps one digest, in the position of its first use.
            digests.put(algorithm, MessageDigest.getInstance(algorithm));
        }
        byte[] buffer = new byte[8192];
        // Stops when read returns -1 at end of stream. The stream is not closed here; the caller
        // opens it and closes it.
        for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
            for (MessageDigest digest : digests.values()) {
                digest.update(buffer, 0, read);
            }
        }
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Map.Entry<String, MessageDigest> digest : digests.entrySet()) {
            result.put(digest.getKey(), hex(digest.getValue().digest()));
        }
        return result;
    }

    static String hex(byte[] bytes) {
        // BigInteger with signum 1 reads the bytes as unsigned. A width of two hex digits per byte
        // keeps leading zeros: a 20-byte SHA-1 gives the format %040x and always 40 characters.
        return String.format("%0" + bytes.length * 2 + "x", new BigInteger(1, bytes));
    }
}
