package cn.com.belrezo.kjj.oss.template;

import org.apache.commons.lang.StringUtils;

public class PublicBucketOssTemplate extends AbstractOssTemplate {
    @Override
    public String getUrl(String key) {
        // The CDN domain, when set, stands in for the bucket address; joined with exactly one slash.
        if (StringUtils.isNotBlank(cdnDomain)) {
            return cdnDomain.endsWith("/") ? cdnDomain + key : cdnDomain + "/" + key;
        }
        return getBucketUri() + key;
    }
}
