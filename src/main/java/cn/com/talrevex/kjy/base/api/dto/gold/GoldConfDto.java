/*
 * Serializable gold_conf record giving an activation status and a client type, with accessors from
 * Lombok @Data.
 */
package cn.com.talrevex.kjy.base.api.dto.gold;

import lombok.Data;

import java.io.Serializable;

/**
 * gold_conf
 *
 */
@Data
public class GoldConfDto implements Serializable {

	private static final long serialVersionUID = -1634983599394156970L;

	/**
	 * 0:未开通；
	 * 1：已开通,且没有过期；
	 * 2：已开通，但已经过期
	 */
	private Integer status;

	//客户端类型
	private Integer clientTypeId;


}
