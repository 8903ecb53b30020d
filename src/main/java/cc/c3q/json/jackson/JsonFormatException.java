package cc.c3q.json.jackson;

/**
 * Unchecked failure of JsonFormat: a message of its own, or the parser or writer exception it
 * wraps.
 */
public class JsonFormatException extends RuntimeException {
	private static final long serialVersionUID = -3049617722408457520L;
	public JsonFormatException(String msg) {
		super(msg);
	}
	/**
	 * The message is the wrapped exception's string.
	 */
	public JsonFormatException(Exception e) {
		super(e);
	}
}
