/*
 * Responds to data writes (OLAP saves, relation-table saves and rule-engine runs) by working out
 * which verify-dimension member combinations were touched, then refreshing merge calculation
 * status for them. Each of the three monitors returns early unless the target domain is a
 * consolidation domain with at least one consolidation dimension. Each then builds rows that map
 * verify-dimension numbers to member numbers. batchUpdateStatus groups these rows by scenario,
 * year, period and currency, updates detail status once per group, and then refreshes parent
 * aggregate status for each organization in the group.
 */
package kd.epm.emr.business.allinone.helper;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.isc.util.misc.StringUtil;
import kd.bos.olap.common.CellSet;
import kd.bos.olap.dataSources.FixedDimension;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.allinone.flow.McFlowServiceHelper;
import kd.epm.emr.common.adjust.model.entity.SubjectDimensionBean;
import kd.epm.epbs.business.aspectservice.model.OlapSaveParameter;
import kd.epm.epbs.business.aspectservice.model.RuleExecuteParameter;
import kd.epm.epbs.business.ercal.utils.CalAlgorQueryUtils;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.relation.model.RdSaveComInfo;
import kd.epm.epbs.business.rules.api.Rules;
import kd.epm.epbs.business.rules.core.BizRuleExecParam;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epdm.business.di.util.CollectionUtil;

/**
 * 监听相关操作接口
 */
public class EmrDataMonitorServiceHelper {

    /**
     * 监听数据变动
     * @param parameter 监听相关参数 OlapSaveParameter/RdSaveComInfo/RuleExecuteParameter
     */
    public static void dataMonitor(Object parameter){
        // Returns without doing anything when running on a merge control thread, so writes made on
        // such a thread never touch status.
        if (MergeThreadPoolHelper.isMergeControlThread()) {
            return;
        }

        //监听olap写入
        if (parameter instanceof OlapSaveParameter) {
            dataOlapSaveDataMonitor((OlapSaveParameter) parameter);
        }
        //监听关系表写入
        else if (parameter instanceof RdSaveComInfo) {
            dataRdSaveDataMonitor((RdSaveComInfo) parameter);
        }
        //监听规则引擎执行
        else if (parameter instanceof RuleExecuteParameter) {
            // Parameters of any other type are ignored.
            dataRuleExecuteMonitor((RuleExecuteParameter) parameter);
        }
    }

    /**
     * 监听规则引擎执行
     * @param parameter RuleExecuteParameter
     */
    private static void dataRuleExecuteMonitor(RuleExecuteParameter parameter){
        // Both the args map and at least one business rule are required, because the first rule
        // supplies the model and domain used below.
        Map<String, Object> args = parameter.getArgs();
        if (args == null || CollectionUtils.isEmpty(parameter.getBizRules())) {
            return;
        }

        //过空间参数
        BizRuleExecParam.BizRuleExecCommonParam bizRuleExecCommonParam = (BizRuleExecParam.BizRuleExecCommonParam) args.get("bizRuleExecCommonParam");
        if (bizRuleExecCommonParam == null) {
            return;
        }

        //规则必须在同一个模型下
        Long modelId = parameter.getBizRules().get(0).getModelId();
        // The domain comes from the first rule only; later rules are not consulted.
        BizModelDomainBean domain = EpbsModelCacheHelper.get(modelId).getBizModelDomainById(parameter.getBizRules().get(0).getDomainId());
        if (!domain.isConsolidation()) {
            return;
        }

        //获取合并口径
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelCollection().stream()
            .filter(b -> Objects.equals(b.getBizModelDomainId(), domain.getId())).findFirst().orElse(null);
        if (bizModelBean == null) {
            return;
        }

        //获取合并维度
        Collection<SubjectDimensionBean> consolidationEntitySet = AdjustMainDimProvider.getSubjectDimByBizModelId(modelId, bizModelBean.getId())
            .stream().filter(dim -> domain.isConsolidationDim(dim.getId())).collect(Collectors.toSet());
        if (CollectionUtil.isEmpty(consolidationEntitySet)) {
            return;
        }

        //校验维度
        Map<String, DimensionBean> verifyDimSet = MergeControlServiceHelper.getVerifyDimMap(modelId, domain.getId());

        //从规则公共参数取各校验维度成员
        Map<String, String> rowMap = new HashMap<>(verifyDimSet.size());
        for (String verifyDim : verifyDimSet.keySet()) {
            Pair<Long, String> pair = bizRuleExecCommonParam.getDimMemberPair(verifyDim);
            // A dimension with no pair is stored with a null value. getOrDefault returns that null
            // rather than the default, so a null currency drops the row in batchUpdateStatus.
            rowMap.put(verifyDim, pair == null ? null : pair.p2);
        }

        // A rule run produces exactly one row, built from the common parameter's members.
        batchUpdateStatus(modelId, bizModelBean, Collections.singleton(rowMap), verifyDimSet, consolidationEntitySet);
    }

    /**
     * 监听关系表保存
     * @param parameter RdSaveComInfo
     */
    private static void dataRdSaveDataMonitor(RdSaveComInfo parameter) {
        List<RdRow> rdRows = parameter.getRdRows();
        if (CollectionUtil.isEmpty(rdRows)) {
            return;
        }

        Long modelId = parameter.getModelId();
        BizModelBean bizModelBean = parameter.getRelationModelBean();
        BizModelDomainBean domain = EpbsModelCacheHelper.get(modelId).getBizModelDomainById(bizModelBean.getBizModelDomainId());
        if (!domain.isConsolidation()) {
            return;
        }

        //获取合并维度
        Collection<SubjectDimensionBean> consolidationEntitySet = AdjustMainDimProvider.getSubjectDimByBizModelId(modelId, bizModelBean.getId())
            .stream().filter(dim -> domain.isConsolidationDim(dim.getId())).collect(Collectors.toSet());
        if (CollectionUtil.isEmpty(consolidationEntitySet)) {
            return;
        }

        //校验维度
        Map<String, DimensionBean> verifyDimSet = MergeControlServiceHelper.getVerifyDimMap(modelId, bizModelBean.getBizModelDomainId());

        //拼装校验参数
        Set<Map<String, String>> rows = parameter.getRdRows().stream().filter(rdRow -> rdRow.getMetaData() != null).map(rdRow -> {
            Map<String, String> fixDims = new HashMap<>(verifyDimSet.size());
            for (DimensionBean dimension : verifyDimSet.values()) {
                MemberBean memberByNumberRandomOne = CalAlgorQueryUtils
                    .getMemberByNumberRandomOne(bizModelBean, dimension.getNumber(), rdRow.getString(dimension.getNumber()));
                fixDims.put(dimension.getNumber(), memberByNumberRandomOne == null ? null : memberByNumberRandomOne.getNumber());
            }
            return fixDims;
        }).collect(Collectors.toSet());

        batchUpdateStatus(modelId, bizModelBean, rows, verifyDimSet, consolidationEntitySet);
    }

    /**
     * 监听olap保存
     * @param parameter OlapSaveParameter
     */
    private static void dataOlapSaveDataMonitor(OlapSaveParameter parameter) {
        long modelId = parameter.getModelId();
        String cubeNumber = parameter.getCubeNumber();
        CellSet cellSets = parameter.getCellSets();
        SaveCommandInfo info = parameter.getInfo();
        // A save with no cells produces no status work.
        if (cellSets.getCount() <= 0) {
            return;
        }

        // The business model is matched by its cube number. Cubes with no business model are not
        // monitored.
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelCollection().stream()
            .filter(b -> StringUtil.equals(cubeNumber, b.getCube())).findFirst().orElse(null);
        if (bizModelBean == null) {
            return;
        }
        BizModelDomainBean domain = EpbsModelCacheHelper.get(modelId).getBizModelDomainById(bizModelBean.getBizModelDomainId());
        if (!domain.isConsolidation()) {
            return;
        }
        //校验维度
        Map<String, DimensionBean> verifyDimSet = MergeControlServiceHelper.getVerifyDimMap(modelId, bizModelBean.getBizModelDomainId());
        //获取合并维度
        Collection<SubjectDimensionBean> consolidationEntitySet = AdjustMainDimProvider.getSubjectDimByBizModelId(modelId, bizModelBean.getId())
            .stream().filter(dim -> domain.isConsolidationDim(dim.getId())).collect(Collectors.toSet());
        if (CollectionUtil.isEmpty(consolidationEntitySet)) {
            return;
        }

        //先取固定维度
        Map<String, String> fixDims = info.getFixedDimensions().stream().filter(f -> verifyDimSet.containsKey(f.getName()))
            .collect(Collectors.toMap(FixedDimension::getName, FixedDimension::getValue));

        //fixDims已取完，无需再从cellset取数据
        List<Map<String, String>> crossDims = fixDims.size() != verifyDimSet.size() ?
            MergeControlServiceHelper.fetchVerifyDimsFromCellSet(info, cellSets, verifyDimSet) : Lists.newArrayList();

        //拼装校验参数
        Set<Map<String, String>> rows = new HashSet<>();
        if (crossDims.isEmpty()) {
            // With no cross combinations, the fixed dimensions alone form the single row.
            rows.add(fixDims);
        }
        else {
            for (Map<String, String> crossDim : crossDims) {
                // putAll lets fixed values overwrite same-named cross values. Each cross map is
                // changed before it enters the set, so its hash is already final when stored.
                crossDim.putAll(fixDims);
                rows.add(crossDim);
            }
        }

        batchUpdateStatus(modelId, bizModelBean, rows, verifyDimSet, consolidationEntitySet);
    }

    /**
     * 批量更新状态
     * @param modelId 模型id
     * @param bizModelBean 数据口径
     * @param rows {合并维度编码：成员编码}
     * @param verifyDimSet 校验维度
     * @param consolidationEntitySet 合并维度
     */
    private static void batchUpdateStatus(Long modelId, BizModelBean bizModelBean, Set<Map<String, String>> rows,
            Map<String, DimensionBean> verifyDimSet, Collection<SubjectDimensionBean> consolidationEntitySet) {
        //按合并维度循环刷新状态
        consolidationEntitySet.forEach(mainEntityDim -> {
            //法人组织维度一次批量更新
            //key:场景#year#period#currencyNum value:nums
            Map<String,  Set<String>> datas = new HashMap<>(16);

            // Scenario, year, period and currency dimension numbers are found by dimension type,
            // taking the first match. The result is null when the verify map has no dimension of
            // that type.
            String scenarioDimNumber = verifyDimSet.values().stream().filter(d -> DimTypeEnum.Scenario.equals(d.getDimType().getDimTypeEnum()))
                .map(BaseBean::getNumber).findFirst().orElse(null);
            String yearDimNumber = verifyDimSet.values().stream().filter(d -> DimTypeEnum.Year.equals(d.getDimType().getDimTypeEnum()))
                .map(BaseBean::getNumber).findFirst().orElse(null);
            String periodDimNumber = verifyDimSet.values().stream().filter(d -> DimTypeEnum.Period.equals(d.getDimType().getDimTypeEnum()))
                .map(BaseBean::getNumber).findFirst().orElse(null);
            String currencyDimNumber = verifyDimSet.values().stream().filter(d -> DimTypeEnum.Currency.equals(d.getDimType().getDimTypeEnum()))
                .map(BaseBean::getNumber).findFirst().orElse(null);

            rows.forEach(row -> {
                //获取合并维度编码
                if (StringUtils.isNotBlank(row.getOrDefault(currencyDimNumber, "NONE"))){
                    // For example, a row {scenario S1, year Y1, period P1, currency CNY} gives the
                    // key "S1#Y1#P1#CNY". Missing scenario, year or period parts become empty
                    // strings.
                    String key = String
                           .join("#", row.getOrDefault(scenarioDimNumber, ""), row.getOrDefault(yearDimNumber, ""),
                               row.getOrDefault(periodDimNumber, ""),row.getOrDefault(currencyDimNumber, "NONE"));
                    // Organizations sharing the same key are gathered into one set. A row without
                    // the consolidation dimension adds null.
                    datas.computeIfAbsent(key, k -> new HashSet<>(16)).add(row.get(mainEntityDim.getNumber()));
                }
            });

            datas.forEach((key, orgNums)-> {
                // The currency part is never blank, so split keeps all four positions even when
                // earlier parts are empty. For example, "S1#Y1##CNY" splits into S1, Y1, "", CNY.
                String[] keySplit = key.split("#");
                MemberBean scenarioBean =
                    scenarioDimNumber != null ? getMemberBeanByNum(modelId, bizModelBean, scenarioDimNumber, keySplit[0]) : null;
                MemberBean yearBean =
                    yearDimNumber != null ? getMemberBeanByNum(modelId, bizModelBean, yearDimNumber, keySplit[1]) : null;
                MemberBean periodBean =
                    periodDimNumber != null ? getMemberBeanByNum(modelId, bizModelBean, periodDimNumber, keySplit[2]) : null;
                String currencyNum = keySplit[3];

                // Nothing is updated unless both year and period resolve to members. A missing
                // scenario is passed as id 0.
                if (yearBean != null && periodBean != null) {
                    //更新明细状态表
                    Long sceneId = Optional.ofNullable(scenarioBean).map(BaseBean::getId).orElse(0L);
                    // All organizations of one key are updated in a single batch call, before the
                    // per-organization parent refresh below.
                    McFlowServiceHelper
                        .batchUpdateCalculateStatus(modelId, bizModelBean.getBizModelDomainId(), sceneId, yearBean.getId(),
                            periodBean.getId(), mainEntityDim.getId(), currencyNum, orgNums);
                    // Parent aggregate status is refreshed for each organization in turn. Numbers
                    // that resolve to no member, including null, are skipped.
                    orgNums.forEach(orgNum -> {
                        //向上刷新聚合状态表
                        MemberBean orgBean = getMemberBeanByNum(modelId, bizModelBean, mainEntityDim.getNumber(), orgNum);
                        if (orgBean != null) {
                            McFlowServiceHelper
                                .updateParentMergeStatusByCurrencyNum(modelId, bizModelBean.getBizModelDomainId(), sceneId,
                                    yearBean.getId(), periodBean.getId(), mainEntityDim.getId(), orgBean, currencyNum);
                        }
                    });
                }
            });
        });
    }

    private static MemberBean getMemberBeanByNum(long modelId, BizModelBean bizModelBean, String dimNumber, String number) {
        // Looks up the member by dimension number and member number within the business model.
        // Callers treat a null result as "not found".
        return CalAlgorQueryUtils.getMemberByNumberRandomOne(bizModelBean, dimNumber, number);
    }
}
