// Stand-in for the company autoconfigure library's CustomHttpMessageConverters (not served by any
// registry): the given converters alone, without Boot's defaults added.
package cn.com.belrezo.ext.autoconfigure.web.mvc;

import java.util.List;

import org.springframework.boot.autoconfigure.http.HttpMessageConverters;
import org.springframework.http.converter.HttpMessageConverter;

public class CustomHttpMessageConverters extends HttpMessageConverters {

    public CustomHttpMessageConverters(List<HttpMessageConverter<?>> converters) {
        super(false, converters);
    }
}
