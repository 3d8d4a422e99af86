/*
 * Stores a user's lottery win counts, points totals, prize-claim flags and delivery details as an
 * Elasticsearch document handled through the Jest client. Lombok generates the accessors and value
 * methods. The Jest-annotated id becomes the document id, and the other fields map to document
 * fields.
 */
package cn.com.talrevex.kjy.base.api.bean.lottery;

import cn.com.talrevex.kjy.base.api.bean.es.BaseEsBean;

import io.searchbox.annotations.JestId;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;

/**
 * With callSuper = true, equals and hashCode also compare the state inherited from BaseEsBean, so
 * beans with equal own fields but different base values are not equal.
 */
@EqualsAndHashCode(callSuper = true)
@Data
public class LiveRewardLotteryCollectEsBean extends BaseEsBean {
    private static final long serialVersionUID = 1878607550100591550L;

    /**
     * Jest uses this value as the document _id when indexing, so indexing again with the same id
     * replaces the stored document.
     */
    @JestId
    private String id;

    /**
     * 参与抽奖的用户id
     */
    private Long uid;

    /**
     * 总中奖次数
     */
    private Integer lcNum;

    /**
     * 总中奖积分值
     */
    private Integer lcSco;

    /**
     * 当日中奖积分值
     */
    private Integer drSco;

    /**
     * 当月中奖积分值
     */
    private Integer fmSco;

    /**
     * 当年中奖积分值
     */
    private Integer tlSco;

    /**
     * 直播间id
     */
    private Long lid;

    /**
     * 中奖券码id集合 ['HB','LB','KB','GJF','ZL', 'KJG']
     */
    private List<Integer> ctCode;

    /**
     * 是否已领取手机号
     */
    private Integer isPh;

    /**
     * 是否已领取产品老虎
     */
    private Integer isCl;

    /**
     * 是否已领取书籍
     */
    private Integer isBk;

    /**
     * 是否已领取年会门票
     */
    private Integer isCmy;

    /**
     * 是否已领取纳斯代客
     */
    private Integer isNi;

    /**
     * 是否已领取微软老虎
     */
    private Integer isPt;

    /**
     * 发货类型 0 无 1 线上卡 2服务号口令 3 线下卡
     */
    private List<Integer> dwType;

    /**
     * 是否已领取电子
     */
    private Integer isDly;

    /**
     * 填写的收件人电话
     */
    private String phone;

    /**
     * 活动ID
     */
    private Long aid;

    /**
     * 订单id
     */
    private Long tid;
}
