// Stand-in for the host platform: work that other modules do when a business model is enabled.
package kd.epm.epbs.business.model.bizmodel.muitlref;

public interface IBizModelMuitlEnableRef {
    BizModelMuitlRefResult execute(Long modelId, Long bizModelId, BizModelMuitlRefParam param);
}
