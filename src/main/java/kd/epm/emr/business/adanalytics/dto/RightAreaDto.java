/*
 * Holds the right-side area of a template with both model forms at once, a multi-model and a
 * single-model parameter object, plus a type string for choosing between them. Both objects start
 * as empty instances, and changing type does not clear the one left unused.
 */
package kd.epm.emr.business.adanalytics.dto;

import java.io.Serializable;

/**
 * Description: 右侧区域的转换对象
 *
 */
public class RightAreaDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 模版分类 -1 未设置 0为对多 1为单
     */
    private String type = "-1";

    /**
     * 多报表模型
     */
    private MuiltModelParam muiltModelParam = new MuiltModelParam();

    /**
     * 单报表模型
     */
    private RelationModelParam relationModelParam = new RelationModelParam();


    /**
     * Returns the stored text as is, so comparisons need String equality rather than numeric
     * checks.
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public MuiltModelParam getMuiltModelParam() {
        return muiltModelParam;
    }

    public void setMuiltModelParam(MuiltModelParam muiltModelParam) {
        this.muiltModelParam = muiltModelParam;
    }

    public RelationModelParam getRelationModelParam() {
        return relationModelParam;
    }

    public void setRelationModelParam(RelationModelParam relationModelParam) {
        this.relationModelParam = relationModelParam;
    }
}
