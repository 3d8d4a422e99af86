/*
 * Serializable agent business card record with short-named fields; Lombok @Data generates getters,
 * setters, equals, hashCode and toString.
 */
package cn.com.talrevex.kjy.base.api.dto.clue.agent;

import lombok.Data;

import java.io.Serializable;
import java.util.Map;

/**
 * 名片
 *
 */
@Data
public class AgentCardDto implements Serializable {

	/**
	 * A fixed serial version keeps serialized forms compatible after recompiling.
	 */
	private static final long serialVersionUID = 6906681474185518731L;

	//负责区域
	private String a;
	
	//姓名
	private String n;
	
	//工号
	private String jn;
	
	//微信二维码
	private String wq;

	//手机号
	private String p;
	
	//惟一ID
	private Long uId;
	
	//教育机构的通用标签信息
	private Map<Long, String> tMap;

}
