/*
 * Drives one OSS multipart upload for a single object. A task is opened in one of two ways: by
 * initiating a new upload, which obtains an uploadId from OSS, or by adopting an uploadId obtained
 * elsewhere. Parts are then uploaded and their ETags collected, and the upload is finally
 * completed or aborted. The created and closed flags gate each step: the start methods refuse a
 * task that is already created or closed, while part upload and completion throw unless the task
 * is created and not closed. A successful completion or cancel closes the task. Parts may be added
 * from several threads into a copy-on-write list, and getFullUrl yields a URL only after
 * completion succeeds.
 */
package cn.com.belrezo.kjj.oss.template.operation;

import cn.com.belrezo.kjj.oss.template.AbstractOssTemplate;
import cn.com.belrezo.kjj.oss.template.util.OssUtils;

import com.aliyun.oss.model.AbortMultipartUploadRequest;
import com.aliyun.oss.model.CompleteMultipartUploadRequest;
import com.aliyun.oss.model.CompleteMultipartUploadResult;
import com.aliyun.oss.model.InitiateMultipartUploadRequest;
import com.aliyun.oss.model.InitiateMultipartUploadResult;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PartETag;
import com.aliyun.oss.model.StorageClass;
import com.aliyun.oss.model.UploadPartRequest;
import com.aliyun.oss.model.UploadPartResult;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultipartTaskImpl implements MultipartTask {

    private final static Logger log = LoggerFactory.getLogger(MultipartTaskImpl.class);

    private final AbstractOssTemplate ossTemplate;
    /**
     * Object name set by either start method and used as the OSS key in every later request.
     */
    private String key;
    private String uploadId;
    private volatile boolean closed;
    /**
     * ETags of parts OSS accepted, in the order their uploads finished, handed unchanged to the
     * completion request.
     */
    private final List<PartETag> partETagList = new CopyOnWriteArrayList<>();
    private volatile boolean created;
    private boolean success;

    public MultipartTaskImpl(AbstractOssTemplate ossTemplate) {
        this.ossTemplate = ossTemplate;
    }

    @Override
    public boolean startMultipartPartUpload(String objectName,
                                            ObjectMetadata objectMetadata) {

        OssUtils.validatorObjectName(objectName);
        // Checked before created is set, so a second start on the same task fails. The logged key
        // is the earlier object name.
        if (created || closed) {
            log.error("分片上传任务不可重复使用。objectName={}", key);
            return false;
        }
        // Set before the remote call so that another start sees the task as taken. Each failure
        // path below resets it to false, so the task can be started again.
        created = true;

        key = objectName;
        // objectMetadata must be non-null, because its storage-class header is overwritten with
        // Standard, replacing any class the caller set.
        InitiateMultipartUploadRequest request = new InitiateMultipartUploadRequest(
                ossTemplate.getBucketName(), objectName);

        // 标准存储
        objectMetadata.setHeader("x-oss-storage-class", StorageClass.Standard.toString());
        request.setObjectMetadata(objectMetadata);

        try {
            InitiateMultipartUploadResult result = ossTemplate.getOssClient().initiateMultipartUpload(request);
            if (!OssUtils.successful(result)) {
                log.error("初始化分片上传失败。objectName={} message = {}", objectName, result.getResponse().getErrorResponseAsString());
                created = false;
                return false;
            }
            // A response judged successful may still lack an uploadId, and no part request can be
            // addressed without one, so this case is treated as a failure.
            if (StringUtils.isBlank(result.getUploadId())) {
                log.error("初始化分片上传失败。未知错误：【uploadId】when 【init oss multipart operation】 is null! objectName={}", objectName);
                created = false;
                return false;
            }
            uploadId = result.getUploadId();
            created = true;
            return true;
        } catch (Exception e) {
            log.error("初始化分片上传失败。objectName={}", objectName, e);
            created = false;
            return false;
        }
    }

    @Override
    public boolean startContinuePartUpload(String uploadId, String objectName) {

        OssUtils.validatorObjectName(objectName);
        if (created || closed) {
            log.error("分片上传任务不可重复使用。objectName={}", key);
            return false;
        }
        // No OSS call is made here, so a wrong uploadId or object name only shows up when parts
        // are uploaded or the upload is completed.
        created = true;

        this.uploadId = uploadId;
        key = objectName;

        return true;
    }

    @Override
    public boolean multipartPartUpload(InputStream inputStream, Long partSize, int partNumber) {

        // OSS part numbers run from 1 to 10000. Numbers outside that range return false before
        // validator() runs, so they do not throw even on an unopened task.
        if (partNumber < 1 || partNumber > 10000) {
            log.error("分片下标超出范围。【1～10000】当前：{} objectName={} uploadId={}",
                    partNumber, key, uploadId);
            return false;
        }
        // Unlike the range check, state errors throw UnsupportedOperationException instead of
        // returning false.
        validator();

        UploadPartRequest uploadPartRequest = new UploadPartRequest();
        uploadPartRequest.setBucketName(ossTemplate.getBucketName());
        uploadPartRequest.setKey(key);
        uploadPartRequest.setUploadId(uploadId);
        uploadPartRequest.setInputStream(inputStream);
        uploadPartRequest.setPartSize(partSize);
        uploadPartRequest.setPartNumber(partNumber);

        try {
            UploadPartResult uploadPartResult = ossTemplate.getOssClient().uploadPart(uploadPartRequest);
            if (!OssUtils.successful(uploadPartResult)) {
                log.error("oss分片上传失败。objectName={} uploadId={} msg={}", key, uploadId, OssUtils.getErrorMessage(uploadPartResult));
                return false;
            }
            // Only accepted parts are recorded, so a part that failed can be retried with the same
            // number.
            addPartTag(uploadPartResult.getPartETag());
            return true;
        } catch (Exception e) {
            log.error("上传oss分片失败 objectName={}", key, e);
        }
        return false;
    }

    private void validator() {
        if (closed) {
            throw new UnsupportedOperationException("分片上传任务不可重复使用。");
        }
        if (!created) {
            throw new UnsupportedOperationException("分片任务未初始化");
        }
    }

    @Override
    public List<PartETag> getSuccessfulUploadPart() {
        return partETagList;
    }

    private synchronized void addPartTag(PartETag eTag) {
        partETagList.add(eTag);
    }

    @Override
    public boolean multipartUpload() {

        validator();

        // Completes with whatever ETags have been collected so far. The list is neither sorted nor
        // checked against expected part numbers here.
        CompleteMultipartUploadRequest completeMultipartUploadRequest = new CompleteMultipartUploadRequest(ossTemplate.getBucketName(),
                key, uploadId, partETagList);
        try {
            CompleteMultipartUploadResult result = ossTemplate.getOssClient().completeMultipartUpload(completeMultipartUploadRequest);
            if (!OssUtils.successful(result)) {
                log.error("oss分片上传合成失败。objectName={} uploadId={} msg={}", key, uploadId, OssUtils.getErrorMessage(result));
                return false;
            }
            // Closing only on success keeps a failed completion retryable. After this point,
            // further parts, completion and cancel are all refused.
            closed = true;
            success = true;
            return true;
        } catch (Exception e) {
            log.error("oss分片上传合成失败。objectName={} uploadId={}", key, uploadId, e);
        }
        return false;
    }

    @Override
    public void cancel() {
        if (closed) {
            return;
        }
        // Nothing was initiated, so there is no remote upload to abort and the task is just
        // closed. This is the state after a failed startMultipartPartUpload, where created was
        // reset and uploadId never set.
        if (!created && StringUtils.isBlank(uploadId)) {
            closed = true;
            return;
        }
        try {
            AbortMultipartUploadRequest request = new AbortMultipartUploadRequest(ossTemplate.getBucketName(), key, uploadId);
            ossTemplate.getOssClient().abortMultipartUpload(request);
            // If the abort throws, closed stays false, so cancel can be called again.
            closed = true;
        } catch (Exception e) {
            log.error("oss取消分片上传失败。objectName={} uploadId={}", key, uploadId);
        }
    }

    @Override
    public String getFullUrl() {
        // success is set only by a completed multipartUpload, so before completion, after cancel,
        // or after a failed completion this returns null.
        if (success) {
            return this.ossTemplate.getUrl(key);
        }
        return null;
    }

    @Override
    public String getUploadId() {
        // Null until a start method sets it. After startContinuePartUpload it is the value that
        // was passed in, unchecked.
        return uploadId;
    }
}
