package cn.com.talrevex.kjy.base.api.bean.es;

/**
 * ElasticSearch/OpenSearch 查询模式
 */
public enum EsQueryMode {
    //原样查询   select xxx where fff='ggg'
    TERM_QUERY,
    //原样查询   select xxx where fff in (ggg) 可以针对某个字段查询in(xx,xx)
    TERMS_QUERY,
    //模糊查询,select xxx where fff like ggg
    MATCH_QUERY,
    //模糊查询，非句子拆成词组，句子整体查询 select xxx where fff like ggg*
    WILDCARD_QUERY,
    //多字段匹配 select xxx where xx =ddd and (field1='dd',field2='ww')
    SHOULD_BOOL_QUERY,
    //分词搜索，所有关键词匹配到
    ANALYZER_AND_QUERY,
    //分词搜索，所有关键词匹配到,词库最细细分
    ANALYZER_MAX_WORD_AND_QUERY,
    //分词搜索，任意关键字匹配到
    ANALYZER_OR_QUERY,
    //小于的查询 相当于sql lt
    LT_QUERY,
    //大于的查询 相当于sql gt
    GT_QUERY,
    //小于等于的查询 相当于sql lte
    LT_EQUALS_QUERY,
    //大于等于的查询 相当于sql gte
    GT_EQUALS_QUERY,
    //带有权重的highlight 权重:选用MUST_NOT则不计分；草根先学
    GRASS_CONTENT_SEARCH_QUERY,
    //草根定时
    TIME_TIMING_CONTENT_SEARCH_QUERY,
    //短语查询
    CONTENT_SEARCH_QUERY_MATCH_PHRASE,
    //存在查询
    EXIST;
}
