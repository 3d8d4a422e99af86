/*
 * Serializable lottery draw record holding a configuration ID, the winning type and the prize
 * type, with accessors from Lombok @Data.
 */
package cn.com.talrevex.kjy.base.api.dto.clue.lottery;

import lombok.Data;

import java.io.Serializable;

/**
 * 抽奖记录信息
 *
 */
@Data
public class LiveLotteryRecordDto implements Serializable {

	private static final long serialVersionUID = 3771357653381944640L;

	private Long confId;

	//中奖类型 1，中奖
	private Integer winningType;

	//奖品类型 1，实物；2，虚拟积分
	private Integer rewardType;
}
