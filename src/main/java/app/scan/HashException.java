/*
 * Unchecked error for a file whose digests can't be computed. The cause must not be null, because
 * its message goes into this message.
 */
package app.scan;

/**
 * A file whose digests can't be computed.
 */
class HashException extends RuntimeException {

    public HashException(String displayPath, Throwable cause) {
        super("Cannot hash " + displayPath + ": " + cause.getMessage(), cause);
    }
}
