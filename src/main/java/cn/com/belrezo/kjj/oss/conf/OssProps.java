/*
 * Binds settings under the apollo prefix into a map of named OSS client settings, each able to
 * build its own OSSClient. The caller picks a key to switch between clients, and LinkedHashMap
 * keeps the keys in the order they were bound.
 */
package cn.com.belrezo.kjj.oss.conf;

import com.aliyun.oss.ClientConfiguration;
import com.aliyun.oss.OSSClient;
import com.aliyun.oss.common.auth.DefaultCredentialProvider;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = OssProps.prefix)
@Data
public class OssProps {
    private static final Logger log = LoggerFactory.getLogger(OssProps.class);
    public static final String prefix = "apollo";
    /**
     * 多个oss客户端配置,key在使用时指定方便切换
     */
    private Map<String, OssClientProps> oss = new LinkedHashMap<>();

    @Data
    static class OssClientProps {
        private String accessId;
        /**
         * Left out of the Lombok toString, so the key is not written out when the props object is
         * logged, as in the error log of newInstance.
         */
        @ToString.Exclude
        private String accessKey;
        private String endPoint;
        private String bucketName;
        private String CDNDomain;
        /**
         * 超时时间
         */
        private Integer connectTimeOut = 30000;
        /**
         * 重试次数
         */
        private Integer maxErrorRetry = 1;

        /** 私有的bucket */
        private boolean privateBucket;

        /**
         * Builds a new client on every call, with the connect timeout in milliseconds (default
         * 30000) and the retry count (default 1) taken from these fields. Any exception while
         * building is logged along with this object and turned into a null return, so callers must
         * check for null.
         */
        public OSSClient newInstance() {
            try {
                DefaultCredentialProvider credentialProvider = new DefaultCredentialProvider(this.accessId,
                        this.accessKey);
                ClientConfiguration clientConfiguration = new ClientConfiguration();
                clientConfiguration.setConnectionTimeout(this.connectTimeOut);
                clientConfiguration.setMaxErrorRetry(this.maxErrorRetry);
                return new OSSClient(this.endPoint, credentialProvider, clientConfiguration);
            } catch (Exception e) {
                log.error("初始化ossClient发生异常：oss props={}", this, e);
                return null;
            }
        }
    }
}
