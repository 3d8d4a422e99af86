/*
 * Paging parameters for a search: a one-based page index and a page size, defaulting to 1 and 50,
 * from which getFrom derives the zero-based start offset, plus an optional searchAfterObjects
 * array.
 */
package cn.com.talrevex.kjy.base.api.bean.es;

import cn.com.talrevex.kjy.base.api.utils.NumberUtil;
import lombok.Data;
import lombok.EqualsAndHashCode;

import java.util.Arrays;

/**
 * 分页实体
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class PageCriteria extends BaseCriteria {

    private static final long serialVersionUID = 2080018870074562788L;
    private Integer pageIndex = 1;

    private Integer pageSize = 50;

    private Object[] searchAfterObjects;

    /**
     * 获取数据开始位置
     */
    public int getFrom() {
        // Pages at or below 1 start at 0; for example, page 3 with size 20 gives (3-1)*20 = 40.
        return (pageIndex - 1) > 0
                ? (pageIndex - 1) * pageSize
                : 0;
    }

    public PageCriteria() {}

    public void setPageIndex(Integer pageIndex) {
        // Input rejected by NumberUtil.isNullOrLteZero resets the index to page 1.
        if (NumberUtil.isNullOrLteZero(pageIndex)) {
            this.pageIndex = 1;
        } else {
            this.pageIndex = pageIndex;
        }
    }

    public void setPageSize(Integer pageSize) {
        // Input rejected by the same check falls back to the default size of 50.
        if (NumberUtil.isNullOrLteZero(pageSize)) {
            this.pageSize = 50;
        } else {
            this.pageSize = pageSize;
        }
    }

    /**
     * Assigns both fields directly, bypassing the setters' fallback to the defaults.
     */
    public PageCriteria(int pageIndex, int pageSize) {
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }
}
