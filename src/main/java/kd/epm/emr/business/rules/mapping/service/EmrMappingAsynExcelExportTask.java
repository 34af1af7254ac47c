/*
 * Sets up an asynchronous Excel export of mapping relation rows: the framework's export task hands
 * over a parameter map, and initExportService reads the model, business model and mapping ids, the
 * origin and target dimension field id lists and any selected rows. These are passed to
 * EmrMappingExportService, which does the export itself.
 */
package kd.epm.emr.business.rules.mapping.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.rules.mapping.model.EmrMappingRelationEntryRowVo;
import kd.epm.epbs.common.excel.AbstractAsynExcelExportTask;
import kd.epm.epbs.common.excel.AbstractExcelExportService;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;

public class EmrMappingAsynExcelExportTask extends AbstractAsynExcelExportTask {

    @Override
    public AbstractExcelExportService initExportService(Map<String, Object> param) {
        Long modelId = LongUtil.toLong(param.get("modelId"));
        Long bizModelId = LongUtil.toLong(param.get("bizModelId"));
        Long mappingId = LongUtil.toLong(param.get("mappingId"));
        // The field id lists arrive as JSON array strings and are cast to String before parsing,
        // so another type under these keys throws a ClassCastException.
        List<Long> originDimFieldIds = JSONUtils.parseArray((String) param.get("originDimFieldIds"),Long.class);
        List<Long> targetDimFieldIds = JSONUtils.parseArray((String) param.get("targetDimFieldIds"),Long.class);
        List<EmrMappingRelationEntryRowVo> datas = new ArrayList<>(1);
        // Without selected rows the list stays empty and is passed on empty; when present, the
        // text is parsed into row objects.
        Object selectDataObj = param.get("selectData");
        if(selectDataObj != null){
            datas = JSONUtils.parseArray(selectDataObj.toString(),EmrMappingRelationEntryRowVo.class);
        }
        return new EmrMappingExportService(modelId,bizModelId,mappingId,originDimFieldIds,targetDimFieldIds,datas);
    }

}
