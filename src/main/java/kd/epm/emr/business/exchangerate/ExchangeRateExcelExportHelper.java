/*
 * Writes chosen exchange-rate records into an Excel file and offers it for download on a form
 * view. downloadExcel gets the template ImportEntity from an ExchangeRateImportContext for the
 * model, and FileImportUtils turns it into a streaming workbook. It then queries the records by
 * id, ordered by eseq, and writes one row per record below the header. Each cell's text comes from
 * getShowValue, using the column code in that column's Header. Any failure, including finding no
 * records, surfaces as a KDBizException carrying only the message.
 */
package kd.epm.emr.business.exchangerate;

import com.google.common.collect.Sets;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DownFileUtil;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * 汇率方案: 汇率设置导出excel模板帮助类
 */
public class ExchangeRateExcelExportHelper {

    /**
     * 数值类型字段
     */
    private static final Set<String> NUMBER_SET = Sets.newHashSet(ExchangeRateConstant.BEGIN_YEAR, ExchangeRateConstant.BOYAVERAGERATE,
            ExchangeRateConstant.BOYUSERDEFINEDRATE, ExchangeRateConstant.PERIODEND, ExchangeRateConstant.AVERAGE, ExchangeRateConstant.USERDEFINE);

    /**
     * 导出excel文件
     *
     * @param formView         视图
     * @param modelId
     * @param exchangeRateIds
     */
    public static void downloadExcel(IFormView formView, long modelId, Long[] exchangeRateIds) {
        // The outer catch of Throwable rewraps everything, including the KDBizException thrown
        // below for empty results, so callers only ever receive a KDBizException with the original
        // message.
        try {
            EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);

            ExchangeRateImportContext context = new ExchangeRateImportContext(modelCache);
            ImportEntity importEntity = context.getTemplateData(false);

            FileImportUtils fileImportUtils = FileImportUtils.getInstance(importEntity);
            SXSSFWorkbook workbook = fileImportUtils.createImportTemplate();
            SXSSFSheet sheet = workbook.getSheetAt(0);
            // Only the ids passed in are selected. The sort by eseq follows the sequence
            // arrangeRate assigns, so rows come out in saved screen order.
            QFilter qFilter = new QFilter("id", "in", exchangeRateIds);
            List<DynamicObject> dynamicObjects = QueryServiceHelper.query("emr_exchangerate",
                    ExchangeRateConstant.EXPORT_EXCHANGERATE_SELECT, qFilter.toArray(), "eseq");
            if (CollectionUtils.isEmpty(dynamicObjects)) {
                throw new KDBizException(ResManager.loadKDString("没有符合条件的数据导出。", "ExchangeRateExcelExportHelper_0", "epm-emr-business"));
            }
            // 表头之后开始写入数据
            int rowIndex = getHeaderRowIndex() + 2;
            // rowIndex starts at getHeaderRowIndex() + 2 = 4, a zero-based index. It is
            // incremented after each use, so the first record lands on index 4, the second on 5,
            // and so on.
            for (DynamicObject dynamicObject : dynamicObjects) {
                Row row = fileImportUtils.getRow(sheet, rowIndex++);
                // Each header map key is the column index as text, parsed with Integer.parseInt.
                // The Header's column code is the field path read from the record, so it must be a
                // column of EXPORT_EXCHANGERATE_SELECT.
                for (Map.Entry<String, Header> headerEntry : importEntity.getSheetHeaderMap().entrySet()) {
                    String key = headerEntry.getKey();
                    Header header = headerEntry.getValue();
                    String columnNum = header.getColumnNum();
                    Cell cell = fileImportUtils.getCell(row, Integer.parseInt(key));
                    fileImportUtils.setCellStringValue(cell, getShowValue(dynamicObject, columnNum));
                }
                // Because rowIndex was already incremented, this fires when the next free index is
                // a multiple of 1000. flushRows(1000) writes out all but the newest 1000 rows,
                // which bounds the memory held by the streaming sheet.
                if (rowIndex % 1000 == 0) {
                    sheet.flushRows(1000);
                }
            }
            try {
                // The file is written first to get its URL, and the URL is then authorized for
                // this model's app and the maintain page's metadata. The download starts only if
                // the URL is non-empty.
                String fileUrl = POIUtils.writeFile(workbook, importEntity.getTemplateName());
                DownFileUtil.authorizedDownLoadFileUrl(fileUrl, modelId, ((ModelBean) modelCache.getModel()).getSrcAppNum(), modelCache.getMetaDataEntity("emr_exchangerate_maintain"), "47150e89000000ac");
                if (StringUtils.isNotEmpty(fileUrl)) {
                    POIUtils.downloadFile(formView, fileUrl);
                }
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
        } catch (Throwable throwable) {
            throw new KDBizException(throwable.getMessage());
        }
    }

    /**
     * 获取excel展示数据
     *
     * @param dynamicObject 汇率设置动态对象
     * @param columnNum     列编码
     * @return
     */
    private static String getShowValue(DynamicObject dynamicObject, String columnNum) {
        // compareTo is used instead of equals, so "0", "0.0000" and "-0.00" all count as zero and
        // become a blank cell. Non-numeric columns and empty values pass through unchanged.
        String value = dynamicObject.getString(columnNum);
        if (NUMBER_SET.contains(columnNum) && StringUtils.isNotEmpty(value)) {
            // 数字类型值等于0，不导出
            BigDecimal bigDecimal = new BigDecimal(value);
            if (bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
                value = null;
            }
        }
        return value;
    }

    /**
     * Fixed at 2, and downloadExcel adds 2 to it to find the first data row.
     */
    protected static int getHeaderRowIndex() {
        return 2;
    }
}
