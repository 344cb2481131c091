/*
 * Checked exception that only passes a message to Exception.
 */
package ai.solrera.facecapture;

public class InvalidNumberOfActionsException extends Exception {
    public InvalidNumberOfActionsException(String message) {
        super(message);
    }
}
