/*
 * Adds a change-record column to the Excel export of members. For the "bizchangerds" column it
 * renders each entity change record as "typeNumber|effectiveDate|expiryDate;" and defers every
 * other column to the base helper. When a member has no stored records, a single record of the
 * initial newly-added type is synthesized from the row's creation time. This string is the same
 * shape that the import side splits on ";" and "|".
 */
package kd.epm.emr.business.model.member.export;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.epm.emr.business.invest.changetype.ChangeTypeModel;
import kd.epm.emr.business.invest.changetype.InvChangeTypeHelper;
import kd.epm.emr.common.invest.InvChangeTypeEnum;
import kd.epm.emr.common.model.bean.EntityChangeRd;
import kd.epm.emr.common.model.cache.EntityChangeCache;
import kd.epm.emr.common.model.cache.EntityChangeCacheHelper;
import kd.epm.epbs.business.model.view.context.MemberContext;
import kd.epm.epbs.formplugin.model.export.MemberExcelExportHelper;

public class EmrMemberExcelExportHelper extends MemberExcelExportHelper {

    /**
     * Every rendered date uses this dash pattern, which matches the day format the import side
     * parses effective dates with.
     */
    private SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    protected String getShowValue(Row rowData, String columnNum, MemberContext context) {
        if ("bizchangerds".equals(columnNum)) {
            // Change records come from the per-dimension cache and are keyed by the member row's
            // id.
            EntityChangeCache entityChangeCache = EntityChangeCacheHelper.get(context.getDimensionId());
            List<EntityChangeRd> changeRdList = entityChangeCache.getEntityChangeRdList(rowData.getLong("id"));

            // This map is keyed by change-type id and is used to turn each record's id into its
            // printable number.
            Map<Long, ChangeTypeModel> changeTypeModels = InvChangeTypeHelper.getChangeTypeModels(context.getModel().getId());

            // 刚新增
            if (changeRdList == null || changeRdList.isEmpty()) {
                changeRdList = new ArrayList<>(10);
                // This second map is keyed by the enum's string value rather than by id. It is
                // used only to find the initial newly-added type. If that type is not configured,
                // the list stays empty and the cell is blank.
                Map<String, ChangeTypeModel> invChangeTypeModel = InvChangeTypeHelper.getInvChangeTypeModel(context.getModel().getId());
                ChangeTypeModel changeTypeModel = invChangeTypeModel.get(InvChangeTypeEnum.initNewlyAdded.getValue());
                if (changeTypeModel != null) {
                    changeRdList.add(new EntityChangeRd(changeTypeModel.getId(), rowData.getDate("createtime")));
                }
            }

            StringBuilder stringBuilder = new StringBuilder();
            for (EntityChangeRd entityChangeRd : changeRdList) {
                long changeTypeId = entityChangeRd.getChangeTypeId();
                ChangeTypeModel changeTypeModel = changeTypeModels.get(changeTypeId);
                // Records whose type id is unknown to the model are dropped silently rather than
                // failing the whole export.
                if (changeTypeModel != null) {
                    stringBuilder.append(changeTypeModel.number()).append("|")
                            .append(dataFormat.format(entityChangeRd.getBizEffDate())).append("|");
                    // An open-ended record produces "number|date|;". The trailing empty field
                    // vanishes when the import splits on "|", so it still counts as two parts.
                    if (entityChangeRd.getBizExpDate() != null) {
                        stringBuilder.append(dataFormat.format(entityChangeRd.getBizExpDate()));
                    }
                    stringBuilder.append(";");
                }
            }
            // Empty when no record resolved to a known type.
            return stringBuilder.toString();
        }
        return super.getShowValue(rowData, columnNum, context);
    }
}
