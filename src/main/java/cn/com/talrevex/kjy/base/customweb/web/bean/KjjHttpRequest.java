/*
 * Wraps a Netty FullHttpRequest and, in the constructor, extracts the decoded URI, the query
 * parameters, a copy of the body, the cookies and the peer socket address. Content type, media
 * type and client IP are parsed on first request and cached in fields. A request starts
 * synchronous; startAsync clears that flag and returns a KjjContext, and the inbound handler reads
 * the flag to decide whether to force a fallback reply. The attribute map lets handlers share
 * values for one request.
 */
package cn.com.talrevex.kjy.base.customweb.web.bean;

import cn.com.talrevex.kjy.base.customweb.util.UrlHelper;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.cookie.Cookie;
import io.netty.handler.codec.http.cookie.ServerCookieDecoder;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.Getter;
import lombok.Setter;
import org.apache.commons.lang.StringUtils;
import org.apache.http.entity.ContentType;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

@Setter
@Getter
public class KjjHttpRequest {
    private static final Logger log = LoggerFactory.getLogger(KjjHttpRequest.class);
    private static final String UNKNOWN = "unknown";

    private final FullHttpRequest fullHttpRequest;

    /**
     * May be null when UrlHelper returns none; readyUri then skips query parsing.
     */
    private final URI uri;

    /**
     * Keeps insertion order and repeated keys; getParameter returns only the first value for a
     * name.
     */
    private final MultiValueMap<String, String> paramMap = new LinkedMultiValueMap<>();

    /**
     * Stays null when the body has no readable bytes.
     */
    private byte[] requestBody;

    private ContentType contentType;
    private MediaType mediaType;

    private boolean sync = true;

    private KjjHttpResponse response;
    private final ChannelHandlerContext context;

    private InetSocketAddress remoteAddress;

    private List<Cookie> cookies;

    private final Map<String, Object> attribute = new HashMap<>();

    private String remoteIp;

    public KjjHttpRequest(ChannelHandlerContext ctx, FullHttpRequest fullHttpRequest) {
	this.context = ctx;
	this.fullHttpRequest = fullHttpRequest;
	// Must be set before readyUri, which reads this field.
	this.uri = getUri(fullHttpRequest);

	readyUri();
	readyBody();
	readyCookie();
	readyRemoteAddress();
    }

    private void readyCookie () {
	// A missing or blank Cookie header yields an empty list rather than null.
	String cookieString = getHeader(HttpHeaderNames.COOKIE.toString());
	if (StringUtils.isBlank(cookieString)) {
	    cookies = Collections.emptyList();
	    return;
	}

	cookies = ServerCookieDecoder.STRICT.decodeAll(cookieString);
    }

    private void readyRemoteAddress () {
	SocketAddress socketAddress = context.channel().remoteAddress();
	InetSocketAddress remoteAddress;
	// Any non-IP channel address leaves remoteAddress null, so the IP lookup then relies on
	// headers alone.
	if (Objects.nonNull(socketAddress) && socketAddress instanceof InetSocketAddress) {
	    remoteAddress = (InetSocketAddress) socketAddress;
	} else {
	    remoteAddress = null;
	}

	this.remoteAddress = remoteAddress;
    }

    private void readyUri () {
	if (Objects.nonNull(uri)) {
	    String query = uri.getQuery();
	    extractUrlParams(query);
	}
    }

    public HttpMethod method() {
	return fullHttpRequest.method();
    }

    public HttpHeaders headers() {
	return fullHttpRequest.headers();
    }

    public ByteBuf content() {
	return fullHttpRequest.content();
    }

    public String uri() {
	return fullHttpRequest.uri();
    }

    /**
     * Splits on '&' and on the first '=' of each pair, e.g. "a=1&b=x=y&&c" gives a=1, b="x=y" and
     * c="", and the empty pair is dropped.
     */
    private void extractUrlParams(String paramsStr) {
	if (StringUtils.isBlank(paramsStr)) {
	    return;
	}

	StringBuilder key = new StringBuilder();
	StringBuilder value = new StringBuilder();
	boolean pos = false;
	for (char aChar : paramsStr.toCharArray()) {
	    if (aChar == '=' && !pos) {
		pos = true;
	    } else if (aChar == '&') {
		pos = false;
		addParameter(key.toString(), value.toString());
		key.delete(0, key.length());
		value.delete(0, value.length());
	    } else if (!pos) {
		key.append(aChar);
	    } else {
		value.append(aChar);
	    }
	}

	// The last pair has no trailing '&', so it is added here.
	addParameter(key.toString(), value.toString());
    }

    private void readyBody() {
	ByteBuf content = fullHttpRequest.content();
	// readBytes advances the reader index, so after this copy content() has no readable bytes
	// left; use requestBody instead.
	if (content.isReadable()) {
	    int readableBytes = content.readableBytes();
	    this.requestBody = new byte[readableBytes];
	    content.readBytes(this.requestBody);
	}
    }

    private void addParameter(String key, String value) {
	// Blank keys are dropped; blank values are kept.
	if (StringUtils.isNotBlank(key)) {
	    paramMap.add(key, value);
	}
    }

    @Nullable
    private URI getUri(FullHttpRequest fullHttpRequest) {
	return UrlHelper.decodeAndCleanUriString(fullHttpRequest);
    }

    public ContentType getContentType () {
	// Once parsed the value is cached and the Content-Type header is not read again.
	if (Objects.nonNull(contentType)) {
	    return contentType;
	}

	return contentType = ContentType.parse(headers().get(HttpHeaderNames.CONTENT_TYPE));
    }

    public MediaType getMediaType () {
	if (Objects.nonNull(mediaType)) {
	    return mediaType;
	}

	return mediaType = MediaType.parseMediaType(headers().get(HttpHeaderNames.CONTENT_TYPE));
    }

    /**
     * The response passed on is the one set on this request through its setter.
     */
    public KjjContext startAsync () {
	this.sync = false;

	return new KjjContext(this, response);
    }

    public String getRequestURI () {
	return this.uri.getPath();
    }

    public String getMethod () {
	return this.fullHttpRequest.method().name();
    }

    public String getQueryString () {
	return this.uri.getQuery();
    }

    public String getHeader (String key) {
	return this.headers().get(key);
    }

    public String getIpAddr () {
	// Only a non-blank result is cached, so a null lookup is retried on the next call.
	if (StringUtils.isBlank(remoteIp)) {
	    return remoteIp = getIpAddrInternal();
	}

	return remoteIp;
    }

    /**
     * Proxy headers take priority over the socket peer address.
     */
    private String getIpAddrInternal() {
	String ipAddrFromHeader = getIpAddrFromHeader();
	if (StringUtils.isNotBlank(ipAddrFromHeader)) {
	    return ipAddrFromHeader;
	}

	if (Objects.isNull(remoteAddress)) {
	    return null;
	}

	return remoteAddress.getAddress().getHostAddress();
    }

    public void addAttribute(String name, Object object) {
	this.attribute.put(name, object);
    }

    public String getParameter(String parameterName) {
	return paramMap.getFirst(parameterName);
    }

    public Object getAttribute(String key) {
	return this.attribute.get(key);
    }

    @Override
    public String toString() {
	// Calls getIpAddr, which may compute and cache remoteIp as a side effect.
	return "KjjHttpRequest{" +
	    ", uri=" + uri +
	    ", paramMap=" + paramMap +
	    ", contentType=" + contentType +
	    ", mediaType=" + mediaType +
	    ", sync=" + sync +
	    ", remoteAddress=" + getIpAddr() + ", cookies=" + cookies +
	    ", attribute=" + attribute +
	    '}';
    }

    /**
     * 获取IP地址
     */
    public String getIpAddrFromHeader() {
	String ip = headers().get("x-forwarded-for");
	if (ip != null && ip.trim().length() > 0) {
	    String[] ips = ip.trim().split(",");
	    int size = ips.length;
	    if (size > 0) {
		ip = ips[0].trim();
	    }
	}
	// Each later header is tried only while the current value is null, empty or "unknown" in any
	// letter case.
	if (isInvalidIp(ip)) {
	    ip = headers().get("X-Real-IP");
	}
	if (isInvalidIp(ip)) {
	    ip = headers().get("Proxy-Client-IP");
	}
	if (isInvalidIp(ip)) {
	    ip = headers().get("WL-Proxy-Client-IP");
	}
	if (isInvalidIp(ip)) {
	    ip = headers().get("Cdn-Src-Ip");
	}
	// Any address starting with "0:0:0:0" is reported as 127.0.0.1.
	if (ip != null && ip.startsWith("0:0:0:0")) {
	    ip = "127.0.0.1";
	}

	return ip;
    }

    private static boolean isInvalidIp(String ip) {
	return ip == null || ip.length() == 0 || UNKNOWN.equalsIgnoreCase(ip);
    }

}
