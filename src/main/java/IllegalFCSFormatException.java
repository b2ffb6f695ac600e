/**
 * Thrown when an FCS file is too short, lacks a key it needs, or is not in list mode.
 */
public class IllegalFCSFormatException extends Exception {
    public IllegalFCSFormatException(String msg) {
	super(msg);
    }
}
