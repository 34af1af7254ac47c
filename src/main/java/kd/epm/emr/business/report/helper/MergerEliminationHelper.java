/*
 * Rewrites an EmrModelRequest's filters for merge-offset areas. addMergerEliminationFilter groups
 * the request's filters on entity dimensions and on the process dimension. For each
 * entity-to-from-entity pair in the context it then calls dealSingleEntityFilter, which splits the
 * filtered entity members into leaf and non-leaf sets. The process filter's values are exchanged
 * for their leaf and non-leaf variants. For reports, the entity filter is also replaced by an OR
 * of one filter per non-empty set, each built by getOneGroupEntityQFilter.
 */
package kd.epm.emr.business.report.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.emr.business.template.context.AreaContext;
import kd.epm.emr.common.report.constant.DimMemberConstant;
import kd.epm.emr.common.util.DimMemberTranUtils;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.Pair;

public class MergerEliminationHelper {

    /**
     * Returns early unless the area is a merge offset and the request has a filter list.
     */
    public static void addMergerEliminationFilter(EmrModelRequest request, AreaContext context) {
        if (!context.isMergeOffset() || null == request || null == request.getFilters()) {
            return;
        }

        // 仅需要修正的维度
        Map<String, String> entityToFromEntityMap = context.getEntityToFromEntityMap();
        // 按维度分组 整理
        Map<String, QFilter> qFilterMap = groupQFilterMap(request, context);
        // 若存在方案过滤，提取出
        QFilter processQFilter = qFilterMap.remove(context.getProcessDim());
        // Removing the process filter from the map keeps it out of the entity lookups. If the main
        // dimension is not a key of the entity map, the process filter is left unchanged.
        entityToFromEntityMap.forEach((k, v) -> {
            dealSingleEntityFilter(request, qFilterMap.get(k), k, v, context
                    // 主实体轮训时才修改 方案过滤，避免改变方案过滤
                    , ((context.getMainDimNum().equals(k)) ? processQFilter : null));
        });

    }

    /**
     * Keeps only filters whose property is a mapped entity dimension or the process dimension.
     * When one property has several filters, the last one in the list wins.
     */
    public static Map<String, QFilter> groupQFilterMap(EmrModelRequest request, AreaContext context) {
        Map<String, String> entityToFromEntityMap = context.getEntityToFromEntityMap();
        Map<String, QFilter> qFilterMap = new HashMap<>(16);
        for (QFilter qFilter : request.getFilters()) {
            if (!entityToFromEntityMap.containsKey(qFilter.getProperty()) && !context.getProcessDim().equals(qFilter.getProperty())) {
                continue;
            }
            qFilterMap.put(qFilter.getProperty(), qFilter);
        }
        return qFilterMap;
    }

    public static Pair<Set<String>, Set<String>> getEntityDimNums(String entityDim, QFilter qFilter, AreaContext context) {
        // 合并单体
        Set<String> mergerEntityNums = new HashSet<>(16);
        //基础单体
        Set<String> detailEntityNums = new HashSet<>(16);
        // 修正过滤范围 去除合并单体 非末级时则区分修正
        BizModelBean bizModelBean = context.getBizModelBean();
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(entityDim);
        if (null != qFilter) {
            BizDataQueryUtil.getCollectionValue(qFilter.getValue())
                    .forEach(e -> {
                        // Members that are not found in the dimension are counted as merge
                        // members, along with the non-leaf ones.
                        MemberBean memberBean = bizModelDim.getMember(e);
                        if (null != memberBean && memberBean.isLeaf()) {
                            detailEntityNums.add(e);
                        } else {
                            mergerEntityNums.add(e);
                        }
                    });
        } else { // 没有主体过滤时，则按维度范围来计算
            bizModelDim.getMembers().forEach(m -> {
                if (m.isLeaf()) {
                    detailEntityNums.add(m.getNumber());
                } else {
                    mergerEntityNums.add(m.getNumber());
                }
            });
        }
        return Pair.onePair(mergerEntityNums, detailEntityNums);
    }

    public static void dealSingleEntityFilter(EmrModelRequest request, QFilter qFilter, String entityDim, String fromEntityDim, AreaContext context, QFilter processQFilter) {
        Pair<Set<String>, Set<String>> pair = getEntityDimNums(entityDim, qFilter, context);
        // 合并单体
        Set<String> mergerEntityNums = pair.p1;
        //基础单体
        Set<String> detailEntityNums = pair.p2;

        if (null != processQFilter) {
            Set<String> excProcessSet = new HashSet<>(16);
            // Each process value adds its non-leaf variant when merge members exist and its leaf
            // variant when leaf members exist, so with both sets filled one value yields two
            // entries.
            BizDataQueryUtil.getCollectionValue(processQFilter.getValue()).forEach(p -> {
                if (!mergerEntityNums.isEmpty()) {
                    excProcessSet.add(DimMemberTranUtils.exchangeProcess(p, false));
                }
                if (!detailEntityNums.isEmpty()) {
                    excProcessSet.add(DimMemberTranUtils.exchangeProcess(p, true));
                }
            });

            FloatLogicHelper.modifyOrGenerateEPDMFilter(processQFilter, context.getProcessDim(), excProcessSet);
        }
        // 非报告时不修正主体过滤
        if (!context.isReport()) {
            return;
        }
        // The original entity filter is removed before the rebuilt one is added. If both member
        // sets are empty, it is removed and nothing replaces it.
        if (null != qFilter) {
            request.getFilters().remove(qFilter);
        }
        // 底层单体数据层次和 合并单体的层次过滤是不一样的
        // 底层单体 包括所有层次数据
        // 合并单体 只能选择按 交易主体和往来主体 的合并层次数据
        QFilter allQFilter = null;
        QFilter detailQFilter = getOneGroupEntityQFilter(detailEntityNums, entityDim, fromEntityDim, context, true);
        QFilter mergeQFilter = getOneGroupEntityQFilter(mergerEntityNums, entityDim, fromEntityDim, context, false);
        // The leaf and merge filters are joined with OR, so a row needs to match only one group.
        if (null != detailQFilter && null != mergeQFilter) {
            allQFilter = detailQFilter.or(mergeQFilter);
        } else if (null != detailQFilter) {
            allQFilter = detailQFilter;
        } else if (null != mergeQFilter) {
            allQFilter = mergeQFilter;
        }
        if (null != allQFilter) {
            request.getFilters().add(allQFilter);
        }
    }

    /**
     * Returns null for an empty set. In the leaf group the from-entity must also be in the same
     * set. When entityDim is the main dimension, R_DIM must equal "RNone" for leaves or the route
     * root for merge members.
     */
    public static QFilter getOneGroupEntityQFilter(Set<String> memNums, String entityDim, String fromEntityDim, AreaContext context, boolean isLeaf) {
        QFilter qFilter = null;
        // 表含义：交易主体 对 往来主体
        if (!memNums.isEmpty()) {
            qFilter = new QFilter(entityDim, "in", memNums);
            // 底层单体只能选择 底层单体
            // 合并单体 只能选择 合并单体（此处合并单体的交易和往来主体区分只能通过单体维度的层次控制）合并单体的合并层次的选择是通过 单体维度的层次控制的
            if (isLeaf) {
                qFilter.and(fromEntityDim, "in", memNums);
            } else {
                qFilter.and(fromEntityDim, "=", fromEntityDim);
            }
            if (context.getMainDimNum().equals(entityDim)) {
                qFilter.and(DimMemberConstant.R_DIM, "=", isLeaf ? "RNone" : DimMemberTranUtils.getRootNodeForRoute(entityDim, context.getModelId(), context.getBizModelId()));
            }
        }
        return qFilter;
    }
}
