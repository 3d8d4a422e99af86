/*
 * Lists the kinds of internal live-stream log records, each pairing a stored integer type with a
 * Chinese description. Unlike the other enums here it has no lookup map, so turning a stored type
 * back into a constant means scanning values() or comparing getType().
 */
package cn.com.talrevex.kjy.base.api.enums;

/**
 * 日志类型枚举类
 */
public enum LiveInnerLogTypeEnum {

    SHARE(1,"分享"),
    ONLINE(2,"在线人数"),
    ENTER(3,"进入直播"),
    OUT(4,"退出直播"),
    SPOKE_LIMITER(5,"评论限流"),
    PUBLIC_LIMITER(6,"公共推送限流"),
    LUCK_TASK(7, "幸运任务"),
    DRAW_TASK(8,"中奖任务"),
    QUESTION_RED_SHARE(9,"答题红包,答错用户分享直播间复活"),
    USER_QUESTION_RED_ANSWER_RESULT(10,"答题红包,用户答题信息"),
    EVENT_TIME(11,"直播事件时间记录"),
    LIVE_NOTICE(12,"直播公告"),
    LIVE_SEND_QUESTION(13,"直播提问"),
    LOTTERY_REGION(14,"抽奖地区校验"),
    LIVE_VISITOR_COUNT(15,"直播间访客人数总数"),
    LIVE_INVITATION_MOVEMENT(16,"代理人邀请迁移"),
    /**
     * Codes jump from 16 to 20 here and later skip 46 and 47, so the numbers are not contiguous
     * and cannot be derived from ordinal().
     */
    BI_AGENT_INVITATION(20,"邀请"),
    BI_APPOINTMENT(21,"预约"),
    BI_PRESENT(22,"到场"),
    BI_SHARE(23,"分享"),
    BI_SPOKE(24,"评论"),
    BI_APPOINTMENT_SUBSCRIBE(25,"订阅"),
    BI_RESOURCE_FORM(26,"填写表单"),
    BI_LOTTERY(27,"抽奖中奖"),
    BI_RESOURCE(28,"领取资料"),
    BI_CHOICE(29,"参与投票"),
    BI_QUESTION(30,"提问"),
    BI_FREE_LOTTERY(31,"免费领福利"),
    BI_RED(32,"红包领取记录"),
    BI_RED_RECEIVE(33,"领取红包"),
    BI_RED_HELP(34,"红包助力"),
    BI_RED_PAY_SUCCESS(35,"红包到账"),
    FIRST_WX_QR_CODE_EMPTY(36,"首张海报为空"),
    BI_AUTH_PHONE_LOCATION(37,"授权手机号归属地"),
    BI_INVITE(38,"邀请结果授权"),
    LOTTERY_POOL_DATA(39,"直播抽奖奖池数据"),
    /**
     * Code 41 is declared before 40, so declaration order does not follow the type codes.
     */
    QUIT_COMPANY_REASON(41,"退出公司原因"),
    BI_LOTTERY_CODE(40,"抽奖码"),
    BI_DRAW_TASK(42,"完成中奖任务"),
    BI_LUCK_TASK(43,"完成未中奖任务"),
    SAVE_POST(44,"保存分享海报任务"),
    GAME_OPERATION(45,"小游戏-关卡操作"),
    BI_LIVE_TREASURE(48,"直播宝箱"),
    LIVE_GUESS_RED_GUESS(49,"猜数红包-猜数"),
    LIVE_GUESS_RED_HELP(50,"猜数红包-助力"),
    EYE_CHANGE_FAIL(51, "火眼数据库-变更失败"),
    FORTUNE_CODE(52, "好运红包-抽奖码");


    private final Integer type;

    private final String desc;


    LiveInnerLogTypeEnum(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public Integer getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
