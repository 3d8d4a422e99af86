/*
 * Names how a query criterion combines with others in a boolean query.
 */
package cn.com.talrevex.kjy.base.api.bean.es;

/**
 * ElasticSearch/OpenSearch 匹配模式
 */
public enum EsMatchMode {
    MUST,
    MUST_NOT,
    SHOULD,
    FILTER;
}
