/*
 * The three public methods share one SHA-1 routine and differ only in name. Equal text therefore
 * gives an equal hash, whether it is a path, a name or an id.
 */
package app.scan;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hex SHA-1s that stand in for paths, names and ids. Each hash is put in the index, when there is
 * one, with the text it hides.
 */
class PathHasher {

    public String hashPath(String path, HashIndex index) {
        return hash(path, index);
    }

    public String hashName(String name, HashIndex index) {
        return hash(name, index);
    }

    public String hashId(String id, HashIndex index) {
        return hash(id, index);
    }

    private String hash(String text, HashIndex index) {
        try {
            // UTF-8 makes the hash the same on every platform. A new MessageDigest on each call
            // keeps calls from sharing state.
            String hash = DigestCalculator.hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
            if (index != null)
                index.addFileHash(hash, text);
            return hash;
        } catch (NoSuchAlgorithmException e) {
            // SHA-1 is required of every Java platform, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
