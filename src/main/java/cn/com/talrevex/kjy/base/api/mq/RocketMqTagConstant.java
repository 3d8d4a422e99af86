/*
 * Groups string constants used as message tags; the private constructor keeps the class from being
 * instantiated, so the constants are only read statically.
 */
package cn.com.talrevex.kjy.base.api.mq;

import lombok.Data;

@Data
public class RocketMqTagConstant {

    // 直播满类型抽奖用户收藏抽奖消息
    public static final String LIVE_LOTTERY_USER_COLLECT_TAG = "LIVE_LOTTERY_USER_COLLECT_TAG";

    // 直播签到赛马奖励同步消息
    public static final String LIVE_SYNC_REWARD_SIGN_TAG = "LIVE_SYNC_REWARD_SIGN_TAG";

    // 用户赠送直播主成为经纪人消息
    public static final String LIVE_VISITOR_BE_LIVE_AGENT_TAG = "LIVE_VISITOR_BE_LIVE_AGENT_TAG";

    // 直播金币同步消息
    public static final String LIVE_GOLD_SYNC_TAG = "LIVE_GOLD_SYNC_TAG";

    private RocketMqTagConstant() {}

}
