/*
 * Tells whether a field is referenced by any mapping relation of a given model and business model.
 * It reads each relation's origin and target dimension fields and returns true at the first
 * relation where either field id equals the given one, logging that id. Otherwise it returns
 * false.
 */
package kd.epm.emr.business.rules.importexport;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.bizmodel.er.IBizModelErMemberRef;
import kd.epm.epbs.common.enums.model.RefBizTypeEnum;

public class MappingRelationBizModelErMemberRef implements IBizModelErMemberRef {
    private static final Log LOG = LogFactory.getLog(MappingRelationBizModelErMemberRef.class);

    @Override
    public Boolean check(long modelId, long bizModel, long filedId, boolean checkRangeRef) {
        // Both the model and the business model must match, and checkRangeRef plays no part in the
        // query.
        QFilter[] filters = new QFilter("model", "=", modelId).and("bizmodel", "=", bizModel).toArray();
        String selectField = "origindimfield.fbasedataid,targetdimfield.fbasedataid";
        String[] selectFields = selectField.split(",");
        DynamicObjectCollection mappings = QueryServiceHelper.query("emr_mapping_relation", selectField, filters);
        for (DynamicObject relation : mappings) {
            // Both selected columns are compared, so a reference on either the origin or the
            // target side counts.
            if (Arrays.stream(selectFields).anyMatch(field -> relation.getLong(field) == filedId)) {
                LOG.info("映射关系引用了字段："+filedId);
                return true;
            }
        }
        return false;
    }

    @Override
    public RefBizTypeEnum getRefBizType() {
        return RefBizTypeEnum.MAPPING_RELATION;
    }
}
