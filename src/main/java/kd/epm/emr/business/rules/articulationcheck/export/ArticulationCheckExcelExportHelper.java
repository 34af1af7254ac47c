/*
 * Exports the selected articulation check records to an Excel workbook and pushes it to the user's
 * browser. downloadExcel builds the workbook from the same import template definition, loads the
 * records, fetches their member data in one batch, then writes one row per record. For each header
 * column it asks getShowValue for the cell text. getShowValue reads most values from a
 * ChkFormulaModel built per record, and uses generateMemberStr2 to turn scope dimensions into
 * member-name strings. The finished file is written out, authorized for download and sent to the
 * form view.
 */
package kd.epm.emr.business.rules.articulationcheck.export;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.rules.articulationcheck.ChkFormulaModel;
import kd.epm.emr.business.rules.articulationcheck.MemberRangeEntry;
import kd.epm.emr.business.rules.articulationcheck.enums.MemberRangeTypeEnum;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.DownFileUtil;
import kd.epm.epbs.common.util.LongUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ArticulationCheckExcelExportHelper {

    public static void downloadExcel(IFormView view, long modelId, Object[] primaryKeyValues) {
        try {
            // Both ids are read from the current form's model, and the cast to long expects each
            // value to be present.
            long businessModelId = (long) view.getModel().getValue("businessmodel_id");
            long reportSchemeId = (long) view.getModel().getValue("rptscheme_id");
            ArticulationCheckImportContext context = new ArticulationCheckImportContext(modelId, businessModelId, reportSchemeId);
            // This one ImportEntity supplies both the blank workbook and the header map used for
            // the rows, so the exported columns match the import template.
            ImportEntity importEntity = context.getTemplateData(false);
            FileImportUtils helper = FileImportUtils.getInstance(importEntity);

            DynamicObject[] chks = BusinessDataServiceHelper
                    .load(primaryKeyValues, EntityMetadataCache.getDataEntityType("emr_artcheck"));
            // An empty selection is rejected before any workbook is created.
            if (chks.length == 0)
                throw new KDBizException(ResManager.loadKDString("没有符合条件的数据导出。", "ExchangeRateExcelExportHelper_0", "epm-emr-business", new Object[0]));

            // Member data for every record is fetched once here and shared by each
            // loadDynaObj2Model call below, instead of being looked up record by record.
            Map<String, Map<Long, DynamicObject>> allDatas = ArticulationCheckServiceHelper.batchGetMemberDataForLoadDynaObj2Model(Arrays.asList(chks));

            EpbsModelCache cache = EpbsModelCacheHelper.get(modelId);

            try {
                try (SXSSFWorkbook workbook = helper.createImportTemplate()) {
                    SXSSFSheet sheet = workbook.getSheetAt(0);
                    ChkFormulaModel model = null;
                    // data rows start below the template header rows
                    int rowNumber = 4;
                    for (DynamicObject chk : chks) {
                        // A fresh model per record keeps range entries from one record out of the
                        // next.
                        model = new ChkFormulaModel();
                        model.loadDynaObj2Model(chk, allDatas);
                        Row row = helper.getRow(sheet, rowNumber++);
                        // Each map key is a column index held as a string and parsed below. Each
                        // header's getColumnNum gives the field key that getShowValue switches on,
                        // such as "inscope.name".
                        for (Map.Entry<String, Header> entry : importEntity.getSheetHeaderMap().entrySet()) {
                            String colName = entry.getKey();
                            Header header = entry.getValue();
                            String mappingColumnName = header.getColumnNum();
                            Cell cell = helper.getCell(row, Integer.parseInt(colName));
                            helper.setCellStringValue(cell, getShowValue(model, chk, mappingColumnName));
                        }
                        // The sheet is streaming, so every time the next row number reaches a
                        // multiple of 1000 all but the latest 1000 rows are flushed out of memory.
                        // Starting from 4, the first flush happens once rowNumber becomes 1000.
                        if (rowNumber % 1000 == 0) {
                            sheet.flushRows(1000);
                        }
                    }

                    String fileUrl = POIUtils.writeFile(workbook, importEntity.getTemplateName());
                    // The file URL is authorized for the model's source app and the check list
                    // entity before it is offered for download.
                    DownFileUtil.authorizedDownLoadFileUrl(fileUrl, modelId, ((ModelBean) cache.getModel()).getSrcAppNum(), "emr_artcheck_list",
                            "4730fc9f000004ae");
                    // The download is only triggered when a file URL came back.
                    if (StringUtils.isNotEmpty(fileUrl)) {
                        POIUtils.downloadFile(view, fileUrl);
                    }
                }
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
        } catch (Throwable t) {
            throw new KDBizException(t.getMessage());
        }
    }

    /**
     * Returns the cell text for one column key. Keys ending in "number" give codes and keys ending
     * in "name" give display names, and any key without a case here is read directly from the
     * record.
     */
    private static String getShowValue(ChkFormulaModel model, DynamicObject chk, String mappingColumnName) {
        String showValue;
        switch (mappingColumnName) {
            case "multitemplate.number":
            case "multitemplate.name": {
                StringJoiner joiner = new StringJoiner(",");
                model.getMultiTemplate().forEach(i -> {
                    // Templates are joined with commas, so templates A and B give "A,B".
                    joiner.add(mappingColumnName.endsWith("number") ? i.getNumber() : i.getName());
                });
                showValue = joiner.toString();
                break;
            }
            case "inscope.name":
            case "inscope.number": {
                List<MemberRangeEntry> inEntry = model.getMemberRangeEntriesByType(MemberRangeTypeEnum.INBOUND.getType());
                // Number columns use the helper's scope text. Name columns resolve each member's
                // name through generateMemberStr2.
                showValue = mappingColumnName.endsWith("number") ? ArticulationCheckServiceHelper.toChkScope(inEntry) :
                        generateMemberStr2(model.getModelId(), inEntry.stream().map(MemberRangeEntry::toRuleScopeDim).collect(Collectors.toList()));
                break;
            }
            case "outscope.name":
            case "outscope.number":
                List<MemberRangeEntry> outEntry = model.getMemberRangeEntriesByType(MemberRangeTypeEnum.OUTBOUND.getType());
                showValue = mappingColumnName.endsWith("number") ? ArticulationCheckServiceHelper.toChkScope(outEntry) :
                        generateMemberStr2(model.getModelId(), outEntry.stream().map(MemberRangeEntry::toRuleScopeDim).collect(Collectors.toList()));
                break;
            case "detail.number":
            case "detail.name":
                // Detail entries contribute only their dimension's number or name, not the
                // members.
                List<MemberRangeEntry> inboundRanges = model.getMemberRangeEntriesByType(MemberRangeTypeEnum.DETAIL.getType());
                StringJoiner detailJoiner = new StringJoiner(",");
                inboundRanges.forEach(member -> {
                    detailJoiner.add(mappingColumnName.endsWith("number") ? member.getDimension().getNumber() :
                            member.getDimension().getName().toString());
                });
                showValue = detailJoiner.toString();
                break;
            case "chkreporttype":
                showValue = model.getChkreportType();
                break;
            default:
                // A null field becomes an empty string rather than "null".
                showValue = chk.get(mappingColumnName) == null ? "" : chk.get(mappingColumnName).toString();
                break;
        }

        return showValue;
    }


    /**
     * Dimensions are separated by ";" and members within one dimension by ",". Members named A and
     * B with range names r1 and r2 give "A.r1,B.r2". A dimension whose member list is null still
     * adds an empty segment between the separators.
     */
    private static String generateMemberStr2(long mdoelId, List<RuleScopeDim> ruleScopeDims) {
        StringJoiner joiner = new StringJoiner(";");
        for (RuleScopeDim ruleScopeDim : ruleScopeDims) {
            // Member names are resolved through the cache of the dimension that owns them, keyed
            // by model id and dimension id.
            EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(mdoelId, LongUtil.toLong(ruleScopeDim.getId()));
            final String val = ruleScopeDim.getMembers() == null ? "" :
                    ruleScopeDim.getMembers().stream().map(x -> {
                        String name = epbsMemberCache.getMember(LongUtil.toLong(x.getId())).getNameString();
                        return name + "." + x.getRangeName();
                    }).collect(Collectors.joining(","));
            joiner.add(val);
        }
        return joiner.toString();
    }

}
