/*
 * Shared string keys for the HTTP codec, aggregator, chunked-write, URI-handler and SSL entries,
 * so every user refers to one name.
 */
package cn.com.talrevex.kjy.base.customweb.sever;

public class NettyConstant {

    public static final String HTTP_CODE = "httpCodec";
    public static final String AGGREGATOR = "aggregator";
    public static final String CHUNKED_WRITE = "http-chunked";
    public static final String WEB_SOCKET_HANDLER = "uri-handler";
    public static final String SSL = "ssl";


}
