/*
 * Fixed set of reasons an agent can give for leaving a company, each pairing an integer reason
 * code with a Chinese description. A static map, built when the class loads, lets callers turn a
 * stored code back into its constant through getByType.
 */
package cn.com.talrevex.kjy.base.api.enums;

import java.util.HashMap;
import java.util.Map;

public enum AgentQuitCompanyReasonEnums {


    NOT_BELONG(1, "我不属于这家公司"),
    HAVE_NO_MY_TEAM(2, "没有我所在的团队"),
    QUIT_COMPANY(3, "已离职当前公司"),
    DO_NOT_WANT_JOIN_LIVE_ANY_MORE(4, "不想再参与任何直播"),
    OTHER(5, "其它原因");
    private Integer reason;

    private String desc;


    AgentQuitCompanyReasonEnums(Integer reason, String desc) {
        this.reason = reason;
        this.desc = desc;
    }


    private static final Map<Integer, AgentQuitCompanyReasonEnums> ENUM_MAP = new HashMap<Integer, AgentQuitCompanyReasonEnums>();

    static {
        for (AgentQuitCompanyReasonEnums stateEnum : AgentQuitCompanyReasonEnums.values()) {
            ENUM_MAP.put(stateEnum.getReason(), stateEnum);
        }
    }


    /**
     * Returns null for a null code and for any code outside 1 to 5, so callers must null-check the
     * result.
     */
    public static AgentQuitCompanyReasonEnums getByType(Integer code) {
        if (code == null) {
            return null;
        }
        return ENUM_MAP.get(code);
    }

    public Integer getReason() {
        return reason;
    }

    public String getDesc() {
        return desc;
    }
}
