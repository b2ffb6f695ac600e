/**
 * Thrown by FileReader.read after a header could not be read and a message has been shown.
 */
public class FCSFileSpecException extends Exception {
}
