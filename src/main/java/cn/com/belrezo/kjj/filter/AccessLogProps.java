/*
 * Holds three access-log switches bound from properties with defaults: body printing off, a 1024
 * length cap, and application-log printing on.
 */
package cn.com.belrezo.kjj.filter;

import lombok.Data;
import org.springframework.beans.factory.annotation.Value;

@Data
public class AccessLogProps {
    @Value("${access.log.pb.open:false}")
    private boolean responseBodyPrintFLag;
    @Value("${access.log.pb.max.length:1024}")
    private int responseBodyMaxLength;
    @Value("${access.log.print.into.application:true}")
    private boolean printAccessLogIntoApplication;
}
