package cn.com.belrezo.kjj.oss.template.support;

import cn.com.belrezo.kjj.oss.template.operation.MultipartTask;

import com.aliyun.oss.model.ObjectMetadata;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MultiUploadSupport {

    /**
     * 分片大小 1MB。OSS 要求除最后一片外每片不小于 100KB，10000 片即上限约 10GB。
     */
    private static final int PART_SIZE = 1024 * 1024;

    /**
     * Starts the task, uploads the stream in parts of PART_SIZE numbered from 1, then completes it.
     * The task is cancelled whenever a step fails or throws.
     */
    public static boolean simpleMultipartUpload(MultipartTask multipartTask, InputStream inputStream,
                                                String objectName, ObjectMetadata objectMetadata) throws IOException {
        boolean completed = false;
        try {
            if (!multipartTask.startMultipartPartUpload(objectName, objectMetadata)) {
                return false;
            }
            byte[] buffer = new byte[PART_SIZE];
            int partNumber = 1;
            int length;
            while ((length = inputStream.readNBytes(buffer, 0, PART_SIZE)) > 0) {
                if (!multipartTask.multipartPartUpload(new ByteArrayInputStream(buffer, 0, length), (long) length,
                        partNumber++)) {
                    return false;
                }
            }
            completed = multipartTask.multipartUpload();
            return completed;
        } finally {
            if (!completed) {
                multipartTask.cancel();
            }
        }
    }
}
