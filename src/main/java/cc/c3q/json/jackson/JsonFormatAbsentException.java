/*
 * Reports a target class's public field missing from JSON, by name.
 */
package cc.c3q.json.jackson;

public class JsonFormatAbsentException extends JsonFormatException {
	private static final long serialVersionUID = 5793866681925671030L;
	public JsonFormatAbsentException(String fieldName) {
		super(fieldName);
	}
}
