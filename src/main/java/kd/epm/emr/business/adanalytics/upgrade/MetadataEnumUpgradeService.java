/*
 * Upgrade step that regenerates business-model metadata for routed forms. It reads every metadata
 * route row with type "0" and uses its sourceid as a business-model id to look up the model field
 * in emr_bizmodel. It then passes each model id, that business-model id and the route's entityid
 * form id to updateFilter. Regeneration runs through BizModelMetadataOp.gen(true), and only when
 * MetadataDao.checkNumber returns true for the form id.
 */
package kd.epm.emr.business.adanalytics.upgrade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.bizmodel.BizModelMetadataOp;
import kd.epm.epbs.common.IUpgrade;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 元数据联动枚举升级
 */
public class MetadataEnumUpgradeService implements IUpgrade {

    public static final String FORM_ID = "epbs_metadata_route";

    private static final Log log = LogFactory.getLog(MetadataEnumUpgradeService.class);

    @Override
    public EpbsOperationResult excute() {

        QFilter qFilter = new QFilter("type", "in", "0");
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(FORM_ID, "sourceid,entityid", qFilter.toArray());

        // When no routes match, nothing is regenerated, but a result is still returned.
        if (CollectionUtils.isNotEmpty(dynamicObjectCollection)) {

            for (DynamicObject dyo : dynamicObjectCollection) {
                String dynFormId = dyo.getString("entityid");
                Long bizModelId = dyo.getLong("sourceid");
                QFilter bizModelFilter = new QFilter("id", "=",bizModelId);
                DynamicObjectCollection bizModelDyos = QueryServiceHelper.query("emr_bizmodel","model",bizModelFilter.toArray());
                if (CollectionUtils.isNotEmpty(bizModelDyos)) {
                    for (DynamicObject obj : bizModelDyos) {
                        Long modelId = obj.getLong("model");
                        updateFilter(modelId,bizModelId,dynFormId);
                    }
                }
            }
        }
        // A fresh EpbsOperationResult is returned whatever happened for each model, because
        // failures in updateFilter are only logged.
        return new EpbsOperationResult();
    }

    /**
     * 表单元数据存在时重新生成业务模型元数据
     */
    private  void updateFilter(Long modelId, Long bizModelId, String dynFormId) {
        // Skips any call whose ids fail LongUtil.isvalidLong or whose form id is empty.
        if (LongUtil.isvalidLong(modelId) && LongUtil.isvalidLong(bizModelId) && StringUtils.isNotEmpty(dynFormId)) {
            try {
                if (StringUtils.isNotEmpty(dynFormId)) {
                    boolean exist = MetadataDao.checkNumber(dynFormId);
                    if (exist) {
                        BizModelMetadataOp op = new BizModelMetadataOp(modelId, bizModelId);
                        op.gen(true);
                    }
                }
            } catch (Exception e) {
                // Each failure is logged with its ids and then swallowed, so one failing model
                // does not stop the remaining routes.
                log.error("EMR MetadataEnumUpgradeService updateFilter() fail, modelId: " + modelId + ", bizmodelId: " + bizModelId
                        + ",dynFormId: " + dynFormId + ", error message: " + e);
            }
        }
    }


}
