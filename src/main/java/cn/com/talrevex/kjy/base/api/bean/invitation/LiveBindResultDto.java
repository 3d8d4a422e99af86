/*
 * Serializable data holder with four fields and no logic of its own; Lombok generates its getters,
 * setters, equals, hashCode and toString.
 */
package cn.com.talrevex.kjy.base.api.bean.invitation;

import lombok.Data;

import java.io.Serializable;

@Data
public class LiveBindResultDto implements Serializable {
    /**
     * A fixed serial version keeps serialized forms readable across recompiles while the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 6233280393931443781L;

    /**
     * accountId
     */
    private Long             aId;

    /**
     * 商品ID
     */
    private Long             iId;


    /**
     * 别名
     */
    private String           a;

    /**
     * 昵称
     */
    private String           n;
}
