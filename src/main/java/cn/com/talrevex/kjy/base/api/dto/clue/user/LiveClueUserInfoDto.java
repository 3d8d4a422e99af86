/*
 * Serializable clue user record holding the customer UID, agent phone, nickname and a map of
 * student IDs, with accessors from Lombok @Data.
 */
package cn.com.talrevex.kjy.base.api.dto.clue.user;

import lombok.Data;

import java.io.Serializable;
import java.util.Map;

/**
 * 线索用户信息
 *
 */
@Data
public class LiveClueUserInfoDto implements Serializable {

	private static final long serialVersionUID = -6938266289391954931L;

	//客户UID
	private String bUid;
	
	//代理手机号
	private String aP;
	
	//昵称
	private String nn;
	
	/**
	 * Primitive int, so an unset value reads as 0, not null.
	 */
	private int b;
	
	//学员惟一ID
	private Map<Long, Long> iMap;
}
