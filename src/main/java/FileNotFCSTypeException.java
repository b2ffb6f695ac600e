/**
 * Thrown when the first bytes of a file do not name it as FCS.
 */
public class FileNotFCSTypeException extends Exception {
    public FileNotFCSTypeException(String msg) {
	super(msg);
    }
}
