/*
 * Spring Boot binds the kjj.datasource.moving properties through these setters: an enable flag and
 * a map of MovingDbProperties keyed by name.
 */
package cn.com.talrevex.kjy.base.api.service.datasource;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties(prefix = "kjj.datasource.moving")
public class MovingDataSourceConfiguration {

	private boolean enable;

	/**
	 * Starts empty, so getDb returns an empty map when nothing is configured.
	 */
	private Map<String,MovingDbProperties> db = new HashMap<>();

	public boolean isEnable() {
		return enable;
	}

	public Map<String, MovingDbProperties> getDb() {
		return db;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	public void setDb(Map<String, MovingDbProperties> db) {
		this.db = db;
	}
}
