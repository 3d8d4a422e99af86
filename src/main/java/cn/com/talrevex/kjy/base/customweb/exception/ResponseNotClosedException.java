/*
 * Unchecked marker exception, no message or fields; identified purely by type.
 */
package cn.com.talrevex.kjy.base.customweb.exception;

/**
 * 用于请求超时，在eventloop线程中再占有独占锁
 */
public class ResponseNotClosedException extends RuntimeException {
    private static final long serialVersionUID = 558681198892767657L;
}
