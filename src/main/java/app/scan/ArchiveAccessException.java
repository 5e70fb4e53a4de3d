/*
 * Unchecked error for an archive that can't be read. Its message joins the shown path with the
 * cause's message, so the cause must not be null.
 */
package app.scan;

/**
 * An archive whose contents can't be read.
 */
class ArchiveAccessException extends RuntimeException {

    public ArchiveAccessException(String displayPath, Throwable cause) {
        super("Cannot read archive " + displayPath + ": " + cause.getMessage(), cause);
    }
}
