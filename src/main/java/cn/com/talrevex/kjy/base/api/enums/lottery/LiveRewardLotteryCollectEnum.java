package cn.com.talrevex.kjy.base.api.enums.lottery;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Codes the events that feed the live reward lottery collection, numbered 1 to 15, each with a
 * description. Static blocks build a code-to-constant map that getByCode reads and a subset of
 * codes that importEvent checks membership against.
 */
public enum LiveRewardLotteryCollectEnum {
    AGENT_USER_BIND(1, "代理人绑定直播用户"),
    WIN_A_PRIZE(2, "中奖"),
    LOTTERY_CODE(3, "抽奖码"),
    BLACK_LIST(4, "黑名单"),
    UPDATE_DURATION(5, "更新时长"),
    SUBMIT_APPLY(6, "提交报名"),
    USER_PRESENT(7, "用户到场"),
    MANDATE_PHONE(8, "授权手机号"),
    QUIT_COMPANY(9, "退出公司"),
    REMOVE_BLACK_LIST(10, "移除黑名单事件"),
    BE_AGENT(11, "成为代理人事件"),
    AGENT_SEND_LOTTERY_CODE(12, "代理人赠送抽奖码事件"),
    AGENT_CHANGE_TEAM(13, "代理人切换团队事件"),
    UPDATE_BIND_AGENT_TEAM(14, "变更绑定关系代理人和团队事件"),
    AGENT_ACTIVATE(15, "代理人激活事件,写入数据");


    /**
     * This code is the key getByCode looks up and the value stored in IMPORT_EVENT_SET.
     */
    private Integer code;

    private String desc;


    LiveRewardLotteryCollectEnum(Integer code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    private static final Map<Integer, LiveRewardLotteryCollectEnum> ENUM_MAP = new HashMap<Integer, LiveRewardLotteryCollectEnum>();

    /**
     * Holds the codes of eight events (1, 2, 4, 8, 11, 13, 14 and 15) for which importEvent
     * returns true; only the second static block fills it.
     */
    private static final Set<Integer> IMPORT_EVENT_SET = new HashSet<>();
    static {
        for (LiveRewardLotteryCollectEnum stateEnum : LiveRewardLotteryCollectEnum.values()) {
            ENUM_MAP.put(stateEnum.getCode(), stateEnum);
        }
    }

    static {
        for(LiveRewardLotteryCollectEnum tmp: LiveRewardLotteryCollectEnum.values()){
            ENUM_MAP.put(tmp.getCode(), tmp);
        }
        IMPORT_EVENT_SET.add(AGENT_USER_BIND.code);
        IMPORT_EVENT_SET.add(WIN_A_PRIZE.code);
        IMPORT_EVENT_SET.add(BLACK_LIST.code);
        IMPORT_EVENT_SET.add(MANDATE_PHONE.code);
        IMPORT_EVENT_SET.add(BE_AGENT.code);
        IMPORT_EVENT_SET.add(AGENT_CHANGE_TEAM.code);
        IMPORT_EVENT_SET.add(UPDATE_BIND_AGENT_TEAM.code);
        IMPORT_EVENT_SET.add(AGENT_ACTIVATE.code);
    }


    /**
     * Returns null for a null code or for one outside 1 to 15.
     */
    public static LiveRewardLotteryCollectEnum getByCode(Integer code) {
        if (code == null) {
            return null;
        }
        return ENUM_MAP.get(code);
    }

    /**
     * Returns false for null and for any code not in the set. For example, 3 (LOTTERY_CODE) and 99
     * give false, while 13 gives true.
     */
    public static boolean importEvent(Integer eventCode){
        if(Objects.isNull(eventCode)){
            return false;
        }
        return IMPORT_EVENT_SET.contains(eventCode);
    }


    public Integer getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
