/*
 * Builds the full column list for an adjustment sheet once, at construction. The constructor first
 * resolves the head and entry form numbers through AdjustDDLServiceHelper. It then collects nine
 * fixed entry columns followed by one column per free accounting dimension of the biz model, and
 * gives each column a caption from the head entity's metadata. getDetailColumnList and
 * getDetailSelectProperties derive from that stored list the detail columns and the property names
 * used to query entry rows.
 */
package kd.epm.emr.business.adjust.model.colmun;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.epm.emr.business.adjust.helper.AdjustDDLServiceHelper;
import kd.epm.emr.business.adjust.model.AdjustBizModelBean;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

/**
 * 调整单相关列创建所需参数模型定义
 *
 */
public class AdjustCreateColumnParam implements Serializable {

    //调整单主体子单据标识
    public static final String ADJUST_DETAIL_ENTRY = "detail";
    /**
     * The entry key with its trailing dot, for field keys that are qualified by the detail entry.
     */
    public static final String ADJUST_DETAIL_ENTRY_PRE = "detail.";

    //基础调整单分录字段key
    private static final List<String> baseAdjustDetailFiledKeys = Arrays.asList(
            "groupnum", "dseq", "summoney", "description", "debit", "credit", "remark", "islink", "linksource");


    //模型id
    private final Long modelId;

    //模板id
    private final Long bizModelId;

    //调整单主体单据标识
    private final String headEntityName;

    //调整单子单据标识
    private final String detailEntityName;


    //列定义
    private final List<AdjustColumn> columnList;
    /**
     * Construction order matters: initColumnInfoList reads modelId, bizModelId and headEntityName,
     * so it must run after those assignments.
     */
    public AdjustCreateColumnParam(Long modelId, Long bizModelId) {
        this.modelId = modelId;
        this.bizModelId = bizModelId;
        this.headEntityName = AdjustDDLServiceHelper.queryHeadFormNum(modelId, bizModelId);
        this.detailEntityName = AdjustDDLServiceHelper.queryEntryFormNum(modelId, bizModelId);
        this.columnList = initColumnInfoList();

    }

    public Long getModelId() {
        return modelId;
    }

    public Long getBizModelId() {
        return bizModelId;
    }

    public String getHeadEntityName() {
        return headEntityName;
    }

    public String getDetailEntityName() {
        return detailEntityName;
    }

    public List<AdjustColumn> getColumnList() {
        return columnList;
    }

    /**
     * Fills in captions after building the list, so each column's LocaleString comes from the
     * entity metadata and not from the factories.
     */
    private List<AdjustColumn> initColumnInfoList() {
        List<AdjustColumn> columnList = new ArrayList<>(10);
        columnList.addAll(getAdjustDetailColumnList());
        DataEntityPropertyCollection properties = EntityMetadataCache.getDataEntityType(getHeadEntityName()).getProperties();
        // The head entity's "detail" property is cast to EntryProp, and its row type supplies the
        // entry field properties used for detail columns.
        DataEntityPropertyCollection dataEntityProperties = ((EntryProp) properties.get(AdjustCreateColumnParam.ADJUST_DETAIL_ENTRY)).getDynamicCollectionItemPropertyType().getProperties();
        // Every column built by getAdjustDetailColumnList has isDetail set, so these captions come
        // from the entry properties. The head branch strips everything after the first dot, so a
        // key such as "org.number" is looked up as "org".
        for (AdjustColumn adjustColumn : columnList) {
            // 设置 display name
            IDataEntityProperty property = adjustColumn.isDetail() ?
                    //调整方案自由核算项
                    dataEntityProperties.get(AdjustDDLServiceHelper.convertFormName(adjustColumn.getFieldKey()))
                    :
                    //调整单主单据表字段
                    properties.get(adjustColumn.getFieldKey().split("\\.")[0]);
            // If no property matches, the raw field key becomes the caption; for example, a
            // missing "remark" field shows "remark".
            adjustColumn.setCaption(property == null ? new LocaleString(adjustColumn.getFieldKey()) : property.getDisplayName());
        }
        return columnList;
    }

    /**
     * 获取调整单分录的基础列和自由核算项列
     * @return
     */
    private List<AdjustColumn> getAdjustDetailColumnList() {
        // Column order is the nine fixed keys in their listed order, followed by the dimension
        // columns.
        List<AdjustColumn> columns = new ArrayList<>(10);
        baseAdjustDetailFiledKeys.forEach(e -> {
            // "linksource" is the only fixed key built as base data, so it alone among them adds
            // ".number" and ".name" selects.
            if ("linksource".equals(e)) {
                //源单位
                columns.add(AdjustColumn.newBaseDataColumn(e));
            } else {
                columns.add(AdjustColumn.newEntryColumn(e));
            }
        });
        //自由核算项
        columns.addAll(getAdjustDetailDimColumnList());
        return columns;
    }

    /**
     * 获取调整单分录自由核算项
     * @return
     */
    private List<AdjustColumn> getAdjustDetailDimColumnList() {
        // Returns an empty list unless the biz model reports isMultiAndNotExtModel. In that case
        // the result holds one column per dimension id in the biz model's field map, skipping ids
        // that the model cache cannot resolve.
        AdjustBizModelBean adjustBizModelBean = AdjustMainDimProvider.getBizModelBean(modelId, bizModelId);
        BizModelBean bizModelBean = adjustBizModelBean.getBizModelBean();
        EpbsModelCache modelCache = adjustBizModelBean.getModelCache();
        // Collects the main dimension number of every subject; dimension columns whose number
        // appears here are created hidden.
        Set<String> mainDimNumSet = adjustBizModelBean.getSubjectDimBeanMap().values().stream().map(e -> e.getMainDimensionBean().getNumber()).collect(Collectors.toSet());
        if (!bizModelBean.isMultiAndNotExtModel()) {
            return Collections.emptyList();
        }
        Set<Long> dimIds = bizModelBean.getBizModelFieldMap().keySet();
        List<AdjustColumn> columnList = new ArrayList<>(dimIds.size());
        for (Long dimId : dimIds) {
            DimensionBean dimension = modelCache.getDimensionById(dimId);
            if (dimension == null) {
                continue;
            }
            // The field key is the converted form name, while dimNum keeps the dimension's own
            // number, so the two can differ.
            String fieldKey = AdjustDDLServiceHelper.convertFormName(dimension.getNumber());
            AdjustColumn column = AdjustColumn.newEntryDimColumn(fieldKey, dimension.getNumber());
            column.setVisible(!mainDimNumSet.contains(dimension.getNumber()));
            columnList.add(column);
        }
        return columnList;
    }

    public List<AdjustColumn> getDetailColumnList() {
        // Builds a new list on each call, keeping the stored column order.
        return getColumnList().stream().filter(AdjustColumn::isDetail).collect(Collectors.toList());
    }


    /**
     * For example, the base-data column "linksource" contributes "linksource", "linksource.number"
     * and "linksource.name", and a plain column such as "debit" contributes only "debit". Because
     * the result is a set, duplicate keys collapse into one entry.
     */
    public Set<String> getDetailSelectProperties() {
        Set<String> selectProperties = new HashSet<>(16);
        for (AdjustColumn adjustColumn : getDetailColumnList()) {
            if (adjustColumn.isBaseData()) {
                selectProperties.add(adjustColumn.getFieldKey());
                selectProperties.add(adjustColumn.getFieldKey()+".number");
                selectProperties.add(adjustColumn.getFieldKey()+".name");
            } else {
                selectProperties.add(adjustColumn.getFieldKey());
            }
        }
        // These three properties are added whatever the columns are.
        selectProperties.add("mainentry");
        selectProperties.add("adjust");
        selectProperties.add("id");
        return selectProperties;
    }

    /**
     * Returns true unconditionally, for every model.
     */
    public boolean isEnableCreate() {
        return true;
    }


}
