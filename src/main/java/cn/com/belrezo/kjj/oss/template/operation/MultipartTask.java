package cn.com.belrezo.kjj.oss.template.operation;

import com.aliyun.oss.model.ObjectMetadata;
import com.aliyun.oss.model.PartETag;

import java.io.InputStream;
import java.util.List;

/**
 * One instance serves one upload. Call startMultipartPartUpload or startContinuePartUpload once,
 * then multipartPartUpload any number of times, then multipartUpload or cancel. Pass getUploadId
 * to startContinuePartUpload on another instance to resume the same upload elsewhere.
 */
public interface MultipartTask {

    /**
     * 开启 oss 分片上传。 客户端创建的任务可使用 {@link #multipartPartUpload(InputStream, Long, int)} 方法多次上传。
     *
     * @param objectName   上传名称。
     * @param objectMetadata {@link ObjectMetadata} 元数据。
     * @return true = 成功, otherwise false.
     */
    boolean startMultipartPartUpload(String objectName, ObjectMetadata objectMetadata);
    /**
     * 开启 oss 分片上传。开启多片上传，支持重入。需要保证多客户端的参数始终一致。
     *
     * @param uploadId oss 分片上传任务 ID。
     * @param objectName 上传对象名称。
     * @return true = 成功,otherwise false.
     */
    boolean startContinuePartUpload(String uploadId, String objectName);
    /**
     * 开始上传某个分片。所有分片大小需要保证一致。最后一片除外
     *
     * @param inputStream 输入流。
     * @param partSize 分片大小(单位byte)
     * @param partNumber 分片编号(从1开始)。对应于[{@link UploadPartRequest#partNumber}]
     * @return true = 成功,otherwise false.
     */
    boolean multipartPartUpload(InputStream inputStream,
                                Long partSize, int partNumber);
    /**
     * 获取上传成功的 分片信息 {@link PartETag}
     * @return 上传成功的 分片信息
     */
    List<PartETag> getSuccessfulUploadPart();
    /**
     * 合成 oss 文件。完成分片上传，合成oss文件。成功后任务无法重复使用
     * @return  true = 成功,otherwise false.
     */
    boolean multipartUpload();
    /**
     * 取消上传。
     */
    void cancel();
    /**
     * oss 文件访问路径地址。
     *
     * @return oss 文件路径
     */
    String getFullUrl();

    /**
     * oss 分片上传 ID。如需跨应用分片必须获取此字段
     *
     * @return oss 分片上传 ID
     */
    String getUploadId();

}
