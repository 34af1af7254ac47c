/*
 * Converts between imported Excel rows, their value objects and stored entity members, covering
 * the change-record entries. toMember parses the cell text into ExcelEntityChangeRd items and
 * chains their expiry dates, using the context's change-type map keyed by number. toMemberObject
 * then writes those items onto the member's "bizchangerds" entries, or resets them to the default
 * type when none were given. Both steps rely on the EmrSaveMemberContext that the constructor
 * requires.
 */
package kd.epm.emr.business.model.member.impor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.analysis.AnalysisDateUtil;
import kd.epm.emr.business.invest.changetype.ChangeTypeModel;
import kd.epm.emr.business.model.member.EntityChangeRdUtil;
import kd.epm.epbs.business.model.view.bean.utils.EntityMemberVoUtils;
import kd.epm.epbs.business.model.view.bean.vo.EntityMemberExcelVO;
import kd.epm.epbs.business.model.view.bean.vo.MemberExcelVO;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.util.DateTimeUtils;

public class EmrEntityMemberVoUtils extends EntityMemberVoUtils {


    public EmrEntityMemberVoUtils(EmrSaveMemberContext context) {
        super(context);
    }

    @Override
    protected EmrSaveMemberContext getContext() {
        return (EmrSaveMemberContext)super.getContext();
    }

    @Override
    public EntityMemberExcelVO createExcelVo() {
        // Makes the base conversion produce the subtype that can carry change records, which the
        // casts in toMember and toMemberObject depend on.
        return new EmrEntityMemberExcelVO();
    }

    @Override
    public String getFields() {
        String fields = super.getFields();
        // Loads the creation time and every change-record entry field with the member, so existing
        // entries can be reused when saving.
        fields += ",createtime,bizchangerds,bizchangerds.changetype,"
                + "bizchangerds.bizeffdate,"
                + "bizchangerds.bizexpdate,"
                + "bizchangerds.bizmodifytime,"
                + "bizchangerds.bizmodifier";
        return fields;
    }

    @Override
    public EntityMemberExcelVO toMember(int index, Map<String, Object> rowData) {
        EmrEntityMemberExcelVO member = (EmrEntityMemberExcelVO) super.toMember(index, rowData);
        Map<String, ChangeTypeModel> invChangeTypeModel = getContext().getInvChangeTypeModel();

        if (member != null) {
            String bizChangeRdsStr = (String) rowData.get("bizchangerds");
            if (bizChangeRdsStr != null) {
                // String.split drops trailing empty strings, so the ";" that export writes after
                // the last record does not create an empty entry.
                String[] bizChangeRds = bizChangeRdsStr.split(";");
                List<ExcelEntityChangeRd> changeRdList = new ArrayList<>(bizChangeRds.length);

                ExcelEntityChangeRd lastEntityChangeRd = null;
                for (String bizChangeRd : bizChangeRds) {
                    String[] split = bizChangeRd.split("\\|");
                    // Accepts "code|effectiveDate" or "code|effectiveDate|expiryDate". A third
                    // part passes this check but is never read, because expiry dates are derived
                    // from the following record.
                    if (split.length != 2 && split.length != 3) {
                        throw new KDBizException(String.format(ResManager.loadKDString("业务变更记录格式错误，正确的格式为“变动类型编码|生效日期;”，例如“%s”。",
                                "EmrEntityMemberVoUtils_1", "epm-emr-business", new Object[0]), "BD001|2025-05-05;"));
                    }

                    // Lookup is by change-type number, the same value the export writes.
                    ChangeTypeModel changeTypeModel = invChangeTypeModel.get(split[0]);
                    if (changeTypeModel == null) {
                        throw new KDBizException(String.format(ResManager.loadKDString("编码为“%s”的变动类型不存在。",
                                "EmrEntityMemberVoUtils_2", "epm-emr-business", new Object[0]), split[0]));
                    }

                    // A fresh formatter is taken for each record.
                    SimpleDateFormat dataFormat = AnalysisDateUtil.getSimpleDateFormatDash();
                    Date bizEffDate;
                    try {
                        bizEffDate = dataFormat.parse(split[1]);
                    } catch (ParseException e) {
                        throw new KDBizException(String.format(ResManager.loadKDString("生效日期格式错误，正确的格式为：“%s”。",
                                "EmrEntityMemberVoUtils_3", "epm-emr-business", new Object[0]), "yyyy-MM-dd"));
                    }

                    ExcelEntityChangeRd changeRd = new ExcelEntityChangeRd(changeTypeModel.getId(), bizEffDate);
                    changeRd.setChangeTypeModel(changeTypeModel);

                    // For a cell "A|d1;B|d2", A gets its expiry from d2 via getDayBefore and B
                    // stays open-ended. This means records are expected in effective-date order.
                    if (lastEntityChangeRd != null) {
                        // 根据生效日期设置失效日期
                        lastEntityChangeRd.setBizExpDate(DateTimeUtils.getDayBefore(changeRd.getBizEffDate()));
                    }
                    lastEntityChangeRd = changeRd;
                    changeRdList.add(changeRd);
                }

                // Validation runs over the whole chained list, after every expiry date has been
                // set.
                EntityChangeRdUtil.checkChangeType(changeRdList);
                // Only reached when the cell was present. A null list means "not given" to
                // toMemberObject.
                member.setChangeRdList(changeRdList);
            }
        }

        return member;
    }

    @Override
    public DynamicObject toMemberObject(MemberExcelVO excelVO, Map<Object, DynamicObject> updateObjects) {

        DynamicObject memberObject = super.toMemberObject(excelVO, updateObjects);

        if (memberObject != null) {
            EmrEntityMemberExcelVO emrExcelVo = (EmrEntityMemberExcelVO) excelVO;

            List<ExcelEntityChangeRd> changeRdList = emrExcelVo.getChangeRdList();

            DynamicObjectCollection dynamicObjectCollection = memberObject.getDynamicObjectCollection("bizchangerds");

            if (changeRdList != null && !changeRdList.isEmpty()) {

                // Drops surplus stored entries from the end so that the stored count equals the
                // imported count.
                while (dynamicObjectCollection.size() > changeRdList.size()) {
                    dynamicObjectCollection.remove(dynamicObjectCollection.size() - 1);
                }

                // 分录列表对比
                for (int i = 0; i < changeRdList.size(); i++) {
                    // Entries are matched by position: existing rows are overwritten in place and
                    // missing ones are appended.
                    DynamicObject defaultDy = dynamicObjectCollection.size() > i
                            ? (DynamicObject) dynamicObjectCollection.get(i)
                            : dynamicObjectCollection.addNew();
                    ExcelEntityChangeRd excelEntityChangeRd = changeRdList.get(i);
                    defaultDy.set("changetype", excelEntityChangeRd.getChangeTypeId());
                    defaultDy.set("bizeffdate", excelEntityChangeRd.getBizEffDate());
                    defaultDy.set("bizexpdate", excelEntityChangeRd.getBizExpDate());
                    // Every written entry is stamped with the context's time and user, whether or
                    // not its values changed.
                    defaultDy.set("bizmodifytime", getContext().getTime());
                    defaultDy.set("bizmodifier", getContext().getUserId());
                }
            } else {
                // An absent or empty list discards every stored entry and leaves only the default
                // change type.
                dynamicObjectCollection.clear();
                EntityChangeRdUtil.addDefaultChangeType(getContext().getModelCache(), DimTypeEnum.Entity, memberObject);
            }

        }

        return memberObject;
    }

}
