/*
 * Describes one search condition: a field name with either a single value or a list of values, a
 * match mode, a query mode, and optional extra parameters with per-key QueryCriteriaBean settings.
 * The shorter single-value constructors chain to the four-argument one and fill in MUST and
 * MATCH_QUERY where those are omitted. The list constructors set listValue and leave fieldValue
 * null.
 */
package cn.com.talrevex.kjy.base.api.bean.es;

import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.List;
import java.util.Map;

/**
 * 搜索条件
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class QueryCriteria<T> extends BaseCriteria {

    private static final long serialVersionUID = -493352971702237451L;
    /**
     * 字段名
     */
    private String fieldName;
    /**
     * 字段值
     */
    private T fieldValue;

    /**
     * list值
     */
    private List<T> listValue;
    /**
     * 匹配模式{必须、必须不、随意}
     */
    private EsMatchMode matchMode;
    /**
     * 匹配方式
     */
    private EsQueryMode queryMode;
    /**
     * 额外的参数
     */
    private Map<String, Object> extra;
    /**
     * 额外的参数key
     */
    private List<String> extraKey;
    /**
     * 附加参数内部之间的查询方式
     */
    private Map<String, QueryCriteriaBean> extraQueryBeanMap;

    /**
     * 默认为必须匹配、一定会有的查询参数
     *
     * @param fieldName
     * @param fieldValue
     */
    public QueryCriteria(String fieldName, T fieldValue) {
        // Defaults to MUST with MATCH_QUERY; for example, new QueryCriteria<>("title", "live")
        // yields a required match on title.
        this(fieldName, fieldValue, EsMatchMode.MUST, EsQueryMode.MATCH_QUERY);
    }

    /**
     * 默认为必须匹配、一定会有的查询参数
     *
     * @param fieldName
     * @param fieldValue
     */
    public QueryCriteria(String fieldName, T fieldValue, EsQueryMode queryMode) {
        this(fieldName, fieldValue, EsMatchMode.MUST, queryMode);
    }

    public QueryCriteria(String fieldName, T fieldValue, EsMatchMode matchMode) {
        this(fieldName, fieldValue, matchMode, EsQueryMode.MATCH_QUERY);
    }

    /**
     * Canonical single-value constructor; listValue, extra, extraKey and extraQueryBeanMap stay
     * null.
     */
    public QueryCriteria(String fieldName, T fieldValue, EsMatchMode matchMode, EsQueryMode queryMode) {
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
        this.queryMode = queryMode;
        this.matchMode = matchMode;
    }

    /**
     * List form; fieldValue stays null, so readers must take the values from listValue.
     */
    public QueryCriteria(String fieldName, EsMatchMode matchMode, EsQueryMode queryMode, List<T> listValue) {
        this.fieldName = fieldName;
        this.listValue = listValue;
        this.queryMode = queryMode;
        this.matchMode = matchMode;
    }

    /**
     * Casts a List<String> to List<T> without a runtime check, so with a T other than String the
     * mismatch surfaces only when elements are read as T.
     */
    @SuppressWarnings("unchecked")
    public QueryCriteria(String esId, List<String> esIds, EsMatchMode must, EsQueryMode termQuery) {
        this.fieldName = esId;
        this.listValue = (List<T>) esIds;
        this.queryMode = termQuery;
        this.matchMode = must;
    }

}
