/*
 * Names search index libraries: each constant carries the index name, a description and a TypeEnum
 * value, all read through getters. Only one constant exists, for the index that collects live
 * reward lottery users.
 */
package cn.com.talrevex.kjy.base.api.enums;

/**
 * 索引库
 */
public enum IndexEnum {
    /**
     * 收集直播奖池用户索引库字典
     */
    LIVE_REWARD_LOTTERY_COLLECT_INDEX("kjy_live_reward_lottery_collect_v2", "收集直播奖池用户索引", TypeEnum.LIVE_REWARD_LOTTERY_COLLECT_INDEX);
    /**
     * 索引
     */
    private String index;
    /**
     * 描述
     */
    private String desc;
    /**
     * 类型
     */
    private TypeEnum typeEnum;

    IndexEnum(String index, String desc, TypeEnum typeEnum) {
        this.index = index;
        this.desc = desc;
        this.typeEnum = typeEnum;
    }

    public String getIndex() {
        return index;
    }

    public String getDesc() {
        return desc;
    }

    public TypeEnum getTypeEnum() {
        return typeEnum;
    }
}
