/*
 * Serializable data holder for one lottery-collect event, with accessors, equals, hashCode and
 * toString generated by Lombok @Data. authPhone, lotteryCodeNum and duration default to an empty
 * string, 0 and 0L so they are non-null when never set, while every other field stays null until
 * assigned.
 */
package cn.com.talrevex.kjy.base.api.param.lottery;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class LiveRewardLotteryCollectParam implements Serializable {

    /**
     * Fixed serialVersionUID keeps serialized instances readable across builds while the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = -4179389213066060020L;

    /**
     * 直播用户Id
     */
    private Long liveUserId;

    /**
     * 手机号
     */
    private String authPhone = "";

    /**
     * 入场券code个数
     */
    private Integer lotteryCodeNum = 0;

    /**
     * 直播时长
     */
    private Long duration = 0L;

    /**
     * 赠送者Id
     */
    private Long agentId;

    /**
     * 直播Id
     */
    private Long liveId;

    /**
     * 1用户粉丝
     * 2用户互动
     * 3用户礼物
     * 4用户直播时长(聚合)
     * 5结束直播
     * 6通过链接收进直播
     */
    private Integer type;

    /**
     * 1能投递礼物
     * 2不能投递礼物
     */
    private Integer present;

    /**
     * 互动用户
     */
    private List<Long> visitorIds;

    /**
     * 本场有直播的aiId
     */
    private List<Long> liveIds;

    /**
     * 抽奖类型
     */
    private Integer drawType;

    /**
     * 送礼物的的选项Id
     */
    private List<Long> optionIds;

    /**
     * 是否是直接消费类型的抽奖(规格和库存由消费规则控制)
     */
    private Integer isDirectly;

    /**
     * 优先级
     */
    private Integer priorityScore;

    /**
     * 直播员工id
     */
    private Long teamId;

}
