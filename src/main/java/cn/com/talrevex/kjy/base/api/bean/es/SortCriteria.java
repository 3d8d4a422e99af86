/*
 * Represents one sort key in a singly linked chain, holding a field name and an order, with
 * getNext and setNext walking and extending the chain.
 */
package cn.com.talrevex.kjy.base.api.bean.es;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.elasticsearch.search.sort.SortOrder;

@Data
@EqualsAndHashCode(callSuper = true)
public class SortCriteria extends BaseCriteria {

    private static final long serialVersionUID = 3737059812059733570L;

    public SortCriteria(String fieldName) {
        this(fieldName, false);
    }

    /**
     * An isDesc of false gives ascending order, which is what the one-argument constructor uses.
     */
    public SortCriteria(String fieldName, boolean isDesc) {
        this.fieldName = fieldName;
        this.sort = isDesc ? SortOrder.DESC : SortOrder.ASC;
    }

    public SortCriteria getNext() {
        return this.sortCriteria;
    }

    /**
     * Returns the appended node rather than this, so a.setNext(b).setNext(c) builds the chain a,
     * b, c.
     */
    public SortCriteria setNext(SortCriteria sortCriteria) {
        this.sortCriteria = sortCriteria;
        return sortCriteria;
    }

    /**
     * 字段名
     */
    private String fieldName;

    /**
     * 排序
     */
    private SortOrder sort;

    /**
     * 下一个
     */
    private SortCriteria sortCriteria;

}
