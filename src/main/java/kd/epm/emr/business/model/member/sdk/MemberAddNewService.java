/*
 * Adds or updates dimension members through the SDK. The parameter is checked and turned into an
 * import context from the model cache. Each Member becomes a field map shaped like an Excel import
 * row, and the Excel import handler runs on that workbook data. Validation errors, keyed by sheet
 * row, are then mapped back to the input members. The context is built before the member list is
 * read, so a null parameter is rejected before anything else.
 */
package kd.epm.emr.business.model.member.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.model.member.EmrMemberExcelImportHandler;
import kd.epm.emr.business.model.member.impor.EmrSaveMemberContext;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.enums.MemberImportTypeEnum;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;
import kd.sdk.epm.emr.service.member.IMemberAddNewService;
import kd.sdk.epm.emr.service.member.bean.Member;
import kd.sdk.epm.emr.service.member.bean.MemberAddNewParameter;
import kd.sdk.epm.emr.service.member.bean.MemberResult;
import kd.sdk.epm.service.EpmResult;

public class MemberAddNewService implements IMemberAddNewService {

    @Override
    public EpmResult<List<MemberResult>> execute(MemberAddNewParameter parameter) {
        EmrSaveMemberContext emrSaveMemberContext = getEmrSaveMemberContext(parameter);
        EmrMemberExcelImportHandler emrMemberExcelImportHandler = getEmrMemberExcelImportHandler(emrSaveMemberContext);
        List<Member> memberList = parameter.getMemberList();
        WorkBookData workBookData = getWorkBookData(parameter.getMemberList());

        // The handler records its errors in the ValidResult set on workBookData, which is read
        // back below.
        emrMemberExcelImportHandler.execute(workBookData);
        ValidResult<String> validResult = workBookData.getValidResult();
        if (validResult.isOk()){
            return new EpmResult(200, null);
        }

        EpmResult<List<MemberResult>> result = new EpmResult(201);
        result.setMsg(validResult.getErrMsg());
        Map<String, String> validResultMap = validResult.getValidResultMap();
        // With no row map, the result carries only the message and no data.
        if (validResultMap != null){
            //预加数据和模板的行标差值
            int headerRowIndex = emrSaveMemberContext.getHeaderRowIndex();
            List<MemberResult> memberResultList = new ArrayList<>(validResultMap.size());
            for (Map.Entry<String, String> entry : validResultMap.entrySet()) {

                // Row keys must parse as integers or a NumberFormatException escapes. With
                // headerRowIndex 3, key "7" gives 7-3-2=2, the third input member. Rows that fall
                // outside the list are dropped.
                int row = Integer.parseInt(entry.getKey()) - headerRowIndex - 2;//传入行从0开始,当前表头占用了2行
                if(row >= 0 && memberList.size() > row){
                    Member member = memberList.get(row);
                    // Only failing members are reported, each marked false with its row's message.
                    MemberResult memberResult = new MemberResult(member, false, entry.getValue());
                    memberResultList.add(memberResult);
                }
            }
            result.setData(memberResultList);
        }
        return result;
    }

    /**
     * Protected factory so a subclass can supply another handler.
     */
    protected EmrMemberExcelImportHandler getEmrMemberExcelImportHandler(EmrSaveMemberContext emrSaveMemberContext) {
        return new EmrMemberExcelImportHandler(emrSaveMemberContext);
    }

    /**
     * 把成员列表转换为导入格式的WorkBookData
     */
    protected WorkBookData getWorkBookData(List<Member> memberList) {
        if (memberList == null) throw new KDBizException("memberList is null.");
        if (memberList.size() > 50000) throw new KDBizException(ResManager.loadKDString("单次只能传入50000个成员。", "MemberAddNewService_1", "epm-emr-business"));
        List<Map<String, Object>> feildDataList = new ArrayList<>(memberList.size());
        for (Member member : memberList) {
            Map<String, Object> map = memberToFieldData(member);
            feildDataList.add(map);
        }
        WorkBookData workBookData = new WorkBookData();
        workBookData.setFieldDataList(feildDataList);
        // A fresh ValidResult gives the import handler somewhere to record errors.
        workBookData.setValidResult(new ValidResult());
        return workBookData;
    }

    /**
     * Keys follow the import column field keys. Enumerated values are wrapped by addFixString, and
     * each custom property becomes a "property.<key>" entry.
     */
    protected Map<String, Object> memberToFieldData(Member member) {
        Map<String, Object> data = new HashMap<>(16);
        data.put("number", member.getNumber());
        data.put("name", member.getName());
        data.put("parent.number", member.getParentNumber());
        data.put("aggoprt", addFixString(member.getAggPort()));
        data.put("storagetype", addFixString(member.getStorageType()));
        data.put("datatype", addFixString(member.getDataType()));
        data.put("shortname", member.getShortName());
        data.put("enum", member.getEnumNumber());
        data.put("description", member.getDescription());
        data.put("defcurrency", member.getDefCurrency());
        data.put("drcrdirect", addFixString(member.getDrCrDirect()));
        data.put("bizchangerds", member.getEntityChangeRecord());
        data.put("startyear", addFixString(member.getStartYear()));
        data.put("startmonth", member.getStartMonth());
        data.put("startday", member.getStartDay());
        data.put("endyear", addFixString(member.getEndYear()));
        data.put("endmonth", member.getEndMonth());
        data.put("endday", member.getEndDay());
        // Booleans are written as the "(1)"/"(0)" enum form that import expects.
        data.put("reftype", member.isShare() ? "(1)" : "(0)");//兼容枚举
        data.put("isinnerorg", member.isInnerOrg() ? "(1)" : "(0)");//兼容枚举
        Map<String, String> propValues = member.getPropValues();
        if (propValues != null) {
            for (Map.Entry<String, String> entry : propValues.entrySet()) {
                data.put("property." + entry.getKey(), entry.getValue());
            }
        }
        return data;
    }

    //字典生成的属性，导入也是(1)或(2)格式。
    protected String addFixString(String str) {
        // "A" becomes "(A)". Null stays null so the field remains empty.
        return str != null ? "(" + str + ")" : null;
    }

    /**
     * Checks parameter, model number, dimension number and view number in that order, each empty
     * or null one throwing KDBizException.
     */
    protected EmrSaveMemberContext getEmrSaveMemberContext(MemberAddNewParameter parameter) {
        if (parameter == null) throw new KDBizException("parameter is null.");

        String modelNumber = parameter.getModelNumber();
        if (StringUtils.isEmpty(modelNumber)) throw new KDBizException("modelNumber is empty.");
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelNumber, "emr");
        String dimensionNumber = parameter.getDimensionNumber();
        if (StringUtils.isEmpty(dimensionNumber)) throw new KDBizException("dimensionNumber is empty.");
        DimensionBean dimension = modelCache.getDimension(dimensionNumber);
        String viewNumber = parameter.getViewNumber();
        if (StringUtils.isEmpty(viewNumber)) throw new KDBizException("viewNumber is empty.");
        // The view is looked up under the number of the resolved dimension.
        ViewBean view = modelCache.getView(dimension.getNumber(), parameter.getViewNumber());

        EmrSaveMemberContext importContext = new EmrSaveMemberContext(modelCache, dimension.getId(), view.getId());
        // SDK calls always use ADD_AND_UPDATE and the SDK import type. Permission checking follows
        // the parameter's verifyPerm flag.
        importContext.setOperationType(MemberOperEnum.ADD_AND_UPDATE);
        importContext.setMemberImportTypeEnum(MemberImportTypeEnum.SDK);
        importContext.setCheckPermission(parameter.isVerifyPerm());
        return importContext;
    }
}
