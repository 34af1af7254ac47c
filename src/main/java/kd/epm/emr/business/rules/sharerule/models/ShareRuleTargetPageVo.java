/*
 * Serializable settings of the target tab: the target business model, the target fields, the
 * storage rows, and the handling of source rows that hit nothing. Only two getters add logic,
 * giving defaults for an unset no-hit mode and an unset no-hit-factor list.
 */
package kd.epm.emr.business.rules.sharerule.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 目标页签实体
 *
 */
public class ShareRuleTargetPageVo implements Serializable {

	private static final long serialVersionUID = -4918258399496407387L;
	//目标模型id
	private Long bizModelId;
	//目标字段
	private String field;
	//目标字段 多选 从-》到
	private List<Long> fieldIdList;
	//目标行配置
	private List<ShareRuleTargetStoragePageVo> shareRuleTargetStoragePageVoList;
	//未命中配置 不返回数据集：0(默认) 返回数据集：1
	private String keepNoHitSourceData;
	//命中目标未命中因子规则
    private List<ShareRuleTargetStoragePageVo> noHitFactorStoragePageVoList;

    public Long getBizModelId() {
		return bizModelId;
	}
	public void setBizModelId(Long bizModelId) {
		this.bizModelId = bizModelId;
	}
	public String getField() {
		return field;
	}
	public void setField(String field) {
		this.field = field;
	}
	public List<Long> getFieldIdList() {
		return fieldIdList;
	}
	public void setFieldIdList(List<Long> fieldIdList) {
		this.fieldIdList = fieldIdList;
	}
	/**
	 * The accessor names use ShareRuleStoragePageVoList, while the field they read and write is
	 * shareRuleTargetStoragePageVoList.
	 */
	public List<ShareRuleTargetStoragePageVo> getShareRuleStoragePageVoList() {
		return shareRuleTargetStoragePageVoList;
	}
	public void setShareRuleStoragePageVoList(List<ShareRuleTargetStoragePageVo> shareRuleTargetStoragePageVoList) {
		this.shareRuleTargetStoragePageVoList = shareRuleTargetStoragePageVoList;
	}

	/**
	 * An unset value reads as "0", the default that returns no dataset for unmatched source data.
	 */
	public String getKeepNoHitSourceData() {
		return keepNoHitSourceData == null ? "0" : keepNoHitSourceData;
	}

	public void setKeepNoHitSourceData(String keepNoHitSourceData) {
		this.keepNoHitSourceData = keepNoHitSourceData;
	}

	/**
	 * When unset, each call returns a new empty list, so items added to it are not kept in this
	 * object.
	 */
	public List<ShareRuleTargetStoragePageVo> getNoHitFactorStoragePageVoList() {
		return noHitFactorStoragePageVoList == null ? new ArrayList<>() : noHitFactorStoragePageVoList;
	}
	public void setNoHitFactorStoragePageVoList(
			List<ShareRuleTargetStoragePageVo> noHitFactorStoragePageVoList) {
		this.noHitFactorStoragePageVoList = noHitFactorStoragePageVoList;
	}

}
