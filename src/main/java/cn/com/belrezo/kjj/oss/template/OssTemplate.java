/*
 * Defines object storage operations. The single and multipart uploads return an address for the
 * stored object, or null on failure. The download hands the fetched object to a callback. getUrl
 * maps a key to that address.
 */
package cn.com.belrezo.kjj.oss.template;

import cn.com.belrezo.kjj.oss.template.operation.MultipartTask;

import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;

import java.io.InputStream;
import java.util.function.Function;

import javax.annotation.Nullable;

/**
 * 对象存储操作
 */
public interface OssTemplate {

    @Nullable
    String uploadStream(InputStream inputStream, String objectName, ObjectMetadata meta);

    @Nullable
    String uploadString(String content, String objectName, ObjectMetadata meta);

    MultipartTask createMultipartTask();

    /**
     * 使用{@link MultipartTask}的简单实现分片上传
     */
    @Nullable
    String simpleMultipartUpload(InputStream inputStream, String objectName, ObjectMetadata meta);

    <R> R downloadStream(String objectName, Function<OSSObject, R> callback);

    String getUrl(String key);
}
