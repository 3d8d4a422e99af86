/*
 * Serializable Lombok data holder that pairs a live room id and an admin id with a Date, and
 * carries no behaviour of its own.
 */
package cn.com.talrevex.kjy.base.api.bean.live.vest.official.reply;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

@Data
public class OfficialReplyLiveSecretKeyBean implements Serializable {

    /**
     * An explicit serial version avoids a mismatch when the class is recompiled with unchanged
     * fields.
     */
    private static final long serialVersionUID = -185952891090336533L;
    /**
     * 直播间id
     */
    private Long liveId;
    /**
     * 管理员id
     */
    private Long adminId;

    /**
     * 失效时间
     */
    private Date disableTime;
}
