/*
 * Holds two string settings, newDataSource and redisKey, used as the values of the db map in
 * MovingDataSourceConfiguration; both stay null until their setters run.
 */
package cn.com.talrevex.kjy.base.api.service.datasource;

public class MovingDbProperties {

	private String newDataSource;

	private String redisKey;

	public String getNewDataSource() {
		return newDataSource;
	}

	public String getRedisKey() {
		return redisKey;
	}

	public void setNewDataSource(String newDataSource) {
		this.newDataSource = newDataSource;
	}

	public void setRedisKey(String redisKey) {
		this.redisKey = redisKey;
	}
}
