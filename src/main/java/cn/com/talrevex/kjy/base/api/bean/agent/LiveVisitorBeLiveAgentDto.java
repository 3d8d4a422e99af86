/*
 * Serializable data holder tying a live room, a company and a live user to an authorized phone
 * number, with Lombok accessors, equality and both constructors.
 */
package cn.com.talrevex.kjy.base.api.bean.agent;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class LiveVisitorBeLiveAgentDto implements Serializable {
    private static final long serialVersionUID = -3791836235916355051L;
    /**
     * 直播间id
     */
    private Long liveId;
    /**
     * 企业id
     */
    private Long companyId;
    /**
     * 直播用户id
     */
    private Long liveUserId;
    /**
     * 授权手机号
     */
    private String authPhone;
}
