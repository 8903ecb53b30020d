/*
 * Unchecked exception that HttpRequestResult.throwException uses to wrap a stored IOException.
 */
package cc.c3q.http.apacheHttp;

/**
 * 请求过程中抛出的异常
 */
public class HttpRequestException extends RuntimeException {

private static final long serialVersionUID = 8140480584190173277L;

public HttpRequestException() {
	super();
}

public HttpRequestException(String str) {
	super(str);
}

public HttpRequestException(Exception e) {
	super(e);
}

}
