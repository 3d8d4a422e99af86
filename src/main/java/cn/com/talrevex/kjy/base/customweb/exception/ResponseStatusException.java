/*
 * Checked exception that holds a Netty HTTP status. Lombok @Data generates the constructor for the
 * final field and its getter.
 */
package cn.com.talrevex.kjy.base.customweb.exception;

import io.netty.handler.codec.http.HttpResponseStatus;
import lombok.Data;

@Data
public class ResponseStatusException extends Exception {

    private static final long serialVersionUID = 54283155232691581L;
    private final HttpResponseStatus httpResponseStatus;

    @Override
    public String toString() {
        return "ResponseStatusException{httpResponseStatus=" + httpResponseStatus + '}';
    }
    
    @Override
    public String getMessage() {
        // For example, a 404 status gives "response status : 404 desc:Not Found".
        return "response status : " + httpResponseStatus.code() + " desc:" + httpResponseStatus.reasonPhrase();
    }
}
