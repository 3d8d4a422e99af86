/*
 * Unchecked marker exception with no message or fields; only its type matters.
 */
package cn.com.talrevex.kjy.base.customweb.exception;

/**
 * 富文本中检测的异常
 */
public class IllegalIdException extends RuntimeException {
    private static final long serialVersionUID = -5825188895156947141L;
}
