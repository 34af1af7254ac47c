/*
 * Reads and writes a user's remembered dimension members for report pages, stored in a
 * UserMemoryBean as JSON under a link key whose value joins a template id and a page source code.
 * Writes merge member ids as strings into the existing JSON for that key, then save and cache the
 * bean. Reads parse each entry back to a member id, look it up in the thread cache and build
 * ReportRecordDimMember objects, with explicitly supplied record members taking precedence. Most
 * methods return early when the bean is empty.
 */
package kd.epm.emr.business.report.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import kd.bos.form.IPageCache;
import kd.epm.emr.business.template.helper.TemplateProcessHelper;
import kd.epm.emr.business.template.model.ReportAreaDimInfo;
import kd.epm.emr.common.enums.PageSourceEnum;
import kd.epm.emr.common.report.model.ReportDimInfo;
import kd.epm.emr.common.template.ReportRecordDimMember;
import kd.epm.epbs.business.userSelect.UserQuerySelectHelper;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.user.UserMemoryBean;
import kd.epm.epbs.common.user.UserMemoryProp;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapInitHelper;
import kd.epm.epbs.common.util.MapUtils;

import org.apache.commons.compress.utils.Sets;

public class ReportUserMemoryService {


    /**
     * For templateId 100 the link value is "100@" followed by the REPORT_QUERY code; no record
     * dims are passed, so every remembered member is eligible.
     */
    public static Map<String, ReportRecordDimMember> getReportQueryDimMemberFromUserMemory(long modelId, long templateId) {
        UserMemoryBean memoryBean = new UserMemoryBean(new UserMemoryProp(AppTypeEnum.EMR.getAppId(), "emr_reportprocess"));
        memoryBean.setModelId(modelId);
        memoryBean.getProp().setF7Fields(Arrays.asList("template", "dimvals"));
        memoryBean.putLinkValue("dimvals", String.join("@", templateId + "", PageSourceEnum.REPORT_QUERY.getCode()));
        return getDimMemberFromUserMemory(new HashMap<>(), memoryBean, "dimvals", new HashMap<>());
    }

    public static Map<String, ReportRecordDimMember> getDimMemberFromUserMemory(Map<String, String> recordDimMap,
                                                                                UserMemoryBean bean, String linkKey,
                                                                                Map<String, ReportRecordDimMember> recrodMemberMap) {
        Map<String, ReportRecordDimMember> dimMemberMap = new HashMap<>(16);
        // Nothing is read unless the bean is non-empty and has a template value, but the supplied
        // record members are still merged in at the end.
        if (!UserQuerySelectHelper.isEmptyUserMemoryBean(bean) && bean.get("template") != null) {
            JSONObject json = bean.getSrcJson(linkKey);
            if (json != null) {
                Set<String> fixKeys = Sets.newHashSet("templateActiveId", "entityActiveId",
                        "templateActiveName", "templateActiveName");
                boolean hasRecordMember = MapUtils.isNotEmpty(recrodMemberMap);
                long modelId = bean.getModelId();
                // Each key names a dimension through ReportDimInfo, and its value must be a member
                // id stored as text.
                json.forEach((k, v) -> {
                    ReportDimInfo instance = ReportDimInfo.getInstance(k);
                    // 跳过固定键和非法的成员ID
                    if (fixKeys.contains(k) || !LongUtil.isvalidLong(v)) {
                        return;
                    }
                    // When record members are supplied, record dimensions listed in recordDimMap
                    // are skipped so the supplied members stand for them.
                    if (hasRecordMember && (instance.isReportRecordDim() && recordDimMap.containsKey(instance.getDimNum()))) {
                        return;
                    }
                    MemberBean memberBean = EpbsThreadCache.findMemberBeanById(bean.getModelId(), instance.getDimNum(), LongUtil.toLong(v));
                    // Ids with no matching member in the thread cache are dropped without error.
                    if (memberBean != null) {
                        dimMemberMap.put(k, ReportRecordDimMember.loadReportRecordDimMember(memberBean, modelId));
                    }

                });
            }
        }
        // putAll runs last, so a supplied record member replaces any remembered one with the same
        // key.
        if (MapUtils.isNotEmpty(recrodMemberMap)) {
            dimMemberMap.putAll(recrodMemberMap);
        }
        return dimMemberMap;
    }


    /**
     * Stores the template id and page source under the link key, then saves and caches the bean;
     * page sources without user-memory support and empty beans are ignored.
     */
    public static void initUserMemory(Supplier<UserMemoryBean> supplier, IPageCache pageCache, String linkKey, long templateId, PageSourceEnum pageSourceEnum) {
        if (!PageSourceEnum.isSupportUserMemory(pageSourceEnum)) {
            return;
        }
        UserMemoryBean userMemoryBean = supplier.get();
        if(UserQuerySelectHelper.isEmptyUserMemoryBean(userMemoryBean)){
            return;
        }
        userMemoryBean.putLinkValue(linkKey, String.join("@", templateId + "", pageSourceEnum.getCode()));
        UserQuerySelectHelper.saveAndCache(userMemoryBean, pageCache);
    }

    public static void saveOneDimUserMemory(String fieldNum, long memId, Supplier<UserMemoryBean> supplier,
                                            IPageCache pageCache, String linkKey) {
        saveMultiDimUserMemory(MapInitHelper.ofMap(fieldNum, memId), supplier, pageCache, linkKey);
    }

    /**
     * Existing entries under the link key are kept and only the given keys are overwritten. Ids
     * are written as strings, so 12345 becomes "12345", which is the form
     * getDimMemberFromUserMemory reads back.
     */
    public static void saveMultiDimUserMemory(Map<String, Long> dimMemIdMap,
                                              Supplier<UserMemoryBean> supplier, IPageCache pageCache,
                                              String linkKey) {
        UserMemoryBean userMemoryBean = supplier.get();
        if(UserQuerySelectHelper.isEmptyUserMemoryBean(userMemoryBean)){
            return;
        }
        JSONObject json = getJson4LinkKey(linkKey, userMemoryBean);
        dimMemIdMap.forEach((k, v) -> {
            json.put(k, v + "");
        });

        userMemoryBean.replaceJson(linkKey, json);
        UserQuerySelectHelper.saveAndCache(userMemoryBean, pageCache);
    }

    /**
     * Only dimensions that have a member and are common or filter dims are remembered, each under
     * its merge page key. An empty input map saves nothing, but if every entry is skipped the
     * unchanged JSON is still saved.
     */
    public static void saveDimUserMemoryAfterLoadReport(Map<String, ReportAreaDimInfo> areaDimInfoMap,
                                                        Supplier<UserMemoryBean> supplier,
                                                        IPageCache pageCache,
                                                        String linkKey) {
        if(MapUtils.isNotEmpty(areaDimInfoMap)) {
            Map<String, Long> dimMemIdMap = new HashMap<>(16);
            areaDimInfoMap.forEach((k, v) -> {
                if (v.getDimMember() == null) {
                    return;
                }
                if(!v.isCommonOrFilterDim()){
                    return;
                }
                String mergePageKey = TemplateProcessHelper.getMergePageKey(v.getDimNum(), v.getFieldNum(), v.getBizModelNum());
                dimMemIdMap.put(mergePageKey, v.getDimMember().getId());
            });

            saveMultiDimUserMemory(dimMemIdMap, supplier,
                    pageCache, linkKey);
        }
    }


    /**
     * A new JSONObject returned here is not attached to the bean until replaceJson is called.
     */
    public static JSONObject getJson4LinkKey(String linkKey, UserMemoryBean memoryBean) {
        JSONObject json = memoryBean.getSrcJson(linkKey);
        if (json == null) {
            json = new JSONObject();
        }
        return json;
    }

}
