/*
 * Static helpers for building and checking consolidation adjustment documents. Maps of adjustment
 * data become head and entry dynamic objects: convertMapForAdjustDataBean builds each head first,
 * then createAdjustEntryByMap builds its entries. Entries in multi-dimension models get their
 * dimension fields from fillMuitlEntryDynamicObject, and their amounts from buildCurrencyMoneyNode
 * and the input member reader. Entries depend on head fields (id, process, currency, subjecttype,
 * belongsubject), so the head must be complete before its entries are built. Other helpers find a
 * common parent org for entry rows, assign code-rule numbers in batches, check a business model's
 * state and format group and sequence numbers.
 */
package kd.epm.emr.business.adjust.helper;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.cache.ThreadCache;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.emr.business.adjust.input.AdjustInputMemberReader;
import kd.epm.emr.business.adjust.input.node.CurrencyMoneyNode;
import kd.epm.emr.business.adjust.input.node.DimMemberNode;
import kd.epm.emr.business.adjust.model.OrgPathNode;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.business.invest.changetype.InvChangeTypeHelper;
import kd.epm.emr.business.model.dimension.FilterOrgStructParam;
import kd.epm.emr.common.adjust.enums.AdjustBalanceTypeEnum;
import kd.epm.emr.common.adjust.enums.AdjustHeadEntrySourceEnum;
import kd.epm.emr.common.adjust.enums.AdjustHeadStatusEnum;
import kd.epm.emr.common.adjust.enums.AdjustLinkCreateEnum;
import kd.epm.emr.common.adjust.helper.GlobalIdDistributer;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.entity.SubjectDimensionBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.adjust.model.row.LoadDynamicRow;
import kd.epm.emr.common.adjust.util.AdjustCommonUtil;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.ercal.utils.CalAlgorQueryUtils;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.AccountBaseMemberBean;
import kd.epm.epbs.common.model.bean.BaseBean;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelDomainBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CodeRuleUtil;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;

public class AdjustCommonServiceHelper {
    /**
     * Returns null for null input. A KDBizException gives only its message; any other throwable is
     * rendered by ThrowableHelper.
     */
    public static String toString(Throwable t) {
        if(null == t) {
            return null;
        }
        if (t instanceof KDBizException) {
            return t.getMessage();
        }
        return ThrowableHelper.toString(t);
    }

    /**
     * Copies id, localized name, number, leaf flag and view ids into a node, then adds properties
     * by dimension type: direction and data type for Account, data type for Custom, default
     * currency and long number for Entity. For Account the base member must be an
     * AccountBaseMemberBean or the cast fails. A null member gives null.
     */
    public static DimMemberNode convertDimMemberNode(DimTypeEnum dimType, MemberBean memNode) {
        if(memNode == null) {
            return null;
        }
        DimMemberNode node = new DimMemberNode(memNode.getId(), memNode.getName().getLocaleValue(), memNode.getNumber());
        node.setLeaf(memNode.isLeaf());
        node.addProperty("viewId", memNode.getViewId());
        node.addProperty("viewGpId", memNode.getViewGpId());
        if(DimTypeEnum.Account == dimType) {
            node.addProperty("drcrdirect", ((AccountBaseMemberBean) memNode.getBaseMemberBean()).getDrcrDirect());
            node.addProperty("datatype", memNode.getBaseMemberBean().getDataType());
        } else if (DimTypeEnum.Custom == dimType) {
            node.addProperty("datatype", memNode.getBaseMemberBean().getDataType());
        } else if(DimTypeEnum.Entity == dimType) {
            node.addProperty("currency", memNode.getBaseMemberBean().getDefcurrency());
            node.addProperty("longnumber", memNode.getLongNumber());
        }
        return node;
    }

    /**
     * Reads each row's entity number from the field named after the subject dimension's source
     * dimension. It maps that number to the effective org under the merge org and intersects the
     * sets of parent orgs across rows. It returns null as soon as one row's org cannot be
     * resolved.
     */
    public static MemberBean resolveCommonParentNode(long bizModelId, FilterOrgStructParam param, List<IDynamicRow> entrys, MemberBean mergeOrgNode) {
        SubjectDimensionBean subjectDimension = AdjustMainDimProvider.getSubjectDimById(param.getModelId(), bizModelId, param.getEntityDimensionId());
        String entityFieldKey = AdjustDDLServiceHelper.convertFormName(subjectDimension.getFromDimensionBean().getNumber());
        Set<String> detailOrgSet = new HashSet<>(entrys.size());
        Set<MemberBean> temp = new HashSet<>();
        for (IDynamicRow entry : entrys) {
            String detailEntityNum = entry.getString(entityFieldKey + ".number");
            detailOrgSet.add(detailEntityNum);
            MemberBean orgNode = EpbsThreadCache.findMemberBeanById(
                    param.getModelId(), subjectDimension.getNumber(),
                    InvChangeTypeHelper.queryEffectiveOrg(param, mergeOrgNode.getId(), detailEntityNum, false)
            );
            if (orgNode == null) {
                return null;
            }
            // An empty set marks the first row, whose parent set seeds the intersection. Later
            // rows narrow it with retainAll.
            if (temp.isEmpty()) {
                OrgPathNode.initParentOrgsStatic(orgNode, temp);
            } else {
                temp.retainAll(OrgPathNode.initParentOrgsStatic(orgNode, Sets.newHashSet()));
            }
        }
        MemberBean highLevelNode = OrgPathNode.findHighLevel(new ArrayList<>(temp)).iterator().next();
        // If the chosen common node is itself one of the rows' orgs and has a parent, the parent
        // is returned instead.
        if(detailOrgSet.contains(highLevelNode.getNumber()) && highLevelNode.getParent() != null) {
            highLevelNode = highLevelNode.getParent();
        }
        return highLevelNode;
    }

    /**
     * 根据Map结合来转换调整数据
     *
     * @param ctx          调整相关上下文
     * @param adjustList 调整数据
     * @return List<AdjustDataBean>
     */
    public static List<AdjustDataBean<IDynamicRow>> convertMapForAdjustDataBean(AdjustOperationContext ctx,
                                                                                      List<Map<String, Object>> adjustList) {
        // region 第一步：获取模型信息
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(ctx.getModelId()).getBizModelById(ctx.getBizModelId());
        // Fails before any rows are converted if the business model id does not resolve in the
        // model cache.
        if (bizModelBean == null) {
            throw new KDBizException(ResManager.loadKDString("请录入正确的业务模型信息。",
                    "AdjustCommonServiceHelper_6", "epm-emr-business", new Object[0]));
        }
        // endregion

        // region 第二步：处理调整数据
        List<AdjustDataBean<IDynamicRow>> adjustDataBeanList = new ArrayList<>(adjustList.size());
        for (Map<String, Object> adjustMap : adjustList) {
            // The head is built first because each entry copies its id and reads its process,
            // currency and subject fields.
            LoadDynamicRow adjustDyn = new LoadDynamicRow(createAdjustHeadByMap(ctx, adjustMap));
            // Entry maps sit under the "adjustdatas" key. A missing or empty list gives a bean
            // with no entries.
            List<IDynamicRow> entries = createAdjustEntryByMap(ctx, adjustDyn.getData(),
                    (List<Map<String, Object>>) adjustMap.get("adjustdatas")).stream()
                    .map(LoadDynamicRow::new).collect(Collectors.toList());
            adjustDataBeanList.add(new AdjustDataBean<>(adjustDyn, entries));
        }
        // endregion

        return adjustDataBeanList;
    }

    /**
     * Builds an "emr_rptadjust" head. Scenario, year, period, currency and source type come from
     * the context. Number, name, process and description come from the map. The id is always newly
     * allocated, and the status always starts as TEMPSAVE.
     */
    private static DynamicObject createAdjustHeadByMap(AdjustOperationContext ctx,
                                                       Map<String, Object> adjustMap) {
        DynamicObject headDyn = BusinessDataServiceHelper.newDynamicObject("emr_rptadjust");
        headDyn.set("model", ctx.getModelId());
        headDyn.set("id", GlobalIdDistributer.getThreadInstance().getLongId());
        headDyn.set("number", adjustMap.get("number"));
        headDyn.set("name", adjustMap.get("name"));
        headDyn.set("bizmodel", ctx.getBizModelId());
        headDyn.set("scenario", ctx.getSceneId());
        headDyn.set("year", ctx.getFyId());
        headDyn.set("period", ctx.getPeriodId());
        headDyn.set("currency", ctx.getCurrencyId());
        headDyn.set("process", adjustMap.get("process"));
        headDyn.set("status", AdjustHeadStatusEnum.TEMPSAVE.status());
        headDyn.set("modifier", RequestContext.get().getCurrUserId());
        headDyn.set("modifytime", TimeServiceHelper.now());
        headDyn.set("creator", RequestContext.get().getCurrUserId());
        headDyn.set("createtime", TimeServiceHelper.now());
        headDyn.set("description", adjustMap.get("description"));
        // Balance type, link-create type and entry source fall back to their enum defaults when
        // the map lacks the key.
        headDyn.set("balancetype", adjustMap.getOrDefault("balancetype", AdjustBalanceTypeEnum.BALANCE.getIndex()));
        headDyn.set("linkcreatetype", adjustMap.getOrDefault("linkcreatetype", AdjustLinkCreateEnum.AUTOCREATEADJUST.getStatus()));
        headDyn.set("entrysource", adjustMap.getOrDefault("entrysource", AdjustHeadEntrySourceEnum.NORMAL.getKey()));
        headDyn.set("sourcetype", ctx.getSourceTypeEnum().getValue());

        // Catalog, subject type and belonging subject default to 0L. fillMuitlEntryDynamicObject
        // later reads subjecttype and belongsubject from this head to find the belonging org
        // member.
        headDyn.set("adjustcatalog", adjustMap.getOrDefault("adjustcatalog", 0L));
        headDyn.set("subjecttype", adjustMap.getOrDefault("subjecttype", 0L));
        headDyn.set("belongsubject", adjustMap.getOrDefault("belongsubject", 0L));
        return headDyn;
    }

    /**
     * 根据Map结合来转换调整明细数据
     *
     * @param ctx          调整相关上下文
     * @param headDyn      headDyn
     * @param entryMapList entryMapList
     * @return List<DynamicObject>
     */
    public static List<DynamicObject> createAdjustEntryByMap(AdjustOperationContext ctx,
                                                             DynamicObject headDyn,
                                                             List<Map<String, Object>> entryMapList) {
        // Null or empty input returns an empty immutable list without touching the context or
        // caches.
        if (CollectionUtils.isEmpty(entryMapList)) {
            return Collections.emptyList();
        }
        // region 第一步：准备参数
        List<IBizModelDim> accumulatorList = AdjustMainDimProvider.getDimByDimType(ctx.getModelId(),
                ctx.getBizModelId(), DimTypeEnum.Account);
        // The reader is created lazily and kept in the thread cache under a key built from the
        // context's hash code. Repeated calls on one thread with the same context reuse one
        // reader.
        AdjustInputMemberReader adjustInputMemberReader = ThreadCache.get("createAdjustEntryByMap_" + ctx.hashCode(),
                () -> new AdjustInputMemberReader(ctx));
        List<DynamicObject> entryList = new ArrayList<>(entryMapList.size());
        String entryFormNum = AdjustDDLServiceHelper.queryEntryFormNum(ctx.getModelId(), ctx.getBizModelId());
        BigDecimal debit = null, credit = null, summary = null;
        // endregion

        // region 第二步：生成调整明细数据
        for (Map<String, Object> entryMap : entryMapList) {
            DynamicObject entryDyn = BusinessDataServiceHelper.newDynamicObject(entryFormNum);
            // Map values for debit, credit and summoney must be BigDecimal or null, or the cast
            // throws.
            debit = (BigDecimal)entryMap.get("debit");
            credit = (BigDecimal)entryMap.get("credit");
            summary = (BigDecimal)entryMap.get("summoney");
            entryDyn.set("model", ctx.getModelId());
            // getOrDefault evaluates its default eagerly, so a new id is drawn from the
            // distributer even when the map already carries an id, which is then kept.
            entryDyn.set("id", entryMap.getOrDefault("id", GlobalIdDistributer.getThreadInstance().getLongId()));
            entryDyn.set("adjust", headDyn.getLong("id"));
            entryDyn.set("remark", entryMap.get("remark"));
            entryDyn.set("description", entryMap.get("description"));
            entryDyn.set("groupnum", entryMap.get("groupnum"));
            entryDyn.set("islink", "0");
            // Sequence defaults to 0. The display sequence defaults to whatever dseq was just set
            // to, so a map with only dseq=3 gets showseq 3.
            entryDyn.set("dseq", entryMap.getOrDefault("dseq", 0));
            entryDyn.set("showseq", entryMap.getOrDefault("showseq", entryDyn.get("dseq")));
            BizModelBean bizModelById = EpbsModelCacheHelper.get(ctx.getModelId()).getBizModelById(ctx.getBizModelId());
            // Only multi-dimension, non-extension models have dimension fields filled from the
            // "dimMember" map here.
            if(bizModelById.isMultiAndNotExtModel()) {
                fillMuitlEntryDynamicObject(ctx, (Map<String, Object>) entryMap.get("dimMember"), headDyn, entryDyn);
            } else if(bizModelById.isRelationModelOrExtMultiModel()) {
            }
            CurrencyMoneyNode moneyNode = buildCurrencyMoneyNode(debit, credit, summary);
            // The money node's account id is read from the entry field of the first account
            // dimension. This only finds a value if the dimension fields were filled above.
            if (CollectionUtils.isNotEmpty(accumulatorList)) {
                moneyNode.setAccId(entryDyn.getLong(AdjustDDLServiceHelper.convertFormName(accumulatorList.get(0).getNumber())));
            }
            // The reader's resolved node supplies the debit, credit and summoney actually stored,
            // not the raw map values.
            moneyNode = adjustInputMemberReader.resolveInputMoney(moneyNode);
            entryDyn.set("debit", moneyNode.getRealDebit());
            entryDyn.set("credit", moneyNode.getRealCredit());
            entryDyn.set("summoney", moneyNode.getRealSummoney());
            entryList.add(entryDyn);
        }
        // endregion
        return entryList;
    }

    /**
     * 填充多维度的调整分录
     * @param ctx      调整相关上下文
     * @param dimMap   维度编码与成员ID的映射
     * @param headDyn  调整单头
     * @param entryDyn 调整分录
     */
    private static void fillMuitlEntryDynamicObject(AdjustOperationContext ctx, Map<String, Object> dimMap, DynamicObject headDyn,
                                                    DynamicObject entryDyn) {
        // A missing dimension map leaves every dimension field on the entry unset.
        if(dimMap == null) {
            return;
        }
        BizModelBean bizModelBean = EpbsModelCacheHelper.get(ctx.getModelId()).getBizModelById(ctx.getBizModelId());
        // The head's subjecttype serves as the dimension id and its belongsubject as the member id
        // for the belonging org lookup. That lookup feeds the currency fallback and route
        // resolution.
        MemberBean belongMemberBean = EpbsMemberCacheHelper.get(ctx.getModelId(), headDyn.getLong("subjecttype"))
                .getMember(headDyn.getLong("belongsubject"));
        Map<DimTypeEnum, DimensionBean> mainDimType = AdjustMainDimProvider.getMainDimTypeByBizId(ctx.getModelId(), ctx.getBizModelId());
        MemberBean processMemberBean = null;

        // Scenario, year and period always come from the context, and process from the head.
        // Currency starts from the head, and every other main dimension is looked up in dimMap by
        // dimension number.
        for(Map.Entry<DimTypeEnum, DimensionBean> entry : mainDimType.entrySet()) {
            // 币种、流程只能用单据的
            switch (entry.getKey()) {
                case Scenario:
                    entryDyn.set(AdjustDDLServiceHelper.convertFormName(entry.getValue().getNumber()), ctx.getSceneId());
                    break;
                case Year:
                    entryDyn.set(AdjustDDLServiceHelper.convertFormName(entry.getValue().getNumber()), ctx.getFyId());
                    break;
                case Period:
                    entryDyn.set(AdjustDDLServiceHelper.convertFormName(entry.getValue().getNumber()), ctx.getPeriodId());
                    break;
                case Process:
                    entryDyn.set(AdjustDDLServiceHelper.convertFormName(entry.getValue().getNumber()), headDyn.getLong("process"));
                    processMemberBean = EpbsThreadCache.findMemberBeanById(ctx.getModelId(), entry.getValue().getNumber(), headDyn.getLong("process"));
                    break;
                case Currency:
                    MemberBean currencyMemberBean = EpbsThreadCache.findMemberBeanById(ctx.getModelId(),
                            entry.getValue().getNumber(), headDyn.getLong("currency"));
                    // A head currency that is missing or passes isEffectCurencyNumber is kept as
                    // it stands. Any other currency is replaced by the belonging org's default
                    // currency, and an error is thrown if that org has none.
                    if (currencyMemberBean == null || AdjustMainDimProvider.isEffectCurencyNumber(currencyMemberBean.getNumber())) {
                    } else {
                        currencyMemberBean = belongMemberBean.getDefCurrencyBean();
                        if (currencyMemberBean == null) {
                            throw new KDBizException(ResManager.loadKDString("所属组织成员的DC无法解析。",
                                    "AdjustCommonServiceHelper_1", "epm-emr-business", new Object[0]));
                        }
                    }
                    entryDyn.set(AdjustDDLServiceHelper.convertFormName(entry.getValue().getNumber()),
                            currencyMemberBean == null ? null : currencyMemberBean.getId());
                    break;
                default:
                    entryDyn.set(AdjustDDLServiceHelper.convertFormName(entry.getValue().getNumber()), IDUtils.toLong2(dimMap.get(entry.getValue().getNumber())));
            }
        }
        // Entity, route and other dimensions are filled only when a process dimension exists and
        // its member resolved; otherwise the method stops here.
        if(processMemberBean == null) {
            return;
        }

        DimensionBean routeDimBean = mainDimType.get(DimTypeEnum.Route);
        boolean isRelaProcess = AdjustMainDimProvider.isRelaProcess(processMemberBean);
        // Each subject dimension takes its entity id from dimMap, and null ids are skipped. The
        // source dimension field gets the id of the mapped source entity member, or null when
        // there is none.
        for(SubjectDimensionBean entityDimBean : AdjustMainDimProvider.getSubjectDimByBizModelId(ctx.getModelId(), ctx.getBizModelId())) {
            Long entityId = IDUtils.toLong2(dimMap.get(entityDimBean.getNumber()));
           if(IDUtils.isNull(entityId)) {
               continue;
           }
           // Only the subject dimension whose id equals the head's subjecttype drives the route
           // dimension.
           boolean isMainEntityId = Objects.equals(headDyn.getLong("subjecttype"), entityDimBean.getId());
           entryDyn.set(AdjustDDLServiceHelper.convertFormName(entityDimBean.getNumber()), entityId);
           if(entityDimBean.getFromDimensionBean() != null) {
               entryDyn.set(AdjustDDLServiceHelper.convertFormName(entityDimBean.getFromDimensionBean().getNumber()),
                       Optional.ofNullable(EpbsMemberCacheHelper.get(ctx.getModelId(), entityDimBean.getId()).getFromEntityMember(entityId))
                               .map(BaseBean::getId).orElse(null));
           }

            if(routeDimBean != null && isMainEntityId) {
                MemberBean routeBean = null;
                // A related process takes its route from the belonging org's direct child on the
                // path to the entity. Process "CADJ" uses the belonging subject's own route. Any
                // other process uses a member picked by the route dimension's none-member number.
                // A route that does not resolve leaves the field unset.
                if(isRelaProcess) {
                    MemberBean directChildBean = AdjustCommonUtil.getParentDirectChild(belongMemberBean,
                            EpbsThreadCache.findMemberBeanById(ctx.getModelId(), entityDimBean.getNumber(), entityId));
                    if(directChildBean != null) {
                        routeBean = EpbsMemberCacheHelper.get(ctx.getModelId(), entityDimBean.getId()).getEntityRouteMember(directChildBean.getId());
                    }
                } else if("CADJ".equals(processMemberBean.getNumber())) {
                    routeBean =  EpbsMemberCacheHelper.get(ctx.getModelId(), entityDimBean.getId()).getEntityRouteMember(headDyn.getLong("belongsubject"));
                } else {
                    routeBean = CalAlgorQueryUtils.getMemberByNumberRandomOne(bizModelBean, routeDimBean.getNumber(), routeDimBean.getNoneMemberNumber());
                }
                if(routeBean != null) {
                    entryDyn.set(AdjustDDLServiceHelper.convertFormName(routeDimBean.getNumber()), routeBean.getId());
                }
            }
        }

        // Remaining dimensions of the business model are set from dimMap by dimension number.
        // Absent keys go through IDUtils.toLong2 the same way as the main dimensions.
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(ctx.getModelId());
        AdjustMainDimProvider.getOtherDimByBizModelId(ctx.getModelId(), ctx.getBizModelId())
                .forEach(fieldBean -> {
                    DimensionBean dimBean = modelCache.getDimensionById(fieldBean.getDimensionId());
                    entryDyn.set(AdjustDDLServiceHelper.convertFormName(dimBean.getNumber()), IDUtils.toLong2(dimMap.get(dimBean.getNumber())));
                });

    }

    /**
     * The regex accepts one or more letters, digits, underscores, dots and hyphens, and its
     * lookahead rejects a leading underscore. The extra checks also reject a leading dot or
     * hyphen. "A-01" passes, while ".A" and "-A" fail. A null number fails in matcher.
     */
    public static boolean checkNumber(String number) {
        String regEx = "^(?!_)[A-Za-z0-9_.-]+$";
        Pattern pattern = Pattern.compile(regEx);
        Matcher matcher = pattern.matcher(number);
        return matcher.matches() && !number.startsWith(".") && !number.startsWith("_") && !number.startsWith("-");
    }

    /**
     * Numbers are assigned by position, so result i goes to object i. batchGetNumbers guarantees
     * there are at least as many numbers as objects.
     */
    public static void batchSetNumbers(String entityId, List<DynamicObject> entityDataList) {
        List<String> batchNumberResult = batchGetNumbers(entityId, entityDataList);
        for (int i = 0; i < entityDataList.size(); i++) {
            entityDataList.get(i).set("number", batchNumberResult.get(i));
        }
    }

    /**
     * 批量获取编码
     * @param entityId 单据标识
     * @param entityDataList 单据数据集合
     * @return {@link List<String>} 获取的编码集合
     */
    public static List<String> batchGetNumbers(String entityId, List<DynamicObject> entityDataList) {
        // An empty or null list returns an empty list without consulting the code rule service.
        if (CollectionUtils.isEmpty(entityDataList)) {
            return Collections.emptyList();
        }
        ICodeRuleService codeRuleService = CodeRuleUtil.getCodeRuleService();
        // Whether a rule exists is checked against the first object only, so the whole list is
        // treated as sharing that object's rule.
        if (codeRuleService.isExist(entityId, entityDataList.get(0), null)) {
            List<String> batchNumberResult = CodeRuleUtil.getCodeRuleService().getNumbers(entityId,
                    entityDataList);
            // Fewer numbers than objects is an error. Surplus numbers are returned and simply left
            // unused by batchSetNumbers.
            if (batchNumberResult.size() < entityDataList.size()) {
                throw new KDBizException(ResManager.loadKDString("当前编码规则没有足够的编码可以获取，请检查编码规则配置。",
                        "AdjustCommonServiceHelper_2", "epm-emr-business", new Object[0]));
            }
            return batchNumberResult;
        }
        throw new KDBizException(ResManager.loadKDString("当前编码规则不可用，请检查编码规则配置。",
                "AdjustCommonServiceHelper_3", "epm-emr-business", new Object[0]));
    }

    /**
     * 检查业务模型的状态，是否为启用，是否为合并抵消报表
     *
     * @param modelId    模型标识
     * @param bizModelId 业务模型标识
     */
    public static void checkBizModelStatus(Long modelId, Long bizModelId) {
        // The enable check runs before the consolidation check, so a disabled model reports the
        // disabled error even if consolidation is also off.
        EmrModelCache modelCache = EmrModelCacheHelper.get(modelId);
        BizModelBean bizModelBean = modelCache.getBizModelById(bizModelId);
        BizModelDomainBean domainBean = modelCache.getBizModelDomainById(bizModelBean.getBizModelDomainId());
        if (!bizModelBean.isEnable()) {
            throw new KDBizException(ResManager.loadKDString("数据模型%1$s(%2$s)已被禁用，操作失败。",
                    "AdjustCommonServiceHelper_4", "epm-emr-business", new Object[]{bizModelBean.getNameString(), bizModelBean.getNumber()}));
        }
        if (!domainBean.isConsolidation()) {
            throw new KDBizException(ResManager.loadKDString("业务模型%1$s(%2$s)未开启合并抵消属性，操作失败。",
                    "AdjustCommonServiceHelper_5", "epm-emr-business", new Object[]{domainBean.getNameString(), domainBean.getNumber()}));
        }
    }

    /**
     * 构建借贷及汇总金额结构
     * @param debit   借方金额
     * @param credit  贷方金额
     * @param summary 汇总金额
     * @return 金额节点
     */
    public static CurrencyMoneyNode buildCurrencyMoneyNode(BigDecimal debit, BigDecimal credit, BigDecimal summary) {
        // Debit is applied before credit, and a non-null credit clears the debit. For example,
        // debit 100 and credit 50 give debit null and credit 50.
        CurrencyMoneyNode moneyNode = new CurrencyMoneyNode();
        // 标识是否含有借贷数据，将摘要金额进行覆盖
        boolean hasDcValue = debit != null || credit != null;
        if(debit != null) {
            if(StringUtils.isNotEmpty(debit.toString())) {
                moneyNode.setDebit(debit);
                moneyNode.setCredit(null);
            } else {
                moneyNode.setDebit(null);
            }
        }
        if(credit != null) {
            if(StringUtils.isNotEmpty(credit.toString())) {
                moneyNode.setCredit(credit);
                moneyNode.setDebit(null);
            } else {
                moneyNode.setCredit(null);
            }
        }
        // The passed summary is used only when both debit and credit are null. Otherwise the
        // summary is recomputed from the node's remaining debit or credit by handleSummoney, so
        // debit 100 with summary 80 stores the computed value, not 80.
        if(summary == null || hasDcValue) {
            moneyNode.setSummoney(AdjustCommonUtil.handleSummoney(moneyNode.getDebit(), moneyNode.getCredit()));
        } else {
            moneyNode.setSummoney(summary);
        }
        return moneyNode;
    }

    /**
     * Zero-pads the number to the given width after "G": (7, 3) gives "G007". Longer numbers are
     * not truncated: (1234, 3) gives "G1234".
     */
    public static String createNewGroupNum(int groupNum, int length) {
        return String.format("G%0"+ length +"d", groupNum);
    }

    /**
     * Zero-pads to the given width with no prefix: (5, 4) gives "0005".
     */
    public static String createNewDseqNum(int dseq, int length) {
        return String.format("%0"+ length +"d", dseq);
    }
}
