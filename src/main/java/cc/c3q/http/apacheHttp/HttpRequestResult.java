/*
 * Holds the outcome of one call made through HttpRequest: what was sent, what came back, and the
 * IOException caught, if any. Failures are recorded rather than thrown. Callers test isOK, or call
 * throwException or toString to turn a stored exception into an HttpRequestException.
 */
package cc.c3q.http.apacheHttp;

import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

/**
 * 请求结果的封装
 */
public class HttpRequestResult {

/**
 * 请求信息
 */
public final RequestInfo request;

/**
 * 回应的信息
 */
public final ResponseInfo response;

public HttpRequestResult(RequestInfo request, ResponseInfo response,
		IOException exception) {
	super();
	this.request = request;
	this.response = response;
	this.exception = exception;
}

/**
 * 执行时的异常
 */
public final IOException exception;

/**
 * 根据请求状态分析是否成功，仅当没有异常且状态为 200、204 或 304 时成功
 * @return 是否成功
 */
public boolean isOK() {
	// A real 200 still fails this test if reading the body threw. State -1, which marks a missing
	// response, never passes.
	return exception == null && (response.state == 200 || response.state == 204 || response.state == 304);
}

/**
 * 若执行过程中储存了 {@link IOException}，将其包装为 {@link HttpRequestException} 抛出
 * @throws HttpRequestException {@code exception} 不为空时抛出
 */
public void throwException() throws HttpRequestException {
	if (exception != null) {
		throw new HttpRequestException(exception);
	}
}

/**
 * 获取请求结果，相当于 {@code response.content}
 * <p>如果请求时发生了异常，将抛出 {@link #exception}
 * @return 请求结果
 * @throws HttpRequestException 请求时出错的异常
 */
@Override
public String toString() throws HttpRequestException {
	// Printing or concatenating a failed result throws instead of yielding the body.
	throwException();
	return response.content;
}

/**
 * 请求信息
 */
public static class RequestInfo {
	
	public final String url;
	public final String fullurl;
	public final StrKV [] args;
	public final StrKV [] origHeaders;
	public final Map<String, String> headers;
	public final String content;
	
	/**
	 * origHeaders must be non-null, since getHeaderMap reads its length; headers gets lowercase
	 * keys for lookup.
	 */
	public RequestInfo(String url, StrKV[] args, StrKV [] origHeaders, String content) {
		super();
		this.url = url;
		this.args = args;
		this.origHeaders = origHeaders;
		
		this.headers = HttpRequest.getHeaderMap(origHeaders);
		this.content = content;
		
		// The args join a query that the url already has with '&' in place of their '?'.
		String query = HttpRequest.generateArgs(args);
		// With url "/p?x=1" and one arg a=1, the query "?a=1" loses its '?' and gives
		// "/p?x=1&a=1". Without a '?' in the url it gives "/p?a=1". An empty query leaves the url
		// unchanged.
		this.fullurl = url.contains("?") && !query.isEmpty() ? url + "&" + query.substring(1) : url + query;
	}
	
	@Override
	public String toString() {
		return "RequestInfo [url=" + url + ", fullurl=" + fullurl + ", args="
				+ Arrays.toString(args) + ", origHeaders="
				+ Arrays.toString(origHeaders) + ", content=" + content + "]";
	}
	
}

/**
 * 回应信息
 */
public static class ResponseInfo {
	
	/**
	 * time is in milliseconds; state is -1 when no response arrived.
	 */
	public ResponseInfo(long time, int state, StrKV[] origHeaders,
			String content) {
		super();
		this.time = time;
		this.state = state;
		this.origHeaders = origHeaders;
		this.headers = HttpRequest.getHeaderMap(origHeaders);
		this.content = content;
	}
	
	/** 请求经过的时间 */
	public final long time;
	
	/** 回应状态码 */
	public final int state;
	
	/** 回应头 */
	public final StrKV [] origHeaders;
	/**
	 * Lowercase-keyed view of origHeaders for case-insensitive lookup.
	 */
	public final Map<String, String> headers;
	
	/** 回应的内容 */
	public final String content;
	
	@Override
	public String toString() {
		return "ResponseInfo [time=" + time + ", state=" + state
				+ ", origHeaders=" + Arrays.toString(origHeaders) + ", content="
				+ content + "]";
	}
	
}

}
