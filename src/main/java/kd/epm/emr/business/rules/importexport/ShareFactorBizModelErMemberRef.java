/*
 * Checks whether any share factor under a model and business model refers to a given
 * business-model field. check queries the factor rows, turns the field id into a dimension id
 * through RuleUtil, then asks RuleHelper.quoteField whether any selected column's text quotes that
 * id, returning true at the first hit. getRefBizType tags these results as share-factor
 * references.
 */
package kd.epm.emr.business.rules.importexport;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.epbs.business.model.bizmodel.er.IBizModelErMemberRef;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

//分摊因子对业务模型字段的引用检查
public class ShareFactorBizModelErMemberRef implements IBizModelErMemberRef {

    private final static Log LOG = LogFactory.getLog(ShareFactorBizModelErMemberRef.class);

    @Override
    public Boolean check(long modelId, long bizModel, long filedId, boolean checkRangeRef) {
        QFilter[] filters = new QFilter("model", "=", modelId).and("bizmodel", "=", bizModel).toArray();
        //注意：查询字段新增后，请修改如下字段集合
        String selectField = "field,factor,emr_sharefactor_dimfield.beanid,datarange";
        // The same comma list drives both the query and the per-column scan below, so every
        // queried column is also searched.
        String[] selectFields = selectField.split(",");
        DynamicObjectCollection factors = QueryServiceHelper.query("emr_sharefactor_entity", selectField, filters);
        long newFiledId = RuleUtil.getDimensionIdByFieldId(modelId, bizModel, filedId);
        for (DynamicObject factor : factors) {
            // The id is turned into a string because quoteField matches it against each column's
            // stored text.
            boolean anyMatch = Arrays.stream(selectFields).anyMatch(field -> RuleHelper.quoteField(factor.getString(field), "" + newFiledId, ""));
            if (anyMatch) {
                LOG.info("分摊因子引用了字段：" + filedId);
                return true;
            }
        }
        return false;
    }

    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.SHAREFACTOR;
    }
}
