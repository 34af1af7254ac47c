/*
 * Builds the spreadsheet template used to import or export adjust entries for one business model.
 * The constructor resolves the business model from the model cache, creates the root catalog node
 * for this model and business model, and then reads that node back. createTemplateData names the
 * sheet by mode, then builds the column headers from the field list. It builds the drop-down lists
 * last, because they are keyed by the column positions held in that header map. The getters expose
 * the cache, business model, fields and root catalog to the code that reads or writes rows.
 */
package kd.epm.emr.business.adjust.export;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.epm.emr.business.adjust.helper.AdjustCatalogHelper;
import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.emr.common.adjust.enums.AdjustBalanceTypeEnum;
import kd.epm.emr.common.adjust.enums.AdjustHeadEntrySourceEnum;
import kd.epm.emr.common.adjust.enums.AdjustIsOrNotEnum;
import kd.epm.emr.common.adjust.enums.AdjustLinkCreateEnum;
import kd.epm.emr.common.adjust.model.entity.AdjustDataBean;
import kd.epm.emr.common.adjust.model.row.IDynamicRow;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.epbs.business.model.impor.ImportContext;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.util.DateTimeUtils;

public class AdjustEntryImportContext  extends ImportContext<AdjustDataBean<IDynamicRow>> {

    private final EmrModelCache emrModelCache;

    private final BizModelBean bizModelBean;

    /**
     * The order of this list fixes the column order: each field's position becomes its header key
     * and its drop-down key.
     */
    private final List<AdjustFieldInfo> fields;

    private final DynamicObject rootCatalog;

    /**
     * bizModelId must identify a business model known to emrModelCache, because its bean is looked
     * up once here and reused for the template title.
     */
    public AdjustEntryImportContext(EmrModelCache emrModelCache, Long bizModelId, List<AdjustFieldInfo> fields) {
        this.emrModelCache = emrModelCache;
        this.bizModelBean = emrModelCache.getBizModelById(bizModelId);
        this.fields = fields;
        //初始化根目录
        AdjustCatalogHelper.initRootCatalogNode(((ModelBean) emrModelCache.getModel()).getId(), bizModelId);
        //查询出根目录
        QFilter qf = new QFilter("model", "=", ((ModelBean) emrModelCache.getModel()).getId());
        qf.and("bizmodel", "=", bizModelId);
        qf.and("number", "=", "root");
        // The root node must be initialised before this query so that a row numbered root exists
        // for this model and business model pair; the result is kept for the lifetime of the
        // context.
        this.rootCatalog = QueryServiceHelper.queryOne("emr_adjustcatalog_new", "id,number", qf.toArray());
    }

    @Override
    protected ImportEntity createTemplateData(boolean isImport) {
        ImportEntity importData = new ImportEntity();
        importData.setShowNumberRow(true);
        importData.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行，查看字段录入要求。", "AdjustEntryImportContext_1", "epm-emr-business", new Object[0]));

        // Import mode names the template after getTemplateName. Export mode uses the export name
        // followed by the current time as a 14-digit yyyyMMddHHmmss stamp, so repeated exports get
        // distinct names.
        if (isImport) {
            importData.setTemplateName(ResManager.loadKDString("%s导入模板", "AdjustEntryImportContext_2", "epm-emr-business", new Object[]{getTemplateName()}));
            importData.setSheetTitle(ResManager.loadKDString("%s—导入", "AdjustEntryImportContext_3", "epm-emr-business", new Object[]{getTemplateName()}));
        } else {
            importData.setTemplateName(ResManager.loadKDString("%1$s导出数据%2$s", "AdjustEntryImportContext_4", "epm-emr-business", new Object[]{getExportExcelName(), DateTimeUtils.format(TimeServiceHelper.now(), "yyyyMMddHHmmss")}));
            importData.setSheetTitle(ResManager.loadKDString("%s—导出", "AdjustEntryImportContext_5", "epm-emr-business", new Object[]{getTemplateName()}));
        }

        // The header map must be set first, because the drop-down lists are computed from the map
        // just stored on importData.
        importData.setSheetHeaderMap(getAdjustHeaderData(isImport));
        importData.setComboBoxList(getComboBoxData(importData.getSheetHeaderMap()));

        return importData;
    }

    /**
     * Default headers are the export variant of the same field-driven columns.
     */
    protected Map<String, Header> getDefaultHeaderData() {
        return getAdjustHeaderData(false);
    }

    /**
     * 实现此方法以返回在表的sheet显示的模板的名称
     *
     * @return 返回模板名称
     */
    public String getTemplateName() {
        return ResManager.loadKDString("调整抵销分录（体系：%1$s|%2$s 模型：%3$s|%4$s）", "AdjustEntryImportContext_6",
                "epm-emr-business", new Object[]{((ModelBean) emrModelCache.getModel()).getNameString(),
                        ((ModelBean) emrModelCache.getModel()).getShowNumber(),
                        bizModelBean.getNameString(), bizModelBean.getNumber()});
    }

    public String getExportExcelName() {
        return ResManager.loadKDString("调整抵销分录", "AdjustEntryImportContext_7", "epm-emr-business", new Object[0]);
    }

    /**
     * 返回表头
     *
     * @return 表头(以列序号为键)
     */
    protected Map<String, Header> getAdjustHeaderData(boolean isImport) {
        // Keys are column positions as strings in field order, and the LinkedHashMap keeps that
        // order. For example, three fields with only the second required and named Amount give
        // keys "0", "1" and "2", and the second title is "*Amount".
        Map<String, Header> headerData = new LinkedHashMap<>(16);
        int size = 0;

        for (AdjustFieldInfo field : fields) {
            headerData.put(String.valueOf(size++), new Header(
                    field.getColumnSign(),
                    field.isRequired() ? "*" + field.getColumnName() : field.getColumnName(),
                    field.getColumnRemark()));
        }

        return headerData;
    }

    /**
     * 设置表的下拉框
     *
     * @param headerMap 表头
     * @return 列序号与下拉选项
     */
    private Map<Integer, String[]> getComboBoxData(Map<String, Header> headerMap) {
        Map<Integer, String[]> result = new HashMap<>(16);
        // Each header is matched on getColumnNum against known column signs. Entry-level signs
        // carry the adjustdata. prefix added by AdjustFieldInfo, so adjustdata.islink is an entry
        // field, while balancetype, entrysource and linkcreatetype are compared without the
        // prefix. The string key is parsed back to the integer column position, and columns with
        // no match get no drop-down.
        headerMap.forEach((key, value) -> {
            if ("balancetype".equals(value.getColumnNum())) {
                //借贷类型
                result.put(Integer.valueOf(key), Arrays.stream(AdjustBalanceTypeEnum.values()).map(AdjustBalanceTypeEnum::getName).toArray(String[]::new));
            } else if ("entrysource".equals(value.getColumnNum())) {
                //分录来源
                result.put(Integer.valueOf(key), Arrays.stream(AdjustHeadEntrySourceEnum.values()).map(AdjustHeadEntrySourceEnum::getText).toArray(String[]::new));
            } else if ("linkcreatetype".equals(value.getColumnNum())) {
                //联动生成
                result.put(Integer.valueOf(key), Arrays.stream(AdjustLinkCreateEnum.values()).map(AdjustLinkCreateEnum::getText).toArray(String[]::new));
            } else if ("adjustdata.islink".equals(value.getColumnNum())) {
                //是否联动
                result.put(Integer.valueOf(key), Arrays.stream(AdjustIsOrNotEnum.values()).map(AdjustIsOrNotEnum::getText).toArray(String[]::new));
            } else if ("process.number".equals(value.getColumnNum())) {
                //流程
                Set<String> flowNums = AdjustMainDimProvider.getAllProcessNum(true);
                flowNums.addAll(AdjustMainDimProvider.getAllProcessNum(false));
                result.put(Integer.valueOf(key), flowNums.toArray(new String[0]));
            }
        });
        return result;
    }

    public EmrModelCache getEmrModelCache() {
        return emrModelCache;
    }

    public BizModelBean getBizModelBean() {
        return bizModelBean;
    }

    public List<AdjustFieldInfo> getFields() {
        return fields;
    }

    public DynamicObject getRootCatalog() {
        return rootCatalog;
    }
}
