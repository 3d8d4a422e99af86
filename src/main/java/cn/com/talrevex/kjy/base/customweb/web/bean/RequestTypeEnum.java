package cn.com.talrevex.kjy.base.customweb.web.bean;

/**
 * 请求类型，目前仅作为 ControllerMappingHandler 的字段类型
 */
public enum RequestTypeEnum {
}
