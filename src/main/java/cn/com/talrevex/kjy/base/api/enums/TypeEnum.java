/*
 * Index types, each with a type string and a description. The single constant uses the type
 * "_doc".
 */
package cn.com.talrevex.kjy.base.api.enums;

/**
 * 索引类型
 */
public enum TypeEnum {
    /**
     * 收集直播奖池用户索引类型
     */
    LIVE_REWARD_LOTTERY_COLLECT_INDEX("_doc", "收集直播奖池用户索引类型");
    /**
     * 类型
     */
    private String type;
    /**
     * 描述
     */
    private String desc;

    TypeEnum(String type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }
}
