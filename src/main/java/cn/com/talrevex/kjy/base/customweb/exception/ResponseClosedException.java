/*
 * Unchecked marker exception without message or state; callers distinguish it by type.
 */
package cn.com.talrevex.kjy.base.customweb.exception;

/**
 * 用于返回response关闭异常
 */
public class ResponseClosedException extends RuntimeException {
    private static final long serialVersionUID = 558681198892767657L;
}
