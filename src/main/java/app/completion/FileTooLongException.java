/*
 * Unchecked exception for a file longer than a character limit; it records that limit and puts it
 * in the message.
 */
package app.completion;

public final class FileTooLongException extends RuntimeException {
    private final int maxLength;

    public FileTooLongException(int maxLength) {
        super("The file is longer than " + maxLength + " characters; completion is off in it.");
        this.maxLength = maxLength;
    }
}
