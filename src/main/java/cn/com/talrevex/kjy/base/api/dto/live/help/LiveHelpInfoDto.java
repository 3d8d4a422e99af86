/*
 * Serializable Lombok data holder that pairs the id of the user who shared with a share type code.
 */
package cn.com.talrevex.kjy.base.api.dto.live.help;

import lombok.Data;

import java.io.Serializable;

@Data
public class LiveHelpInfoDto implements Serializable {

    private static final long serialVersionUID = 1831649365746445149L;

    private Long sharerUserId;
    /**
     * 分享类型
     */
    private Integer shareType;
}
