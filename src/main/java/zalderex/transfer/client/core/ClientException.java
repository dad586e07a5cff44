package zalderex.transfer.client.core;

/**
 * Failure of a transfer, with an optional detail such as the file concerned.
 */
public class ClientException extends Exception {

    /**
     * @param message What failed
     */
    public ClientException(String message) {
        super(message);
    }

    /**
     * @param message What failed
     * @param detail What it failed on, shown after the message
     */
    public ClientException(String message, String detail) {
        // Gives "message: detail", e.g. "file not found: /tmp/a.txt"; tests look for the path in
        // it.
        super(message + ": " + detail);
    }

    /**
     * @param cause Underlying error
     */
    public ClientException(Throwable cause) {
        // The message becomes the cause's toString.
        super(cause);
    }
}
