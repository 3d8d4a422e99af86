/*
 * Empty serializable root shared by the paging, query and sort criteria types.
 */
package cn.com.talrevex.kjy.base.api.bean.es;

import java.io.Serializable;

public abstract class BaseCriteria implements Serializable {

}
