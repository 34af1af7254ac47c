/*
 * Describes the spreadsheet used to import mapping relation entries for one business model. It
 * holds the model id, the origin and target dimension field ids, and the entry rows.
 * createTemplateData adds a sheet note to the base template. getDefaultHeaderData builds one
 * column per known dimension field, origin fields first, then target fields, keyed by column
 * position.
 */
package kd.epm.emr.business.rules.mapping.context;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.rules.mapping.helper.EmrMappingEditPluginHelper;
import kd.epm.emr.business.rules.mapping.model.EmrMappingRelationEntryRowVo;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.model.impor.ImportContext;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.util.CollectionUtils;

public class EmrMappingDetailsImportContext extends ImportContext<Map<String, Object>> {
    private final Long modelId;
    private List<Long> originDimFields;
    private List<Long> targetDimFields;
    List<EmrMappingRelationEntryRowVo> mappingEntryDataVOList;
    /**
     * The constructor does not set this; setBizModelId must be called before headers are built,
     * because getDefaultHeaderData looks the business model up with it.
     */
    private  Long bizModelId;

    public EmrMappingDetailsImportContext(Long modelId, List<Long> originDimFields, List<Long> targetDimFields,List<EmrMappingRelationEntryRowVo> mappingEntryDataVOList) {
        this.modelId = modelId;
        this.originDimFields = originDimFields;
        this.targetDimFields = targetDimFields;
        this.mappingEntryDataVOList = mappingEntryDataVOList;
    }

    public Long getModelId() {
        return modelId;
    }

    public List<Long> getOriginDimFields() {
        return originDimFields;
    }

    public void setOriginDimFields(List<Long> originDimFields) {
        this.originDimFields = originDimFields;
    }

    public List<Long> getTargetDimFields() {
        return targetDimFields;
    }

    public void setTargetDimFields(List<Long> targetDimFields) {
        this.targetDimFields = targetDimFields;
    }

    public List<EmrMappingRelationEntryRowVo> getMappingEntryRowDataVOList() {
        return mappingEntryDataVOList;
    }

    public void setMappingEntryDataVOList(List<EmrMappingRelationEntryRowVo> mappingEntryRowDataVOList) {
        this.mappingEntryDataVOList = mappingEntryRowDataVOList;
    }

    public  Long getBizModelId() {
        return bizModelId;
    }

    public void setBizModelId(Long bizModelId) {
        this.bizModelId = bizModelId;
    }

    @Override
    protected ImportEntity createTemplateData(boolean isImport) {
        ImportEntity importEntity = super.createTemplateData(isImport);
        // The note sends users to the grey title row, whose hover text is the required or optional
        // description set on each header below.
        importEntity.setSheetNotes(ResManager.loadKDString("请将鼠标移到灰色标题行，查看字段录入要求。","EmrMappingDetailsImportContext_1","epm-emr-business"));
        return importEntity;
    }

    @Override
    protected Map<String, Header> getDefaultHeaderData() {
        // Insertion order fixes the column order of the sheet.
        Map<String, Header> headerData = new LinkedHashMap<>(32);
        // size keeps counting across both loops, so two origin fields and one target field get
        // keys 0, 1 and 2.
        int size = 0;
        BizModelBean bizModelBean = EmrModelCacheHelper.get(modelId).getBizModelById(bizModelId);
        if (CollectionUtils.isNotEmpty(originDimFields)) {
            for (Long originDimFieldId : originDimFields) {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(originDimFieldId);
                // Ids the business model does not know are skipped without using an index, so the
                // keys stay contiguous.
                if (bizModelDim != null) {
                    // A mandatory dimension gets a * before its name, so a required dimension
                    // named Dept is titled *Dept and described as required.
                    String name = bizModelDim.getMustInput() ? String.format(ResManager.loadKDString("*%s", "ShareFactorDetailsImportContext_1", "epm-emr-business"), bizModelDim.getNameString()) : bizModelDim.getNameString();
                    // Origin columns take their key and title from the origin-side helpers; the
                    // target loop is the same except that it uses the target-side helpers.
                    headerData.put(String.valueOf(size++), new Header(EmrMappingEditPluginHelper.getOriginSignByNumber(bizModelDim.getNumber()), EmrMappingEditPluginHelper.getOriginName(name), bizModelDim.getMustInput() ? ResManager.loadKDString("必填项。","EmrMappingDetailsImportContext_3","epm-emr-business") : ResManager.loadKDString("非必填项。","EmrMappingDetailsImportContext_4","epm-emr-business")));
                }
            }
        }
        if (CollectionUtils.isNotEmpty(targetDimFields)) {
            for (Long targetDimFieldId : targetDimFields) {
                IBizModelDim bizModelDim = bizModelBean.getBizModelDim(targetDimFieldId);
                if (bizModelDim != null) {
                    // The star prefix reuses the same resource key as the origin loop.
                    String name = bizModelDim.getMustInput() ? String.format(ResManager.loadKDString("*%s", "ShareFactorDetailsImportContext_1", "epm-emr-business"), bizModelDim.getNameString()) : bizModelDim.getNameString();
                    headerData.put(String.valueOf(size++), new Header(EmrMappingEditPluginHelper.getTargetSignByNumber(bizModelDim.getNumber()), EmrMappingEditPluginHelper.getTargetName(name), bizModelDim.getMustInput() ? ResManager.loadKDString("必填项。","EmrMappingDetailsImportContext_3","epm-emr-business") : ResManager.loadKDString("非必填项。","EmrMappingDetailsImportContext_4","epm-emr-business")));
                }
            }
        }
        return headerData;
    }


    @Override
    public String getTemplateName() {
     return    ResManager.loadKDString("映射关系分录","EmrMappingDetailsImportContext_6","epm-emr-business");
    }
}
