/*
 * Builds an OSS ObjectMetadata through chained calls. create() wraps a fresh ObjectMetadata, each
 * setter writes into that same object and returns the helper, and getInstance() returns the
 * accumulated metadata. A blank download file name throws UnsupportedOperationException, as does a
 * blank user-metadata key or value.
 */
package cn.com.belrezo.kjj.oss.template.metadata;

import com.aliyun.oss.model.ObjectMetadata;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ObjectMetadataHelper {

    private final static Logger log = LoggerFactory.getLogger(ObjectMetadataHelper.class);

    /**
     * Assigned only in create(), so helpers should be obtained from create() rather than the
     * implicit constructor.
     */
    private ObjectMetadata objectMetadata;

    public final static String USER_DATE_PREFIX = "x-oss-meta-";

    public static ObjectMetadataHelper create() {
        ObjectMetadataHelper builder = new ObjectMetadataHelper();
        builder.objectMetadata = new ObjectMetadata();
        return builder;
    }

    /**
     * Http 头指定内容的类型。
     */
    public ObjectMetadataHelper setContentType(String contentType) {
        this.objectMetadata.setContentType(contentType);
        return this;
    }

    /**
     * Http 头指定内容编码方式。
     */
    public ObjectMetadataHelper setContentEncoding(String encoding) {
        this.objectMetadata.setContentEncoding(encoding);
        return this;
    }

    /**
     *  Http 头指定下载文件的显示方式。
     */
    public ObjectMetadataHelper setAsDownloadFile(String fileName) {
        if (StringUtils.isBlank(fileName)) {
            throw new UnsupportedOperationException("强制下载模式，请指定文件名！");
        }
        // The name is placed inside quotes as given, e.g. report.pdf yields attachment;
        // filename="report.pdf".
        this.objectMetadata.setContentDisposition("attachment; filename=\"" + fileName + "\"");
        return this;
    }

    /**
     *  Http 头指定内容的长度（字节）。
     */
    public ObjectMetadataHelper setContentLength(Long contentLength) {
        this.objectMetadata.setContentLength(contentLength);
        return this;
    }

    /**
     * 用户自定义的元数据（key-value 对）。
     */
    public ObjectMetadataHelper addUserDate(String key, String value) {
        if (StringUtils.isBlank(key) || StringUtils.isBlank(value)) {
            throw new UnsupportedOperationException("自定义属性不可以为空");
        }
        // Keys carry the prefix exactly once: color becomes x-oss-meta-color, while
        // x-oss-meta-color is kept as is. The check is case-sensitive.
        if (!StringUtils.startsWith(key, USER_DATE_PREFIX)) {
            key = USER_DATE_PREFIX + key;
        }
        this.objectMetadata.getUserMetadata().put(key, value);
        return this;
    }

    /**
     * 禁止覆盖同名文件
     */
    public ObjectMetadataHelper forbidOverwrite() {
        // Stored as a raw header, so an upload using this metadata asks OSS to refuse replacing an
        // existing object with the same name.
        this.objectMetadata.setHeader("x-oss-forbid-overwrite", true);
        return this;
    }

    /**
     * 获取对象元数据
     * @return ObjectMetadata
     */
    public ObjectMetadata getInstance() {
        // A zero length only logs a warning, and the metadata is still returned.
        if (this.objectMetadata.getContentLength() == 0) {
            log.warn("我们推荐元空间数据对象含有文件大小，以保证文件的完整性");
        }
        return this.objectMetadata;
    }
}
