/*
 * Builds, once at construction, a summary of a model's query filters: the consolidation entity
 * members asked for, keyed by dimension number, and the process dimension and members asked for.
 * The constructor stores its arguments and runs initContext, which walks every filter and its
 * nested filters, sorts each condition by the dimension of its property and collects its string
 * values. The process result comes back through an AtomicReference holder and is split into
 * processNum and processMemberNumbers, both null when no filter names a process dimension. After
 * construction only isNeedFilterData can change.
 */
package kd.epm.emr.business.serviceHelper.model;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

/**
* @Description 转换合并流程上下文对象
**/
public class EmrQueryConvertProcessContext {

    private final Long modelId;
    private final BizModelBean bizModelBean;
    private final String consolidationEntityNumber;
    private final List<QFilter> filters;
    /**
     * Number of the process dimension found in the filters, or null when none.
     */
    private String processNum;
    /**
     * Union of the member numbers given for process dimensions.
     */
    private Set<String> processMemberNumbers;
    // 该集合涵盖了所有的合并主体维度信息
    private Map<String, Set<String>> consolidationEntityNumberMap;
    /**
     * Not derived from the filters; stays false until setNeedFilterData is called.
     */
    private boolean isNeedFilterData = false;

    public EmrQueryConvertProcessContext(Long modelId, BizModelBean bizModelBean, final String consolidationEntityNumber, final List<QFilter> filters) {
        this.modelId = modelId;
        this.bizModelBean = bizModelBean;
        this.consolidationEntityNumber = consolidationEntityNumber;
        this.filters = filters;
        // Runs after the final fields are set, and reads only its arguments, not the fields.
        initContext(consolidationEntityNumber, modelId, bizModelBean, filters);
    }

    private void initContext(String consolidationEntityNumber, Long modelId, BizModelBean bizModelBean, List<QFilter> filters) {
        // Holder used as an out parameter, because initConsolidationInfo already returns the
        // entity map.
        AtomicReference<Pair<String, Set<String>>> process = new AtomicReference<>();
        EmrModelCache emrModelCache = EmrModelCacheHelper.get(modelId);
        consolidationEntityNumberMap = initConsolidationInfo(consolidationEntityNumber, filters, bizModelBean,
                emrModelCache, process);
        Pair<String, Set<String>> processPair = process.get();
        this.processNum = processPair != null ? processPair.p1 : null;
        this.processMemberNumbers = processPair != null ? processPair.p2 : null;
    }

    private Map<String, Set<String>> initConsolidationInfo(String consolidationEntityNumber, List<QFilter> filters,
                                                          BizModelBean bizModelBean, EmrModelCache emrModelCache,
                                                          AtomicReference<Pair<String, Set<String>>> process) {
        Map<String, Set<String>> consolidationEntityNumberMap = new HashMap<>(16);
        for (QFilter filter : filters) {
            // The top filter is always passed as an AND condition, and each nested filter passes
            // its own AND or OR flag; e.g. entity in [E1, E2] with a nested entity = E3 and no
            // entity number given yields {entity dimension number: {E1, E2, E3}}.
            initSingleFilterConsolidationInfo(consolidationEntityNumber, bizModelBean, filter, emrModelCache,
                    consolidationEntityNumberMap, process, true);
            List<QFilter.QFilterNest> nests = filter.getNests(true);
            if (CollectionUtils.isNotEmpty(nests)) {
                for (QFilter.QFilterNest nest : nests) {
                    QFilter nestFilter = nest.getFilter();
                    initSingleFilterConsolidationInfo(consolidationEntityNumber, bizModelBean,
                            nestFilter, emrModelCache, consolidationEntityNumberMap, process,
                            nest.isAnd());
                }
            }
        }

        return consolidationEntityNumberMap;
    }

    private void initSingleFilterConsolidationInfo(String consolidationEntityNumber, BizModelBean bizModelBean, QFilter filter, EmrModelCache emrModelCache, Map<String, Set<String>> consolidationEntityNumberMap, AtomicReference<Pair<String, Set<String>>> process, boolean isAnd) {
        String propertyName = filter.getProperty();
        Object value = filter.getValue();
        IBizModelDim bizModelDim = bizModelBean.getBizModelDim(propertyName);
        if (bizModelDim == null) {
            // Every filtered property must be a field of the business model, otherwise the whole
            // context fails to build.
            throw new KDBizException(ResManager.loadKDString("不存在编码为%s的字段。", "", "", new Object[]{propertyName}));
        }
        Long dimensionId = bizModelDim.getDimensionId();
        // Fields without a dimension are skipped.
        if (IDUtils.isNotNull(dimensionId)) {
            DimensionBean dimension = emrModelCache.getDimensionById(dimensionId);
            //这里是兼容String
            if (value instanceof String) {
                // A single string is wrapped so it is handled like an in list; values that are
                // neither strings nor collections, such as numbers, are ignored.
                value = Collections.singleton(value);
            }
            if (value instanceof Collection) {
                Collection<String> valueCollection = (Collection<String>) value;
                // Entity values are kept when no entity number was given, or else only for the
                // dimension whose number matches it; an entity dimension that does not match falls
                // through to the process check.
                if (bizModelDim.isConsolidationEntityDim() && (StringUtils.isEmpty(consolidationEntityNumber) ||
                        consolidationEntityNumber.equals(bizModelDim.getNumber()))) {
                    Set<String> mapCollection = consolidationEntityNumberMap
                            .computeIfAbsent(bizModelDim.getNumber(), k -> new HashSet<>(16));
                    mapCollection.addAll(valueCollection);
                } else if (dimension.getDimType().getDimTypeEnum() == DimTypeEnum.Process) {
                    // Process values add up across all filters and nests.
                    buildAtomicReferenceCollection(process, bizModelDim.getNumber(), valueCollection);
                }
            }
        }
    }

    /**
     * Merges the values into the existing member set and stores a new pair under the latest
     * dimension number, e.g. {A} for dimension P1 and then {B} for P2 leaves (P2, {A, B}).
     */
    private void buildAtomicReferenceCollection(AtomicReference<Pair<String, Set<String>>> atomicReference, String bizModelDimNumber, Collection<String> collection) {
        Pair<String, Set<String>> pair = atomicReference.get();
        if (pair == null) {
            pair = new Pair<>(bizModelDimNumber, new HashSet<>(8));
        }

        pair.p2.addAll(collection);
        atomicReference.set(new Pair<>(bizModelDimNumber, pair.p2));
    }

    public Long getModelId() {
        return modelId;
    }

    public BizModelBean getBizModelBean() {
        return bizModelBean;
    }

    public String getConsolidationEntityNumber() {
        return consolidationEntityNumber;
    }

    public List<QFilter> getFilters() {
        return filters;
    }

    public String getProcessNum() {
        return processNum;
    }

    public Set<String> getProcessMemberNumbers() {
        return processMemberNumbers;
    }

    /**
     * Returns the stored map itself, so callers share it with this object.
     */
    public Map<String, Set<String>> getConsolidationEntityNumberMap() {
        return consolidationEntityNumberMap;
    }

    public boolean isNeedFilterData() {
        return isNeedFilterData;
    }

    public void setNeedFilterData(boolean isNeedFilterData) {
        this.isNeedFilterData = isNeedFilterData;
    }
}
