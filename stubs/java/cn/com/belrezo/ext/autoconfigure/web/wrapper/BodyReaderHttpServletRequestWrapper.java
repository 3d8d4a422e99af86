// Stand-in for the company autoconfigure library's BodyReaderHttpServletRequestWrapper (not
// served by any registry): hands on to Spring's ContentCachingRequestWrapper, which keeps a copy
// of the body as downstream code reads it (form posts included).
package cn.com.belrezo.ext.autoconfigure.web.wrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.util.ContentCachingRequestWrapper;

public class BodyReaderHttpServletRequestWrapper extends ContentCachingRequestWrapper {

    public BodyReaderHttpServletRequestWrapper(HttpServletRequest request) {
        super(request);
    }

    /**
     * The whole request body; the part downstream code did not read is read here first.
     */
    public String getBody() {
        try {
            InputStream in = getInputStream();
            byte[] skip = new byte[4096];
            while (in.read(skip) != -1) {
                // read into the cache
            }
            return new String(getContentAsByteArray(), getCharacterEncoding());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
