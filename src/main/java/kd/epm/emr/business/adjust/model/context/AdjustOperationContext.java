/*
 * Operation-time context that adds an entity dimension id, an entity view id, a source type, an
 * operation type, a currency id and a special sign to AbstractContext. It is cloneable, so a
 * caller can copy the context and change the copy's fields or properties without affecting the
 * original's property map.
 */
package kd.epm.emr.business.adjust.model.context;

import java.io.Serializable;
import java.util.HashMap;

import kd.epm.emr.common.adjust.enums.AdjustHeadSourceTypeEnum;
import kd.epm.emr.common.adjust.enums.AdjustOperationTypeEnum;

/**
 * 调整上下文信息
 *
 */
public class AdjustOperationContext extends AbstractContext implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    private String specialSign;

    //实体维度ID
    private long entityDimId;

    //实体视图ID
    private long entityViewId;

    //源数据类型
    private AdjustHeadSourceTypeEnum sourceTypeEnum;

    //调整操作类型
    private AdjustOperationTypeEnum operTypeEnum;
    /**
     * 币别
     */
    private long currencyId;



    /**
     * Until setBizModelId is called, biz model lookups use id 0, and scenario, year and period
     * stay 0 as well.
     */
    public AdjustOperationContext(long modelId) {
        super(modelId);
    }

    public AdjustOperationContext(long modelId, long sceneId, long fyId, long periodId) {
        super(modelId, sceneId, fyId, periodId);
    }

    public long getEntityDimId() {
        return entityDimId;
    }

    public void setEntityDimId(long entityDimId) {
        this.entityDimId = entityDimId;
    }

    public void setSourceTypeEnum(AdjustHeadSourceTypeEnum sourceTypeEnum) {
        this.sourceTypeEnum = sourceTypeEnum;
    }

    public AdjustHeadSourceTypeEnum getSourceTypeEnum() {
        return sourceTypeEnum;
    }

    public void setOperTypeEnum(AdjustOperationTypeEnum operTypeEnum) {
        this.operTypeEnum = operTypeEnum;
    }

    public AdjustOperationTypeEnum getOperTypeEnum() {
        return operTypeEnum;
    }

    public long getEntityViewId() {
        return entityViewId;
    }

    public void setEntityViewId(long entityViewId) {
        this.entityViewId = entityViewId;
    }

    @Override
    public AdjustOperationContext clone(){
        try {
            // Object.clone copies the fields shallowly, so the cached biz model bean and the enum
            // references are shared with the original.
            AdjustOperationContext adjustOperationContext = (AdjustOperationContext) super.clone();
            // The clone gets its own property map, so properties set on it leave this context unchanged.
            adjustOperationContext._properties = new HashMap<>(_properties);
            return adjustOperationContext;
        } catch (CloneNotSupportedException e) {
            // This class implements Cloneable, so super.clone does not throw here and reaching
            // this line would break that assumption.
            throw new AssertionError();
        }
    }

    public String getSpecialSign() {
        return specialSign;
    }

    public void setSpecialSign(String specialSign) {
        this.specialSign = specialSign;
    }

    public long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }
}
