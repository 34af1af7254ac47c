/*
 * Validates one integration data row against a business model: the dimension members must exist,
 * the user must hold write permission, and the period must not be locked for any entity. init
 * builds the model-wide state once: the permission context, either a row filter for relational
 * models or the list of permission-controlled dimensions, and the domain year, period and entity
 * dimensions. starter then resolves the row's members into dim2MemMap and stores the row. Each
 * check reads that state and leaves its failure text in msg. Instances live in ThreadCache, so one
 * thread reuses the same state for every row.
 */
package kd.epm.emr.business.integration.di.service;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Algo;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.streamsource.CollectionDataSet;
import kd.bos.algo.env.Environment;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.datalock.DataLockDto;
import kd.epm.emr.business.datalock.DataLockResult;
import kd.epm.emr.business.datalock.DataLockServiceHelper;
import kd.epm.emr.business.dataperm.EmrRefModelPermHandler;
import kd.epm.epbs.business.model.bizmodel.er.BizModelErInitHelper;
import kd.epm.epbs.business.permission.data.context.EpbsPermContext;
import kd.epm.epbs.business.permission.data.context.PermContext;
import kd.epm.epbs.business.permission.data.factory.DimPermFactory;
import kd.epm.epbs.business.permission.data.service.RelationalModelPermService;
import kd.epm.epbs.common.cache.permset.bean.RefModelPermBean;
import kd.epm.epbs.common.enums.DataPermTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.StringUtils;

public class DiIntegrationCheckHanlder {

    private BizModelBean bizModelBean;
    DimensionBean year;
    DimensionBean period;

    /**
     * Entity dimensions that come from the domain; checkDataLock tests each of them.
     */
    List<DimensionBean> entitys=new ArrayList<>(2);

    private DiIntegrationCheckHanlder() {
    }

    private RowMeta rowMeta = null;
    List<String> dimperms = new ArrayList<>(2);
    String permQfStr = null;
    Map<String, IBizModelDim> dimNum2FieldBeanMap;
    PermContext permContext;

    /**
     * The cache key holds only the business model id, so within a thread a later call with another
     * model id reuses the handler built for the first.
     */
    public static DiIntegrationCheckHanlder getInstance(long modelId, long busModelId) {
        return ThreadCache.get("dispihander|" + busModelId, () -> {
            DiIntegrationCheckHanlder diSpiHander = new DiIntegrationCheckHanlder();
            diSpiHander.init(modelId, busModelId);
            return diSpiHander;
        });
    }

    private void init(long modelId, long busModelId) {
        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);
        permContext = new EpbsPermContext(modelId, DataPermTypeEnum.WRITE);
        bizModelBean = epbsModelCache.getBizModelById(busModelId);
        Collection<String> usefulPermDim = null;
        // Admins skip all permission setup, leaving permQfStr null and dimperms empty, so
        // checkWritePermission passes for them.
        if (!permContext.isAdmin()) {
            if (bizModelBean.isRelationModel()) {
                RefModelPermBean refModelPermBean = new RelationalModelPermService(new EmrRefModelPermHandler())
                        .get(new EpbsPermContext(modelId, null), busModelId);
                // rowMeta and the filter text are set only when the relational model has a
                // filter-based permission; without one, no row filter is applied.
                if (refModelPermBean.hasQfPermConfig()) {
                    rowMeta = BizModelErInitHelper.createRowMeta(bizModelBean, null);
                    permQfStr = refModelPermBean.getQFilter().toString();
                }

            }
            else {
                usefulPermDim = epbsModelCache.getAuthSet().getUsefulPermDim();
            }
        }
        // Maps each dimension number to its business-model field; dimensions without a
        // DimensionBean are left out.
        dimNum2FieldBeanMap = new HashMap<>(bizModelBean.getBizModelDimCollection().size());
        for (IBizModelDim bizModelDim : bizModelBean.getBizModelDimCollection()) {
            DimensionBean dim = bizModelDim.getDimensionBean();
            if (dim == null)
                continue;
            dimNum2FieldBeanMap.put(dim.getNumber(), bizModelDim);
            // Only domain dimensions count; if several domain dimensions have the year or period
            // type, the last one seen wins.
            if (dim.getDimType().getDimTypeEnum() == DimTypeEnum.Entity && bizModelDim.isFromDomain()) {
                entitys.add(dim);
            }
            else if (dim.getDimType().getDimTypeEnum() == DimTypeEnum.Year && bizModelDim.isFromDomain()) {
                year = dim;
            }
            else if (dim.getDimType().getDimTypeEnum() == DimTypeEnum.Period && bizModelDim.isFromDomain()) {
                period = dim;
            }
            // Only on non-relational models are the dimensions in the auth set's useful-permission
            // list checked member by member.
            if (!bizModelBean.isRelationModel() && usefulPermDim != null && usefulPermDim.contains(dim.getNumber()))
                dimperms.add(dim.getNumber());

        }
    }

    Map<String, MemberBean> dim2MemMap = new HashMap<>(16);
    String msg = null;
    private Map<String, Object> dataMap = null;

    /**
     * Clears the previous row's members and message first, since the instance is shared across
     * rows. The row is read under each field's number, while dim2MemMap is keyed by dimension
     * number. An empty or unknown member fails, and which dimension is reported first follows
     * HashMap order.
     */
    public boolean starter(Map<String, Object> dataMap) {
        dim2MemMap.clear();
        msg = null;
        this.dataMap = dataMap;
        for (Map.Entry<String, IBizModelDim> entry : dimNum2FieldBeanMap.entrySet()) {
            String membNum = (String) dataMap.get(entry.getValue().getNumber());
            if (StringUtils.isNotEmpty(membNum)) {
                MemberBean member = entry.getValue().getMember(membNum);
                if (member != null) {
                    dim2MemMap.put(entry.getKey(), member);
                }
                else {

                    msg = ResManager.loadKDString("“%1$s”维度下“%2$s”成员不存在。",
                            "DiIntegrationCheckHanlder_1", "epm-emr-business",
                            new Object[] {
                                    entry.getKey(), membNum
                            });
                    return false;
                }
            }
            else {
                msg = ResManager.loadKDString("“%1$s”维度下“%2$s”成员不存在。",
                        "DiIntegrationCheckHanlder_1", "epm-emr-business",
                        new Object[] {
                                entry.getKey(), membNum
                        });
                return false;
            }

        }
        return true;
    }

    public boolean checkWritePermission() {
        boolean flag = true;
        if (bizModelBean.isRelationModel()) {
            if (permQfStr != null) {

                // Values are laid out in the same field order as the row meta built from this
                // business model, so the filter sees each value in its own column.
                Object row[] = new Object[bizModelBean.getBizModelDimCollection().size()];
                int i = 0;
                for (IBizModelDim bizModelDim : bizModelBean.getBizModelDimCollection()) {
                    row[i++] = dataMap.get(bizModelDim.getNumber());
                }
                // If the permission filter reduces this single-row data set to empty, the row is
                // outside the user's write scope.
                if (new CollectionDataSet((Environment) Algo.create("dispirefmodel"), Collections.singletonList(row), rowMeta)
                        .filter(permQfStr)
                        .isEmpty()) {
                    msg = ResManager.loadKDString("行记录无权。",
                            "DiIntegrationCheckHanlder_4", "epm-emr-business",
                            new Object[] {
                            });
                    flag = false;
                }
            }
        }
        else {
            // Stops at the first dimension whose member lacks permission; the members come from
            // starter, so starter must run before.
            for (String dimnum : dimperms) {
                MemberBean memberBean = dim2MemMap.get(dimnum);
                flag = DimPermFactory.getInstance().check(permContext, dimnum, memberBean.getId());
                if (!flag) {
                    msg = ResManager.loadKDString("“%1$s”维度下“%2$s”成员无权。",
                            "DiIntegrationCheckHanlder_2", "epm-emr-business",
                            new Object[] {
                                    dimnum, memberBean.getNumber()
                            });
                    break;
                }
            }
        }

        return flag;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Returns true when the row is locked, the reverse of checkWritePermission; it needs the year,
     * period and every entity member already resolved by starter.
     */
    public boolean checkDataLock() {


        long fyMemberId = dim2MemMap.get(year.getNumber()).getId();
        long periodMemId = dim2MemMap.get(period.getNumber()).getId();
        // Lock data is fetched once per domain, year and period for the thread, then tested per
        // entity member.
        DataLockResult dataLockData = getDataLockData(bizModelBean.getModelCache().<ModelBean> getModel().getId(),
                bizModelBean.getBizModelDomainId(), fyMemberId, periodMemId);

        for (DimensionBean entity : entitys) {
            Long entityId = dim2MemMap.get(entity.getNumber()).getId();

            if (dataLockData.check(fyMemberId, periodMemId, entityId)) {
                msg = ResManager.loadKDString("“%1$s”维度下“%2$s”成员被锁定。",
                        "DiIntegrationCheckHanlder_3", "epm-emr-business",
                        new Object[] {
                                entity.getNumber(), dim2MemMap.get(entity.getNumber()).getNumber()
                        });
                return true;

            }
        }

        return false;
    }

    /**
     * Returns false, so this check never blocks a row; the same holds for checkConversion and
     * checkMergeECFlowstatus.
     */
    public boolean checkEntVersion() {
        return false;
    }

    protected static DataLockResult getDataLockData(long modelId, long domaindId, long year, long period) {
        // The cache key leaves out the model id, so two models with the same domain, year and
        // period share one result within a thread.
        return ThreadCache.get("emrdlock|" + domaindId + "|" + year + "|" + period, () -> {
            DataLockDto dto = new DataLockDto(modelId, domaindId);
            dto.setPeriodIds(Collections.singleton(period));
            dto.setFyIds(Collections.singleton(year));
            return DataLockServiceHelper.getLockData(dto);
        });
    }

    public boolean checkConversion() {
        return false;
    }

    public boolean checkMergeECFlowstatus() {
        return false;
    }
}
