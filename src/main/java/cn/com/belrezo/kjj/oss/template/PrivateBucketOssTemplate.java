/*
 * Returns the object key itself as the URL, with no endpoint or bucket prefix.
 */
package cn.com.belrezo.kjj.oss.template;

public class PrivateBucketOssTemplate extends AbstractOssTemplate {
    @Override
    public String getUrl(String key) {
        return key;
    }
}
