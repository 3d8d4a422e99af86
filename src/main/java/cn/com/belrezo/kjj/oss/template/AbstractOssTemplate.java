/*
 * Carries out the shared upload and download operations over one OSSClient and bucket, and leaves
 * only getUrl to subclasses. uploadString turns text into a byte stream and passes it to
 * uploadStream, while simpleMultipartUpload builds a MultipartTask from this template and hands it
 * to MultiUploadSupport. Each successful upload returns getUrl(objectName), and each failure is
 * logged and returns null. The client, endpoint and bucket are set through Lombok setters and the
 * executor is injected as a resource, so they must be in place before any call.
 */
package cn.com.belrezo.kjj.oss.template;

import cn.com.belrezo.kjj.oss.template.operation.MultipartTask;
import cn.com.belrezo.kjj.oss.template.operation.MultipartTaskImpl;
import cn.com.belrezo.kjj.oss.template.support.MultiUploadSupport;
import cn.com.belrezo.kjj.oss.template.util.OssUtils;

import com.aliyun.oss.OSSClient;
import com.aliyun.oss.model.OSSObject;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PutObjectResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.function.Function;

import javax.annotation.Resource;

import lombok.Data;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Data
public abstract class AbstractOssTemplate implements OssTemplate {
    private static final Logger log = LoggerFactory.getLogger(AbstractOssTemplate.class);

    private OSSClient ossClient;
    private String endPoint;
    private String bucketName;
    protected String cdnDomain;
    @Resource
    private ExecutorService ossExecutorService;

    @Override
    public MultipartTask createMultipartTask() {
        // Each call makes a new task from this template.
        return new MultipartTaskImpl(this);
    }

    @Override
    public String simpleMultipartUpload(InputStream inputStream, String objectName, ObjectMetadata meta) {
        MultipartTask multipartTask = createMultipartTask();
        try {
            // A false result and an IOException while reading the stream both end in the null
            // return below.
            boolean result = MultiUploadSupport.simpleMultipartUpload(multipartTask, inputStream, objectName, meta);
            if (result) {
                return this.getUrl(objectName);
            }
        } catch (IOException e) {
            log.error("上传oss发生错误，输入流读取失败 objectName={}", objectName, e);
        }
        return null;
    }

    @Override
    public <R> R downloadStream(String objectName, Function<OSSObject, R> callback) {
        OssUtils.validatorObjectName(objectName);
        OSSObject object = ossClient.getObject(bucketName, objectName);
        // The finally block closes the object's content even if the callback throws. A failure to
        // close is ignored, so it cannot replace the callback's result or exception.
        try {
            return callback.apply(object);
        } finally {
            InputStream objectContent = object.getObjectContent();
            try {
                objectContent.close();
            } catch (IOException ignored) {}
        }
    }

    @Override
    public String uploadStream(InputStream inputStream, String objectName, ObjectMetadata meta) {
        OssUtils.validatorObjectName(objectName);
        PutObjectResult result = ossClient.putObject(bucketName, objectName, inputStream, meta);
        if (OssUtils.successful(result)) {
            return getUrl(objectName);
        } else {
            log.error("上传oss发生错误.object name = {} msg = {}", objectName, OssUtils.getErrorMessage(result));
        }
        return null;
    }

    @Override
    public String uploadString(String content, String objectName, ObjectMetadata meta) {
        // Blank text, including whitespace only, is rejected before any request is sent.
        if (StringUtils.isBlank(content)) {
            log.error("上传oss发生错误:文件内容为空.object name = {}", objectName);
            return null;
        }
        // getBytes uses the platform default charset, so the stored bytes depend on the JVM's
        // encoding.
        byte[] bytes = content.getBytes();
        return uploadStream(new ByteArrayInputStream(bytes), objectName, meta);
    }

    protected String getBucketUri() {
        if (!endPoint.endsWith("/")) {
            return endPoint + "/" + bucketName + "/";
        } else {
            return endPoint + bucketName + "/";
        }
    }
}
