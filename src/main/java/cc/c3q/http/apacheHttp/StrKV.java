/*
 * Pair of two strings, used for query arguments and for request and response headers.
 */
package cc.c3q.http.apacheHttp;

import java.util.AbstractMap;
import java.util.Map;

/**
 * 拥有两个相同泛型的键值对象
 */
public class StrKV extends AbstractMap.SimpleEntry<String, String>{

private static final long serialVersionUID = 4317650623219426735L;

public StrKV(String key, String value) {
	super(key, value);
}

public StrKV(Map.Entry<String, String> entry) {
	super(entry);
}

/**
 * Short factory for building argument and header lists inline.
 */
public static StrKV v(String key, String value) {
	return new StrKV(key, value);
}

}
