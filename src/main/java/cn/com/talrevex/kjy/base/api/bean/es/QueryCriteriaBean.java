/*
 * Holds per-key settings for an extra query parameter: the value plus analyzer, boost and slop,
 * which default to ik_smart, 1.0 and 0.
 */
package cn.com.talrevex.kjy.base.api.bean.es;

import lombok.AllArgsConstructor;
import lombok.Data;

import java.io.Serializable;

@Data
@AllArgsConstructor
public class QueryCriteriaBean implements Serializable {

    private static final long serialVersionUID = 1833502327610072106L;
    /**
     * The no-arg constructor keeps the field defaults, while Lombok's all-args constructor
     * overrides every field.
     */
    public QueryCriteriaBean() {}

    /**
     * 对应的值
     */
    private Object val;

    /**
     * 自定义分词方式
     */
    private String analyzer = "ik_smart";

    /**
     * 评分
     */
    private float boost = 1.0f;

    /**
     * 偏移量
     */
    private int slop = 0;

    /**
     * Only the value is set; analyzer, boost and slop keep their defaults.
     */
    public QueryCriteriaBean(Object val) {
        this.val = val;
    }


    public QueryCriteriaBean(Object val, String analyzer) {
        this.val = val;
        this.analyzer = analyzer;
    }

    public QueryCriteriaBean(Object val, String analyzer, float boost) {
        this.val = val;
        this.analyzer = analyzer;
        this.boost = boost;
    }
}
