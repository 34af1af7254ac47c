/*
 * Turns a dimension input into a set of member nodes for one dimension; the input may be a member
 * id, a number, a "number|..." string or a member name. resolveInputValue first tries the number
 * lookup supplied by a subclass. It falls back to a name dictionary that the subclass fills
 * through addNameDictionary on first need. Lookups by number, by name and by id are each memoized
 * per handler instance, so a repeated input does not reach the member cache again.
 */
package kd.epm.emr.business.adjust.input.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.extension.ConcurrentHashSet;
import kd.epm.emr.business.adjust.helper.AdjustCommonServiceHelper;
import kd.epm.emr.business.adjust.input.node.DimMemberNode;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;

public abstract class AbstractInputDimMemberHandler implements IInputHandler<Set<DimMemberNode>> {
    private AdjustOperationContext _ctx;
    private final long dimId;
    private final DimTypeEnum dimType;
    private List<Long> viewIdList;
    private boolean isInitNameDictionary = false;
    /**
     * Maps a trimmed member name to every member id carrying it; it is a set because several
     * members may share one name.
     */
    private final Map<String, Set<Long>> nameDictionaries = new ConcurrentHashMap<>();
    private final Map<Long, DimMemberNode> id2MemberCache = new HashMap<>(50);
    /**
     * Keyed by the exact search string; misses are cached too, as whatever the subclass returned
     * for them.
     */
    protected Map<String, Set<Long>> number2IdCache = new HashMap<>(16);
    protected Map<String, Set<Long>> name2IdCache = new HashMap<>(16);


    AbstractInputDimMemberHandler(AdjustOperationContext _ctx, DimTypeEnum dimType, long dimId, List<Long> viewIdList) {
        this.dimId = dimId;
        this._ctx = _ctx;
        this.viewIdList = viewIdList;
        this.dimType = dimType;
    }

    @Override
    public Set<DimMemberNode> resolveInputValue(Object inputValue) {
        if (inputValue == null || StringUtils.isEmpty(inputValue.toString())) {
            return Collections.emptySet();
        }
        // Example: input "1001|Cash" searches only number "1001". Input "Cash" first searches
        // number "Cash", and if that yields nothing but 0L it looks up the name "Cash" instead.
        Set<Long> resIds = new HashSet<>(6);
        if (inputValue instanceof Long) {
            resIds.add((Long) inputValue);
        } else {
            String searchNumber;
            String input = inputValue.toString();
            // Only the text before the first pipe is used as a number; in this branch 0L is kept
            // and there is no name fallback.
            if (input.contains("|")) {
                searchNumber = input.split("\\|")[0];
                resIds.addAll(number2IdCache.computeIfAbsent(searchNumber, a -> searchDimMemberByNum(searchNumber)));
            } else {
                searchNumber = input;
                resIds.addAll(number2IdCache.computeIfAbsent(searchNumber, a -> searchDimMemberByNum(searchNumber)));
                // Subclasses return 0L when no member has the number, so dropping it leaves the
                // set empty for the fallback test below.
                resIds.remove(0L);
                if (CollectionUtils.isEmpty(resIds)) {
                    if (StringUtils.isEmpty(input)) {
                        resIds = Collections.emptySet();
                    } else {
                        // The dictionary is built at most once per handler, on the first input
                        // that reaches the name fallback.
                        initNameDictionary();
                        resIds.addAll(name2IdCache.computeIfAbsent(input, a -> searchDimMemberByName(input)));
                    }
                }
            }
        }
        return convertDimMemberNodeSet(resIds);
    }

    /**
     * Each id is mapped to a node through id2MemberCache. Ids with no member become notFoundNode,
     * which is cached and then filtered out, so unknown ids drop out of the result.
     */
    protected Set<DimMemberNode> convertDimMemberNodeSet(Set<Long> resIds) {
        return resIds.stream()
                .map(resId -> id2MemberCache.computeIfAbsent(resId, (r) -> searchDimMemberById(resId)))
                .filter(node -> node != DimMemberNode.notFoundNode)
                .collect(Collectors.toSet());
    }

    abstract Set<Long> searchDimMemberByNum(String numString);

    /**
     * The default lookup reads the dictionary with the trimmed name and returns an empty set on a
     * miss.
     */
    protected Set<Long> searchDimMemberByName(String nameString) {
        return nameDictionaries.getOrDefault(nameString.trim(), Collections.emptySet());
    }

    private void initNameDictionary() {
        if (!isInitNameDictionary()) {
            buildNameDictionary();
            setInitNameDictionary(true);
        }
    }

    abstract void buildNameDictionary();

    /**
     * Reads the member by id from this dimension's member cache in the context's model; a null
     * conversion result becomes notFoundNode.
     */
    protected DimMemberNode searchDimMemberById(Long memId) {
        DimMemberNode result = AdjustCommonServiceHelper.convertDimMemberNode(getDimType(), EpbsMemberCacheHelper.get(_ctx().getModelId(), this.dimId).getMember(memId));
        return result == null ? DimMemberNode.notFoundNode : result;
    }


    public AdjustOperationContext _ctx() {
        return this._ctx;
    }

    private void setInitNameDictionary(boolean initNameDictionary) {
        this.isInitNameDictionary = initNameDictionary;
    }

    private boolean isInitNameDictionary() {
        return this.isInitNameDictionary;
    }

    /**
     * Blank names are skipped, and names are trimmed so that lookups match despite surrounding
     * spaces.
     */
    protected void addNameDictionary(long pkId, String name) {
        if (StringUtils.isEmpty(name)) {
            return;
        }
        nameDictionaries.computeIfAbsent(name.trim(), (a) -> new ConcurrentHashSet<>(2)).add(pkId);
    }

    /**
     * When no list was passed in, it is loaded lazily from the business model's field entry for
     * this dimension. It stays empty if that entry or its view ids are missing.
     */
    public List<Long> getViewIdList() {
        if (this.viewIdList == null) {
            viewIdList = new ArrayList<>(4);
            BizModelFieldBean bizModelDimBean = (BizModelFieldBean) EpbsModelCacheHelper.get(_ctx.getModelId()).getBizModelById(_ctx().getBizModelId()).getBizModelFieldMap().get(getDimId());
            if (bizModelDimBean != null && bizModelDimBean.getViewIds() != null) {
                viewIdList.addAll(bizModelDimBean.getViewIds());
            }
        }
        return this.viewIdList;
    }

    public long getDimId() {
        return dimId;
    }

    public DimTypeEnum getDimType() {
        return this.dimType;
    }
}
