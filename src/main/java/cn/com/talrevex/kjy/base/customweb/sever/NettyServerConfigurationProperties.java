/*
 * Binds Spring Boot properties under the "server" prefix: worker and boss thread counts (default 8
 * and 4), the port (0 when unset) and a CAT upload switch, on by default.
 */
package cn.com.talrevex.kjy.base.customweb.sever;

import lombok.Data;
import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "server")
public class NettyServerConfigurationProperties {
    private int workThread = 8;

    private int bossThread = 4;

    private int port;

    /**
     * 是否打开CAT上传
     */
    private boolean catWeb = true;
}
