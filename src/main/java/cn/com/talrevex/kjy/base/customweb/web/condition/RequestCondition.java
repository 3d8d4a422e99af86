package cn.com.talrevex.kjy.base.customweb.web.condition;

import cn.com.talrevex.kjy.base.customweb.web.bean.KjjHttpRequest;

import org.springframework.lang.Nullable;

/**
 * 请求匹配规则，根据辅助条件过滤一批匹配的规则
 */
public interface RequestCondition<T> {
    /**
     * 组合两类请求，通常是将两个RequestCondition合并成一个
     * 用于Class级别的RequestCondition和方法级别的RequestCondition进行合并
     */
    T combine(T other);

    /**
     * 判断请求是否满足条件
     */
    @Nullable
    boolean getMatchingCondition(KjjHttpRequest request);

    /**
     * 用于一批候选项的排序，用于给出最接近的请求规则
     */
    int compareTo(T other, KjjHttpRequest source);
}
