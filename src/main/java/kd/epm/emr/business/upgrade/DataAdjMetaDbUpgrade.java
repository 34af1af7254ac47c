/*
 * Brings the data adjustment entry form and table of each business model in line with the model's
 * non-dimension fields. For each model, updateMetaAndDb reads the route bean and cached model and
 * compares numeric and string fields against the entry form metadata. When any field differs it
 * rebuilds the form and table, then alters the table columns through a stored procedure. excute
 * goes on after a model fails and returns all failures in one message.
 */
package kd.epm.emr.business.upgrade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.dataadjust.helper.DataAdjustCustomFormHelper;
import kd.epm.emr.common.dataadjust.model.DataAdjustRouteBean;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.IUpgrade;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.form.CustomizedFormBuilder;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.EpbsOperationResult;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

public class DataAdjMetaDbUpgrade implements IUpgrade {

    protected static final WatchLogger logger = EpbsLogFactory.getWatchLogInstance(DataAdjMetaDbUpgrade.class);

    /**
     * The arguments are table name and column name, both upper-cased; numeric columns are altered
     * to a non-null decimal type.
     */
    private static final String ALERT_FIELD_NUMBER_TEMPLATE =
            "EXEC p_AlterColumn '%s', '%s', 'DECIMAL(23,10)', 'NOT NULL', '1111', '0';";
    /**
     * The third argument is the configured field size, so a field of size 200 becomes a non-null
     * VARCHAR(200).
     */
    private static final String ALERT_FIELD_STRING_TEMPLATE =
            "EXEC p_AlterColumn '%s', '%s', 'VARCHAR(%s)', 'NOT NULL', '0100', ''' ''';";

    /**
     * 校验数据模型非维度字段与元数据是否一致，不一致时更新元数据及物理表
     */
    @Override
    public EpbsOperationResult excute() {
        // An empty filter array loads every business model.
        DynamicObjectCollection bizModelDoc = QueryServiceHelper.query(
                "emr_bizmodel", "id,number,model.id", new QFilter[]{});
        StringBuilder error = new StringBuilder();
        for (DynamicObject dyn : bizModelDoc) {
            // Each model runs in its own try, so a failure is recorded and the loop moves on to
            // the next model.
            try {
                updateMetaAndDb(dyn);
            } catch (Exception e) {
                // Each failure adds the model id and number, e.g. 101--BM01:, followed by its
                // stack trace on the next line.
                error.append(dyn.getLong("id")).append("--")
                        .append(dyn.getString("number"))
                        .append(":").append("\n");
                error.append(ThrowableHelper.toString(e)).append("\n");
            }
        }
        if (error.length() > 0) {
            return new EpbsOperationResult(false, error.toString());
        }
        return new EpbsOperationResult();
    }

    /**
     * Returns without change when the model has no route bean, is not in the cache, has no numeric
     * or string non-dimension fields, or its entry form metadata cannot be found.
     */
    private static void updateMetaAndDb(DynamicObject dyn) {
        DataAdjustRouteBean routeBean = DataAdjustCustomFormHelper
                .queryRouteBean(dyn.getLong("model.id"), dyn.getLong("id"));
        if (routeBean == null) {
            return;
        }
        Optional<Collection<IBizModelDim>> optional = Optional
                .ofNullable(EmrModelCacheHelper.get(routeBean.getModelId()))
                .map(e -> e.getBizModelById(routeBean.getBizModelId()))
                .map(BizModelBean::getBizModelDimCollection);
        if (!optional.isPresent()) {
            return;
        }

        List<String> numTypeFieldNumbers = new ArrayList<>(16);
        List<IBizModelDim> numTypeFieldStrings = new ArrayList<>(16);
        // Only fields without a dimension id are checked; numeric fields are kept as lower-cased
        // numbers, string fields as whole objects so their size is available later.
        optional.get().stream()
                .filter(e -> IDUtils.isNull(e.getDimensionId())).forEach(e -> {
                    if (BizModelErDataTypeEnum.NUMBER == e.getDataType()) {
                        numTypeFieldNumbers.add(e.getNumber().toLowerCase(Locale.ENGLISH));
                    }
                    if (BizModelErDataTypeEnum.STRING == e.getDataType()) {
                        numTypeFieldStrings.add(e);
                    }
                });
        if (CollectionUtils.isEmpty(numTypeFieldNumbers)
                && CollectionUtils.isEmpty(numTypeFieldStrings)) {
            return;
        }
        String metaId = MetadataDao.getIdByNumber(routeBean.getEntryFormNum(),
                MetaCategory.Entity);
        if (StringUtils.isBlank(metaId)) {
            return;
        } else {
            EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readMeta(
                    metaId, MetaCategory.Entity);
            if (entityMetadata == null) {
                return;
            }
            // A numeric field needs updating when the form has it with a database type other than
            // 3; a field missing from the form does not trigger a rebuild.
            boolean isNeedUpdateNumber = numTypeFieldNumbers.stream()
                    .map(e1 -> entityMetadata.getFieldByKey(DataAdjustCustomFormHelper.
                            getFieldKey(e1)))
                    .anyMatch(e -> e != null && 3 != e.getFieldDBType());
            // A string field needs updating when the form has it as a text field whose max length
            // differs from the configured field size.
            boolean isNeedUpdateString = numTypeFieldStrings.stream()
                    .anyMatch(e -> {
                        Field<?> field = entityMetadata.getFieldByKey(DataAdjustCustomFormHelper.
                                getFieldKey(e.getNumber().toLowerCase(Locale.ENGLISH)));
                        if (field instanceof TextField) {
                            return ((TextField) field).getMaxLength() != e.getFieldSize();
                        }
                        return false;
                    });
            if (isNeedUpdateNumber || isNeedUpdateString) {
                //更新元数据
                //重新发布自定义表单
                CustomizedFormBuilder.deleteCustomizedForm(routeBean.getEntryFormNum());
                // The entry form is deleted first and then rebuilt, with its table, from the route
                // bean, so the metadata matches the current field settings before any column is
                // altered.
                DataAdjustCustomFormHelper.buildEntryCustomizedFormAndTable(routeBean);
            }
            if (isNeedUpdateNumber) {
                // Every numeric field is altered, not only the ones found different; an exception
                // here is not caught and reaches excute, which records the model as failed.
                for (String fieldNumber : numTypeFieldNumbers) {
                    String sql = String.format(ALERT_FIELD_NUMBER_TEMPLATE,
                            routeBean.getEntryTable().toUpperCase(Locale.ENGLISH),
                            DataAdjustCustomFormHelper.getTableFieldName(DataAdjustCustomFormHelper.
                                    getFieldKey(fieldNumber))
                                    .toUpperCase(Locale.ENGLISH));
                    DB.execute(DBRoute.of(entityMetadata.getDBRouteKey()), sql);
                }
            }
            if (isNeedUpdateString) {
                for (IBizModelDim bizModelDim : numTypeFieldStrings) {
                    String sql = String.format(ALERT_FIELD_STRING_TEMPLATE,
                            routeBean.getEntryTable().toUpperCase(Locale.ENGLISH),
                            DataAdjustCustomFormHelper.getTableFieldName(DataAdjustCustomFormHelper.
                                    getFieldKey(bizModelDim.getNumber().toLowerCase(Locale.ENGLISH)))
                                    .toUpperCase(Locale.ENGLISH),
                            bizModelDim.getFieldSize());
                    // Each string column is altered in its own try, so a failure is only logged
                    // and the remaining columns are still altered.
                    try {
                        DB.execute(DBRoute.of(entityMetadata.getDBRouteKey()), sql);
                    } catch (Exception e) {
                        logger.error("升级更改字段长度失败，bizModelNumber="
                                + bizModelDim.getBizModelBean().getNumber()
                                + ", fieldNumber=" + bizModelDim.getNumber() + ", sql=" + sql, e);
                    }

                }
            }
        }
    }


}
