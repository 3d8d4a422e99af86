/*
 * Serializable red packet claim record pairing a configuration ID with the way the packet was
 * received; Lombok @Data generates the accessors.
 */
package cn.com.talrevex.kjy.base.api.dto.clue.red;

import lombok.Data;

import java.io.Serializable;

/**
 * 红包领取记录
 *
 */
@Data
public class LiveRedRecordDto implements Serializable {

	private static final long serialVersionUID = -7618145465536557924L;

	private Long confId;

	//领取方式: 1,手机分享; 2,微信自留; 3,微信分享
	private Integer receiveType;
}
