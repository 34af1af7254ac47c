/*
 * Presets the period dimension's tree of half-years, quarters and months under the view's existing
 * level-1 member. The view's period type and its half-year and quarter flags decide what gets
 * built. createPreset chooses which levels to build and which parent each gets. setPeriodMember
 * builds one member with its number, date range and storage type. A shared insertion-ordered map
 * collects the built members, so adding a child can switch its parent to dynamic calculation.
 * Everything is saved in one operation at the end.
 */
package kd.epm.emr.business.model.member.preset;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.model.member.EmrMemberServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.MemberStorageTypeEnum;
import kd.epm.epbs.common.enums.model.MonthPeriodMemberEnum;
import kd.epm.epbs.common.enums.model.PeriodTypeEnum;
import kd.epm.epbs.common.model.bean.DimTypeBean;
import kd.epm.epbs.common.util.DateBean;
import kd.epm.epbs.common.util.OperationResultUtil;

/**
 * 期间维预设
 *
 */
public class PeriodPreset implements IMemberPreset {
    @Override
    public void createPreset(DynamicObject viewObj, DimTypeBean dimTypeBean, long parentId) {

        DimTypeEnum dimTypeEnum = dimTypeBean.getDimTypeEnum();

        if (DimTypeEnum.Period == dimTypeEnum) {

            long viewId = viewObj.getLong("id");

            String memberTreeModel = dimTypeBean.getMemberTreemodel();

            // If this view already has any member below level 1, the method returns without
            // changes, so running the preset twice does not add a second set of periods.
            if (QueryServiceHelper.exists(memberTreeModel,
                    new QFilter("view", "=", viewId)
                            .and("level", ">", 1)
                            .toArray())) {
                return;
            }

            String periodType = viewObj.getString("periodtype");
            boolean isCreHalf = viewObj.getBoolean("iscrehalf");
            boolean isCreQuarter = viewObj.getBoolean("iscrequarter");

            // Keyed by member id and insertion-ordered, so the saved array lists members in
            // creation order, parents before their children; setPeriodMember also reads it to find
            // a parent built in this run.
            Map<Long, DynamicObject> memberMap = new LinkedHashMap<>(32);
            // 查询预置理论一级期间成员
            DynamicObject root = QueryServiceHelper.queryOne(memberTreeModel, "id", new QFilter("view", "=", viewId)
                    .and("level", "=", 1).toArray());

            // Only month, quarter and half-year period types get members; for any other type the
            // map stays empty and nothing is saved.
            if (PeriodTypeEnum.MONTH.getValue().equals(periodType)
                    || PeriodTypeEnum.QUARTER.getValue().equals(periodType)
                    || PeriodTypeEnum.HALF_YEAR.getValue().equals(periodType)) {
                long rootId = root.getLong("id");
                // Every parent id starts as the root id, so when a level is not built its would-be
                // children attach to the next level up.
                long hy1Id =rootId,hy2Id =rootId, q1Id =rootId,q2Id =rootId, q3Id =rootId, q4Id =rootId;

                // Half-years go under the root, and quarters 1-2 and 3-4 are redirected to HY1 and
                // HY2; each half-year is put in the map at once so its children can switch it to
                // dynamic calculation.
                if (isCreHalf) {
                    DynamicObject hy1 = setPeriodMember(MonthPeriodMemberEnum.HY1, rootId, memberTreeModel, viewObj ,memberMap);
                    hy1Id = hy1.getLong("id");
                    memberMap.put(hy1Id, hy1);
                    q1Id=q2Id=hy1Id;
                    DynamicObject hy2 = setPeriodMember(MonthPeriodMemberEnum.HY2, rootId, memberTreeModel, viewObj ,memberMap);
                    hy2Id = hy2.getLong("id");
                    memberMap.put(hy2Id, hy2);
                    q3Id =q4Id =hy2Id;
                }

                // Quarters are built only for month and quarter period types; their parents are
                // the half-years, or the root when half-years were not built.
                if (isCreQuarter && (PeriodTypeEnum.MONTH.getValue().equals(periodType)
                        || PeriodTypeEnum.QUARTER.getValue().equals(periodType))) {

                    DynamicObject q1 = setPeriodMember(MonthPeriodMemberEnum.Q1, hy1Id, memberTreeModel, viewObj ,memberMap);
                    q1Id = q1.getLong("id");
                    memberMap.put(q1Id, q1);

                    DynamicObject q2 = setPeriodMember(MonthPeriodMemberEnum.Q2, hy1Id, memberTreeModel, viewObj ,memberMap);
                    q2Id = q2.getLong("id");
                    memberMap.put(q2Id, q2);

                    DynamicObject q3 = setPeriodMember(MonthPeriodMemberEnum.Q3, hy2Id, memberTreeModel, viewObj ,memberMap);
                    q3Id = q3.getLong("id");
                    memberMap.put(q3Id, q3);

                    DynamicObject q4 = setPeriodMember(MonthPeriodMemberEnum.Q4, hy2Id, memberTreeModel, viewObj ,memberMap);
                    q4Id = q4.getLong("id");
                    memberMap.put(q4Id, q4);

                }

                // Only the month type gets months, three per quarter id. With quarters but no
                // half-years the tree is root, Q1-Q4, then M01-M12; with neither flag all twelve
                // months sit directly under the root.
                if (PeriodTypeEnum.MONTH.getValue().equals(periodType)) {
                    DynamicObject month1 = setPeriodMember(MonthPeriodMemberEnum.M01, q1Id, memberTreeModel, viewObj,memberMap);
                    memberMap.put(month1.getLong("id"),month1);
                    DynamicObject month2 = setPeriodMember(MonthPeriodMemberEnum.M02, q1Id, memberTreeModel, viewObj,memberMap);
                    memberMap.put(month2.getLong("id"),month2);
                    DynamicObject month3 = setPeriodMember(MonthPeriodMemberEnum.M03, q1Id, memberTreeModel, viewObj,memberMap);
                    memberMap.put(month3.getLong("id"),month3);

                    DynamicObject month4 = setPeriodMember(MonthPeriodMemberEnum.M04, q2Id, memberTreeModel, viewObj,memberMap);
                    memberMap.put(month4.getLong("id"),month4);
                    DynamicObject month5 =setPeriodMember(MonthPeriodMemberEnum.M05, q2Id, memberTreeModel, viewObj,memberMap);
                    memberMap.put(month5.getLong("id"),month5);
                    DynamicObject month6 =setPeriodMember(MonthPeriodMemberEnum.M06, q2Id, memberTreeModel, viewObj,memberMap);
                    memberMap.put(month6.getLong("id"),month6);

                    DynamicObject month7 =setPeriodMember(MonthPeriodMemberEnum.M07, q3Id, memberTreeModel, viewObj,memberMap);
                    memberMap.put(month7.getLong("id"),month7);
                    DynamicObject month8 =setPeriodMember(MonthPeriodMemberEnum.M08, q3Id, memberTreeModel, viewObj,memberMap);
                    memberMap.put(month8.getLong("id"),month8);
                    DynamicObject month9 =setPeriodMember(MonthPeriodMemberEnum.M09, q3Id, memberTreeModel, viewObj,memberMap);
                    memberMap.put(month9.getLong("id"),month9);

                    DynamicObject month10 =setPeriodMember(MonthPeriodMemberEnum.M10, q4Id, memberTreeModel, viewObj,memberMap);
                    memberMap.put(month10.getLong("id"),month10);
                    DynamicObject month11 =setPeriodMember(MonthPeriodMemberEnum.M11, q4Id, memberTreeModel, viewObj,memberMap);
                    memberMap.put(month11.getLong("id"),month11);
                    DynamicObject month12 =setPeriodMember(MonthPeriodMemberEnum.M12, q4Id, memberTreeModel, viewObj,memberMap);
                    memberMap.put(month12.getLong("id"),month12);

                }

            }

            OperateOption option = OperateOption.create();
            option.setVariableValue("ishasright",String.valueOf(true));
            option.setVariableValue("validPreset", "0");
            // An empty map, e.g. a half-year period type with the half-year flag off, skips the
            // save; otherwise all members go to OperationResultUtil.executeOperate in one call.
            if (!memberMap.isEmpty()) {
                OperationResultUtil.executeOperate("save", memberTreeModel, memberMap.values().toArray(new DynamicObject[0]),option);
            }
        }
    }

    /**
     * Builds one unsaved period member under the given parent and, as a side effect, marks that
     * parent dynamically calculated when it was built in this run; the queried root is never in
     * the map, so it is left unchanged.
     */
    private DynamicObject setPeriodMember(MonthPeriodMemberEnum memberEnum, Long parent, String memberTreeModel, DynamicObject viewObj,Map<Long, DynamicObject> memberMap) {
        DynamicObject member = EmrMemberServiceHelper.newMember(viewObj, memberEnum.getNumber(), memberEnum.getBridge().getLocaleString(), parent,memberTreeModel);
        boolean isDefault = viewObj.getBoolean("isdefault");// 是公共视图
        String viewNumber = viewObj.getString("number");
        // In a non-default view the view number prefixes both number and shownumber, e.g. view
        // number V1 and member number Q1 give V1Q1; the default view keeps the enum's plain
        // numbers.
        if (!isDefault) {
            member.set("number", viewNumber + member.getString("number"));
            member.set("shownumber", viewNumber + member.getString("shownumber"));
        }
        int startYear  = viewObj.getInt("startyear");
        int startMonth = viewObj.getInt("startmonth");
        int startDay   = viewObj.getInt("startday");
        // Start and end dates come from the enum given the view's start year, month and day, so
        // each member's range depends on the view's start date.
        DateBean startDayBean = memberEnum.getStartDay(startYear, startMonth, startDay);
        DateBean endDayBean = memberEnum.getEndDay(startYear, startMonth, startDay);

        member.set("startyear", startDayBean.getYear());
        member.set("startmonth", startDayBean.getMonth());
        member.set("startday", startDayBean.getDay());
        member.set("endyear", endDayBean.getYear());
        member.set("endmonth", endDayBean.getMonth());
        member.set("endday", endDayBean.getDay());
        // Each new member starts as stored and changes to dynamic calculation only when a later
        // member is built with it as parent.
        member.set("storagetype", MemberStorageTypeEnum.STORED.getValue());

        DynamicObject dynamicObject = memberMap.get(parent);

        if(dynamicObject!=null){
            dynamicObject.set("storagetype", MemberStorageTypeEnum.DYNAMIC_CALC.getValue());
        }
        return member;
    }
}
