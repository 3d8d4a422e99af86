/*
 * Abstract serializable base carrying search-hit metadata (document id, index, type and score),
 * with Lombok accessors and toString.
 */
package cn.com.talrevex.kjy.base.api.bean.es;

import lombok.Data;
import lombok.ToString;

import java.io.Serializable;

/**
 * ES基础信息信息
 */
@Data
@ToString
public abstract class BaseEsBean implements Serializable {

    private static final long serialVersionUID = -3734507044401117999L;
    private Long _id;
    private String _index;
    private String _type;
    private int _score;
}
