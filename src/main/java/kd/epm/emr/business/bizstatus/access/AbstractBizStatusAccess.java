/*
 * Base for a business-status check over dimension member combinations, holding a shared context
 * and an optional query. Subclasses fill tips in quickCheck and return a message from
 * doCheckSingle. A non-empty tips makes quickCheck set the stop flag and status code, on the query
 * when one exists or else on the context. With a query present the check counts as complete, so
 * each failing combination seen by checkSingle is recorded as a packed key and message.
 * getStatusResult later turns a hit, or stored tips, into a status result with a colour.
 */
package kd.epm.emr.business.bizstatus.access;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.bizstatus.helper.BizStatusAccessFactory;
import kd.epm.emr.business.bizstatus.model.EmrBizStatusContext;
import kd.epm.emr.business.bizstatus.model.QueryParmInfo;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.bizstatus.model.StatusResult;
import kd.epm.emr.common.template.Tuple;
import kd.epm.epbs.business.permission.bean.PermCheckResult;
import kd.epm.epbs.business.permission.bean.PermStatus;
import kd.epm.epbs.common.cache.permset.bean.IPermCheckBean;
import kd.epm.epbs.common.enums.DataPermValEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.StringUtils;

public class AbstractBizStatusAccess implements IBizStatusAccess {


    /**
     * Model-wide state: model id, tip display flag, common page members, and the stop flag used
     * when no query is set.
     */
    protected EmrBizStatusContext context;

    /**
     * Null means a quick, context-only check; non-null means a complete check over a data area
     * (see isCompleteCheck).
     */
    protected QueryParmInfo queryInfo;



    /**
     * Recorded hits as packed key and message pairs; created lazily by getMatchKey, so read it
     * only through that getter.
     */
    private List<Tuple<String, String>> matchKey;
    /**
     * Per-key colour overrides, also created lazily; getStatusResult prefers these over the status
     * code's default colour.
     */
    private Map<String, String> specialColor;

    /**
     * getPermTips returns this as the message when tips are hidden, so a permission failure still
     * gives a non-empty message, which checkSingle counts as a hit; this path leaves the tips
     * field unset.
     */
    public  String CONSTATSTR = "123";
    /**
     * Message from the quick check; non-empty means the whole check fails, and getStatusResult
     * falls back to it when a key is not a hit.
     */
    protected String tips;

    public AbstractBizStatusAccess(EmrBizStatusContext context, QueryParmInfo queryInfo) {
        this.context = context;
        this.queryInfo = queryInfo;
    }

    @Override
    public void setQueryInfo(QueryParmInfo queryInfo) {
        this.queryInfo = queryInfo;
    }

    /**
     * Subclasses fill tips first and then call this; null or empty tips leaves loading running.
     */
    @Override
    public void quickCheck() {

        if (StringUtils.isNotEmpty(tips)) {
            stopPreData();
        }


    }

    @Override
    public void beforeCheckSingle(Map<String, SimpleDimMember> comb) {

    }

    /**
     * Packs the members into a key with the query's packer, so this needs a non-null queryInfo. A
     * repeated key is appended again, and a null colour keeps any colour set earlier for that key.
     */
    public void mark(Map<String, SimpleDimMember> membs, String color, String tips) {
        String key = queryInfo.getKeyPacker().apply(membs);
        getMatchKey().add(Tuple.newOne(key, tips));
        if (color != null) {
            getSpecialColor().put(key, color);
        }
    }

    /**
     * A null or empty message from doCheckSingle means the combination passes. Hits are recorded
     * only in complete mode, because mark needs the query's key packer.
     */
    @Override
    public boolean checkSingle(Map<String, SimpleDimMember> comb) {
        String tips = doCheckSingle(comb);

        boolean mark = StringUtils.isNotEmpty(tips);

        //完整校验时记录命中的坐标
        if (isCompleteCheck() && mark) {
            mark(comb, null, tips);
        }
        return mark;
    }

    /**
     * The default passes every combination; subclasses return a failure message instead.
     */
    protected String doCheckSingle(Map<String, SimpleDimMember> comb) {

        return null;
    }

    @Override
    public List<Tuple<String, String>> getMatchKey() {
        if (matchKey == null) {
            matchKey = new ArrayList<>(10);
        }
        return matchKey;
    }


    @Override
    public Map<String, String> getSpecialColor() {
        if (specialColor == null) {
            specialColor = new HashMap<>(16);
        }
        return specialColor;
    }

    @Override
    public int getStatusCode() {
        return 0;
    }

    /**
     * Needs a non-null queryInfo; clears the stop flag and recorded hits but leaves colour
     * overrides and tips in place.
     */
    @Override
    public void remove() {
        queryInfo.setStop(false);
        getMatchKey().clear();
    }

    public void setColor(Map<String, SimpleDimMember> membs, String color) {
        String key = queryInfo.getKeyPacker().apply(membs);
        getSpecialColor().put(key, color);
    }

    /**
     * Example: with no query, the context gets stop set to true and this check's status code,
     * which is 0 for this base class.
     */
    public void stopPreData() {
        if (queryInfo == null) {
            context.setStop(true);
            context.setStopBizCode(getStatusCode());
        } else {
            queryInfo.setStop(true);
            queryInfo.setStopBizCode(getStatusCode());
        }

    }

    protected long getModelId() {
        return context.getModelId();
    }

    protected boolean isShowTips() {
        return context.isShowTips();
    }

    /**
     * Maps each dimension to its member number. Null or empty dims keeps every dimension; members
     * for A and B with dims {A} yield only A. A null or empty input map gives an empty map.
     */
    public Map<String, String> collectDimMemMap(Map<String, SimpleDimMember> dimMemberMap, Set<String> dims) {
        Map<String, String> map = new HashMap<>(16);

        boolean isEmpty = CollectionUtils.isEmpty(dims);
        if (MapUtils.isNotEmpty(dimMemberMap)) {
            dimMemberMap.forEach((k, v) -> {
                if (isEmpty || dims.contains(k)) {
                    map.put(k, v.getNumber());
                }
            });
        }
        return map;
    }

    /**
     * Starts from the context's common members, then lets the query's fixed members overwrite
     * matching dimensions. When the query has a unique key, only dimensions in its shared
     * page-dimension set survive, including those that came from the context.
     */
    public Map<String, SimpleDimMember> getPageDimMap() {
        Map<String, SimpleDimMember> map = new HashMap<>(16);
        map.putAll(context.getCommonDimMemMap());
        if (queryInfo!=null){
            //数据区域固定维度
            map.putAll(queryInfo.getFixDimension());
            if (StringUtils.isNotBlank(queryInfo.getUniqueKey())) {
                map.entrySet().removeIf(p -> !queryInfo.getAreaCommPageDims().contains(p.getKey()));
            }
        }
        return map;
    }

    /**
     * Keeps only members of dimensions that need a permission check; a null or empty field set
     * keeps them all. Values go in as they are, since SimpleDimMember is usable as an
     * IPermCheckBean.
     */
    public Map<String, IPermCheckBean> toIPermCheckBean(Map<String, SimpleDimMember> dimMemberMap) {
        Map<String, IPermCheckBean> map = new HashMap<>(16);
        Set<String> dimPermFields = context.getDimPermFields(queryInfo);

        dimMemberMap.forEach((k, v) -> {
            if (CollectionUtils.isEmpty(dimPermFields) || dimPermFields.contains(k)) {
                map.put(k, v);
            }
        });
        return map;
    }


    /**
     * Lists every status whose level equals the overall result, using the first dimension and
     * first member of each, joined by the enumeration comma. Only NOT_PERM and READ produce text;
     * any other level gives an empty string.
     */
    public String getPermTips(PermCheckResult permCheckResult, boolean isReportRecord) {
        if (!isShowTips()) {
            return CONSTATSTR;
        }
        DataPermValEnum permValEnum = permCheckResult.getPermValEnum();
        StringBuilder dimMemTips = new StringBuilder();
        for (PermStatus permStatus : permCheckResult.getPermStatuses()) {
            if (permValEnum == permStatus.getPermVal()) {
                dimMemTips.append(ResManager.loadKDString("%1$s维度成员%2$s", "NoPermControl_1", "epm-emr-business",
                        permStatus.getDims()[0], ((SimpleDimMember) permStatus.getValues()[0]).getNumber())).append("、");
            }
        }
        // Drops the trailing separator; for example 'A、B、' becomes 'A、B'.
        int length = dimMemTips.length();
        if (length != 0) {
            dimMemTips = dimMemTips.delete(length - 1, length);
        }
        String tips = "";
        String type = isReportRecord ? ResManager.loadKDString("报表记录维度", "ReadOnlyPermControl_1", "epm-emr-business") : "";

        if (DataPermValEnum.NOT_PERM == permCheckResult.getPermValEnum()) {
            tips = ResManager.loadKDString("当前用户无%1$s【%2$s】的权限，不允许修改。", "NoPermControl_0", "epm-emr-business", type, dimMemTips);
        } else if (DataPermValEnum.READ == permCheckResult.getPermValEnum()) {
            tips = ResManager.loadKDString("当前用户对%1$s【%2$s】的权限为只读，不允许修改。", "ReadOnlyPermControl_0", "epm-emr-business", type, dimMemTips);
        }
        //非完整校验时保存提示
        if (!isCompleteCheck()) {
            this.tips = tips;
        }
        return tips;

    }

    public boolean isCompleteCheck() {
        return queryInfo != null;
    }

    //获取校验的业务模型id
    public long getBizModelId() {
        if (queryInfo != null) {
            return queryInfo.getBizModelId();
        }
        return context.getBizModelId();
    }


    /**
     * Returns null when the key is not a hit and no tips are stored. A hit uses the given message
     * and a colour: the key's override first, else the status code's default colour when the code
     * maps to an enum value. With tips only, the result carries the tips and no colour.
     */
    @Override
    public StatusResult getStatusResult(String key, String message, boolean isHit) {
        StatusResult statusResult = null;

        if (isHit || StringUtils.isNotEmpty(tips)) {
            statusResult = new StatusResult(key, getStatusCode());
        } else {
            return statusResult;
        }

        statusResult.setTips(isHit ? message : tips);

        if (isHit) {
            BizStatusAccessFactory.StatusCodeEnum codeEnum = BizStatusAccessFactory.StatusCodeEnum.getEnumByCode(getStatusCode());
            if (getSpecialColor().containsKey(key)) {
                statusResult.setColor(getSpecialColor().get(key));
            } else if (codeEnum != null) {
                statusResult.setColor(codeEnum.getColor());
            }
        }
        return statusResult;
    }

    @Override
    public EpbsModelCache getModelCache() {
        return EpbsModelCacheHelper.get(getModelId());
    }
}
