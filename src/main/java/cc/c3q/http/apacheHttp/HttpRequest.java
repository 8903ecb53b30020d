/*
 * Wraps one Apache HttpClient, configured once per instance with timeouts, a redirect policy, no
 * automatic retries and no cookie store, and sends GET or plain-text POST requests through it. get
 * and post turn null args or headers into empty arrays and build a RequestInfo, which appends the
 * args to the URL. They copy its headers onto the HttpClient request and pass both to request.
 * request runs the call, reads the body and packs the elapsed time, status, headers and any
 * IOException into an HttpRequestResult instead of throwing. The static helpers convert between
 * StrKV pairs and HttpClient headers, dropping null entries.
 */
package cc.c3q.http.apacheHttp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * 封装了简单的 HTTP 请求
 */
public class HttpRequest {

/**
 * Every call made on this instance goes through this one client.
 */
public final CloseableHttpClient httpClient;

public HttpRequest () {
	this(null);
}

public HttpRequest (String userAgent) {
	this(userAgent, false);
}

public HttpRequest (boolean disableRedirect) {
	this(null, disableRedirect);
}

/**
 * Defaults, in milliseconds: 20000 to obtain a pooled connection, 20000 to connect, and a 30000
 * socket timeout.
 */
public HttpRequest (String userAgent, boolean disableRedirect) {
	this(userAgent, 20000, 20000, 30000, disableRedirect);
}

/**
 * With retries disabled, a failed request reaches the caller once, as the stored IOException. With
 * cookie management off, no cookies carry over between calls. A null userAgent keeps the client's
 * default User-Agent header.
 */
public HttpRequest (String userAgent, 
		int connectionRequestTimeout, int connectTimeout, int socketTimeout, 
		boolean disableRedirect) {
	RequestConfig.Builder builder = RequestConfig.custom();
	builder.setSocketTimeout(socketTimeout);
	builder.setConnectTimeout(connectTimeout);
	builder.setConnectionRequestTimeout(connectionRequestTimeout);
	builder.setRedirectsEnabled(!disableRedirect);
	RequestConfig config = builder.build();
	
	HttpClientBuilder http = HttpClients.custom();
	http.setKeepAliveStrategy(new ModifiedConnectionKeepAliveStrategy());
	http.setDefaultRequestConfig(config);
	http.disableAutomaticRetries();
	http.disableCookieManagement();
	
	if (userAgent != null) {
		http.setUserAgent(userAgent);
	}
	
	this.httpClient = http.build();
}

/**
 * 使用 GET 请求后端
 * @param url 请求地址
 * @return 请求结果
 */
public HttpRequestResult get(String url) {
	return get(url, null, null);
}

/**
 * 使用 GET 请求后端
 * @param url 请求地址
 * @param args 请求的参数
 * @return 请求结果
 */
public HttpRequestResult get(String url, StrKV... args) {
	return get(url, args, null);
}

/**
 * Null arrays are replaced because getHeaderMap and Entry2Header read headers.length directly.
 */
public HttpRequestResult get(String url, StrKV[] args, StrKV[] headers) {
	if (args == null) {
		args = new StrKV[] {};
	}
	if (headers == null) {
		headers = new StrKV[] {};
	}
	HttpRequestResult.RequestInfo req = new HttpRequestResult.RequestInfo(url, args, headers, null);
	
	HttpGet httpGet = new HttpGet(req.fullurl);
	httpGet.setHeaders(Entry2Header(req.origHeaders));
	return request(req, httpGet);
}

/**
 * 使用 POST 请求后端，{@code content} 为纯字符串
 * @param url 请求地址
 * @param content 请求的内容
 * @return 请求结果
 */
public HttpRequestResult post(String url, String content) {
	return post(url, content, null, null);
}

/**
 * 使用 POST 请求后端，{@code content} 为纯字符串
 * @param url 请求地址
 * @param content 请求的内容
 * @param args 请求的参数
 * @return 请求结果
 */
public HttpRequestResult post(String url, String content, StrKV... args) {
	return post(url, content, args, null);
}

/**
 * Same normalisation as for GET; a null content sends the POST without an entity.
 */
public HttpRequestResult post(String url, String content, StrKV[] args, StrKV[] headers) {
	if (args == null) {
		args = new StrKV[] {};
	}
	if (headers == null) {
		headers = new StrKV[] {};
	}
	HttpRequestResult.RequestInfo req = new HttpRequestResult.RequestInfo(url, args, headers, content);
	
	HttpPost httpPost = new HttpPost(req.fullurl);
	httpPost.setHeaders(Entry2Header(req.origHeaders));
	
	try {
		if (req.content != null) {
			// The content goes out as a text/plain string entity in UTF-8.
			httpPost.setEntity(new StringEntity(req.content, "text/plain", "UTF-8"));
		}
	} catch (UnsupportedEncodingException e) {
		// No request is sent here; the result carries time 0, state -1, no headers and an empty
		// body with the exception.
		HttpRequestResult.ResponseInfo responseInfo = new HttpRequestResult.ResponseInfo(0, -1, new StrKV[0], "");
		return new HttpRequestResult(req, responseInfo, e);
	}
	
	return request(req, httpPost);
}

public HttpRequestResult request(HttpRequestResult.RequestInfo req, HttpUriRequest request) {
	CloseableHttpResponse response = null;
	IOException exception = null;
	String content = "";
	// The measured time covers execute, reading the body and closing the response.
	long t = System.currentTimeMillis();
	
	try {
		response = httpClient.execute(request);
		
		HttpEntity entity = response.getEntity();
		if (entity != null) {
			// The whole body is read into memory before the response is closed in finally; a body
			// whose content type names no charset is read as UTF-8.
			content = EntityUtils.toString(entity, "UTF-8");
		}
	} catch (IOException e) {
		// An IOException thrown while reading the body leaves response non-null, so the real
		// status and headers are still reported alongside the exception.
		exception = e;
	} finally {
		try {
			if (response != null) {
				response.close();
			}
		} catch (IOException e1) {}
	}
	
	t = System.currentTimeMillis()-t;
	// Clamped so a wall clock that moves backwards cannot give a negative duration.
	t = (t < 0) ? 0 : t;
	
	HttpRequestResult.ResponseInfo responseInfo;
	// A null response means execute itself failed; state -1 and an empty header array mark that
	// case.
	if (response == null) {
		responseInfo = new HttpRequestResult.ResponseInfo(t, -1, new StrKV[0], content);
	} else {
		int state = response.getStatusLine().getStatusCode();
		StrKV[] header = Header2Entry(response.getAllHeaders());
		responseInfo = new HttpRequestResult.ResponseInfo(t, state, header, content);
	}
	
	return new HttpRequestResult(req, responseInfo, exception);
}

/**
 * 将请求参数对转化为表单参数
 * @param args 请求参数对
 * @return 表单参数
 */
public static String generateArgs(StrKV... args) {
	// URIBuilder renders only the query part, starting with '?', with keys and values encoded.
	// setParameter replaces an earlier parameter of the same name, so for duplicate keys the last
	// value wins. Null entries are skipped.
	if (args == null) {
		return "";
	} else {
		URIBuilder uri = new URIBuilder();
		for (StrKV arg : args) {
			if (arg != null) {
				uri.setParameter(arg.getKey(), arg.getValue());
			}
		}
		return uri.toString();
	}
}

/**
 * 根据 {@code headers} 生成相应的 {@link HashMap}，键为小写的头名称
 * @param headers 请求头
 * @return 用于后续查找的 {@link HashMap}
 */
public static HashMap<String, String> getHeaderMap(StrKV... headers) {
	// Names are lowercased with Locale.ROOT so lookups ignore case. With duplicate names, the
	// later header's value overwrites the earlier one.
	HashMap<String, String> map = new HashMap<>(2*headers.length);
	for (int i = 0; i < headers.length; i++) {
		StrKV header = headers[i];
		if (header != null) {
			map.put(header.getKey().toLowerCase(Locale.ROOT), header.getValue());
		}
	}
	return map;
}



/**
 * 将键值对转换为请求头，跳过空项
 */
protected static BasicHeader[] Entry2Header(StrKV ...headers) {
	// The first pass counts nulls so the output array has exact size. In the second pass k is the
	// output index, and k-- cancels its increment on a skipped null: [a, null, b] gives a length-2
	// array holding a at 0 and b at 1.
	int nullcount = 0;
	for (StrKV kv : headers) {
		if (kv == null) {
			nullcount++;
		}
	}
	BasicHeader[] heads = new BasicHeader[headers.length-nullcount];
	for (int i = 0, k = 0; i < headers.length; i++,k++) {
		StrKV header = headers[i];
		if (header == null) {
			k--;
		} else {
			heads[k] = new BasicHeader(header.getKey(), header.getValue());
		}
	}
	return heads;
}

/**
 * Mirrors Entry2Header for response headers, using the same null-skipping index scheme.
 */
protected static StrKV[] Header2Entry(Header ...headers) {
	int nullcount = 0;
	for (Header h : headers) {
		if (h == null) {
			nullcount++;
		}
	}
	StrKV[] heads = new StrKV[headers.length-nullcount];
	for (int i = 0, k = 0; i < headers.length; i++,k++) {
		Header header = headers[i];
		if (header == null) {
			k--;
		} else {
			heads[k] = StrKV.v(header.getName(), header.getValue());
		}
	}
	return heads;
}

/**
 * 修改原有 {@link DefaultConnectionKeepAliveStrategy} 策略，只改建议等待时间，其它代码无异
 */
public static class ModifiedConnectionKeepAliveStrategy extends DefaultConnectionKeepAliveStrategy {
	
	/**
	 * Keep-alive time in milliseconds used when the server states none.
	 */
	public final long defautTime;
	
	public ModifiedConnectionKeepAliveStrategy() {
		this(30000);
	}
	public ModifiedConnectionKeepAliveStrategy(long defautTime) {
		this.defautTime = defautTime;
	}
	
	@Override
	public long getKeepAliveDuration(final HttpResponse response, final HttpContext context) {
		// The parent returns -1 when the response has no Keep-Alive timeout parameter, which would
		// keep the connection indefinitely. That case is replaced by defautTime, 30000 ms by
		// default.
		long ret = super.getKeepAliveDuration(response, context);
		return ret != -1 ? ret : defautTime;
	}
}

}
