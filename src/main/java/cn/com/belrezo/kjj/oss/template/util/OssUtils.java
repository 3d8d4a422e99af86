package cn.com.belrezo.kjj.oss.template.util;

import com.aliyun.oss.common.comm.ResponseMessage;
import com.aliyun.oss.internal.OSSUtils;
import com.aliyun.oss.model.GenericResult;

import org.apache.commons.lang.StringUtils;

public class OssUtils {

    /**
     * Throws IllegalArgumentException for a blank name and for names OSS refuses: starting with "/"
     * or "\", or 1024 UTF-8 bytes and longer.
     */
    public static void validatorObjectName(String objectName) {
        if (StringUtils.isBlank(objectName)) {
            throw new IllegalArgumentException("oss对象名称不能为空");
        }
        if (objectName.startsWith("/") || !OSSUtils.validateObjectKey(objectName)) {
            throw new IllegalArgumentException("oss对象名称不合法：" + objectName);
        }
    }

    /**
     * The client throws for error responses, and the results of a plain put or complete carry no
     * response at all, so only a response that is present and not 2xx counts as a failure.
     */
    public static boolean successful(GenericResult result) {
        if (result == null) {
            return false;
        }
        ResponseMessage response = result.getResponse();
        return response == null || response.isSuccessful();
    }

    /**
     * The error body the client kept, or null when the result carries no response.
     */
    public static String getErrorMessage(GenericResult result) {
        ResponseMessage response = result.getResponse();
        return response == null ? null : response.getErrorResponseAsString();
    }
}
