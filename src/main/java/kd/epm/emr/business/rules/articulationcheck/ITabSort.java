/*
 * Describes how a report submission carrier sorts its tabs, by entity or by template, with
 * SortEnum pairing each mode to the entity number it uses. Implementations derive a tab key,
 * entity and template from the pair passed in.
 */
package kd.epm.emr.business.rules.articulationcheck;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

import kd.epm.epbs.common.util.Pair;

/**
 * 模型：报表填报任务模型排序
 *
 */
public interface ITabSort extends Serializable{

	public static enum SortEnum{
		
		/**按主体排序*/
		SORT_ENT("emr_structofentity"),
		
		/**按模板排序*/
		SORT_TEMPLATE("emr_templateentity");
		@JsonProperty
		private String entityNumber;

		public String getEntityNumber() {
			return entityNumber;
		}

		private SortEnum(String entityNumber) {
			this.entityNumber = entityNumber;
		}
		
		
	}
	
	/**
	 * 排序标识
	 * @param p
	 */
	public String getTabKey(Pair<Object,Object> p);
	
	/**
	 * 获取排序校验方式
	 */
	public SortEnum getTabSort();
	
	/**
	 * 获取主体
	 * @param p
	 */
	public Object getEntityPK(Pair<Object,Object> p);

	/**
	 * 获取模板
	 * @param p 
	 */
	public Object getTemplatePK(Pair<Object,Object> p);
	

}
