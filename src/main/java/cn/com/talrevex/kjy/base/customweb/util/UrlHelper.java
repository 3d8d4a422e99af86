package cn.com.talrevex.kjy.base.customweb.util;

import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UrlHelper {
    private static final Logger log = LoggerFactory.getLogger(UrlHelper.class);

    /**
     * Decodes the path and the query of the request URI, merges repeated slashes and resolves "."
     * and ".." segments. getPath() and getQuery() of the result give the decoded values.
     *
     * @return the URI, or null when the request URI cannot be parsed
     */
    public static URI decodeAndCleanUriString(FullHttpRequest request) {
        try {
            QueryStringDecoder decoder = new QueryStringDecoder(request.uri());
            String path = decoder.path().replaceAll("/{2,}", "/");
            String rawQuery = decoder.rawQuery();
            String query = StringUtils.isEmpty(rawQuery) ? null : QueryStringDecoder.decodeComponent(rawQuery);
            return new URI(null, null, path, query, null).normalize();
        } catch (URISyntaxException | IllegalArgumentException e) {
            log.warn("can not parse uri = {}", request.uri(), e);
            return null;
        }
    }
}
