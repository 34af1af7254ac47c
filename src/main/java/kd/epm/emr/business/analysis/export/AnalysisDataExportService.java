/*
 * Supplies the data side of a paged Excel export for multidimensional or relative-share analysis
 * queries, on top of AbstractExcelExportService, which drives the paging and sheet layout.
 * getTotalCount runs the first query, caps the count at the configured maximum and keeps the first
 * page in firstQuery; getPageData then reuses that page once and queries the rest, converting
 * display text. setHeader, setRowData and setLastRowData write the header row, each result row by
 * column number, and a closing tip row when the count was capped. One random session id ties all
 * page queries of one export together.
 */
package kd.epm.emr.business.analysis.export;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.business.analysis.AnalysisParamHelper;
import kd.epm.emr.business.analysis.DataQueryMutilHelper;
import kd.epm.emr.business.analysis.DataQueryRelationHelper;
import kd.epm.emr.business.analysis.DataQueryResultHelper;
import kd.epm.emr.business.analysis.base.IParamInfo;
import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.analysis.dto.AnalysisDataResultRow;
import kd.epm.emr.business.analysis.dto.AnalysisPageInfo;
import kd.epm.emr.business.analysis.dto.DataQueryColumnInfo;
import kd.epm.emr.business.analysis.dto.OlapDataQueryParams;
import kd.epm.emr.business.analysis.dto.RelationDataQueryParams;
import kd.epm.emr.common.thread.define.EmrThreadPoolDefEnum;
import kd.epm.epbs.common.excel.AbstractExcelExportService;
import kd.epm.epbs.common.thread.ThreadPoolService;
import kd.epm.epbs.common.util.CollectionUtils;

import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.xssf.streaming.SXSSFCell;
import org.apache.poi.xssf.streaming.SXSSFRow;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;

public class AnalysisDataExportService extends AbstractExcelExportService<AnalysisDataResultRow> {
    public static final Log log = LogFactory.getLog(AnalysisDataExportService.class);
    private static final String HEADCELLSTYLE = "headCellStyle";
    private static final String STRCELLSTYLE = "strCellStyle";

    private List<DataQueryColumnInfo> headerList;
    /**
     * Set by the constructor: true for OlapDataQueryParams and false otherwise, which decides
     * which helper and params object every query uses.
     */
    private boolean isMulti;// 多维分析、相对占比
    private OlapDataQueryParams multiParams;// 多维分析查询参数
    private RelationDataQueryParams relationParams;// 相对占比查询参数
    private Long modelId;
    private Long bizModelId;

    // 控制是否有数据因为导出数据量上限没有导出，默认false
    private boolean overMaxData = false;
    // 导出数据量上限提示
    private String overMaxDataTip = null;
    // 每个sheet中放的最大的分页数, 在 getMaxSheetSize() 方法中会使用
    private int perSheetMaxDataPage = 5;
    // 每页取数数量
    private int pageSize = 10000;
    // 默认导出数据量上限，20W
    public static final int IMPORT_LIMIT = 20 * 10000;

    /**
     * Random per export and set as the pkId of every AnalysisPageInfo, so all page queries of this
     * export share one identifier.
     */
    private String sessionId;
    // 第一次查询总数时，同时查询出第一页的数据，获取分页数据时，放一份给第一页用，不需要再进行查询
    private AnalysisDataResult firstQuery;

    /**
     * Created in getAllCellStyle; setRowData writes a cell only when this writer exists and the
     * value is non-null.
     */
    private ExcelRowWriter excelRowWriter;

    public AnalysisDataExportService(IParamInfo params, List<DataQueryColumnInfo> headerList) {
        // Model ids are read from whichever params type arrives; a null or other type leaves both
        // params objects and both ids null.
        if (null != params) {
            if (params instanceof OlapDataQueryParams) {
                this.multiParams = (OlapDataQueryParams) params;
                this.modelId = this.multiParams.getQuery().getModelId();
                this.bizModelId = this.multiParams.getQuery().getBizModelId();
                this.isMulti = true;
            } else if (params instanceof RelationDataQueryParams) {
                this.relationParams = (RelationDataQueryParams) params;
                this.modelId = this.relationParams.getQuery().getModelId();
                this.bizModelId = this.relationParams.getQuery().getBizModelId();
                this.isMulti = false;
            }
        }
        this.headerList = headerList;
        this.sessionId = UUID.randomUUID().toString();
    }

    /**
     * 配置导出的sheet页，冻结首行。
     *
     * @param sheet - 当前sheet
     */
    @Override
    public void configSheet(SXSSFSheet sheet) {
        super.configSheet(sheet);
        // Freezes the rows above index 1, that is the header row written by setHeader, so it stays
        // visible when scrolling.
        sheet.createFreezePane(0, 1);
    }

    @Override
    public Map<String, XSSFCellStyle> getAllCellStyle(SXSSFWorkbook workbook) {
        // 设置样式
        Map<String, XSSFCellStyle> styleMap = new HashMap<>(16);
        styleMap.put(HEADCELLSTYLE, getHeadCellStyle(workbook));
        styleMap.put(STRCELLSTYLE, getStrCellStyle(workbook));
        // The row writer needs the workbook, so it is created alongside the styles.
        this.excelRowWriter = new ExcelRowWriter(workbook);
        return styleMap;
    }

    @Override
    public int setHeader(SXSSFSheet sheet, Map<String, XSSFCellStyle> allCellStyle) {
        SXSSFRow row0 = this.getOrCreateRow(sheet, 0);
        // Writes every column name into row 0 with the head style, then returns 1, the number of
        // rows the header takes.
        for (int i = 0; i < headerList.size(); i++) {
            SXSSFCell cellName = this.getCell(row0, i, null);
            cellName.setCellStyle(allCellStyle.get(HEADCELLSTYLE));
            cellName.setCellValue(headerList.get(i).getName());
        }
        return 1;
    }

    @Override
    public void setRowData(SXSSFSheet sheet, int rowIndex, AnalysisDataResultRow data, Map<String, XSSFCellStyle> allCellStyle) {
        // Values are fetched by column number rather than by position, e.g. headers [amount, org]
        // on a row whose select map is {org:0, amount:1} still put amount in column 0 and org in
        // column 1.
        List<Object> rowData = Lists.newArrayListWithExpectedSize(headerList.size());
        for (int i = 0; i < headerList.size(); i++) {
            // 根据number获取值，不受顺序影响
            rowData.add(data.getValue(headerList.get(i).getNumber()));
        }
        SXSSFRow row = this.getOrCreateRow(sheet, rowIndex);
        for (int j = 0; j < headerList.size(); j++) {
            SXSSFCell cell = this.getCell(row, j, null);
            Object cellData = rowData.get(j);
            // 值为空，不进行任何设置
            if (cellData != null && excelRowWriter != null) {
                if (excelRowWriter != null) {
                    excelRowWriter.setCellValue(cell, cellData);
                } else {
                    cell.setCellValue(cellData.toString());
                }
            }
        }
    }

    @Override
    public List<AnalysisDataResultRow> getPageData(int page) {
        // page is 1-based, as the tip range below shows, and carries this export's sessionId.
        AnalysisPageInfo pageInfo = new AnalysisPageInfo(page, this.getPageSize());
        pageInfo.setPkId(sessionId);
        AnalysisDataResult dataResult = null;
        try {
            if (this.isMulti) {
                // 如果是第一页，且第一次查询总数时的查询结果不为空，则第一页数据直接使用第一次查询时的查询结果。
                if (page == 1 && firstQuery != null) {
                    dataResult = this.firstQuery;
                    this.firstQuery = null;
                } else {
                    dataResult = DataQueryMutilHelper.query(this.multiParams, pageInfo);
                }

                // Display text is converted for the exported columns only; the multidimensional
                // branch also applies changeDisplayTextByFmoney, which the relation branch does
                // not.
                DataQueryResultHelper.changeDisplayText(modelId, bizModelId, dataResult, headerList.stream().map(m -> m.getNumber()).collect(Collectors.toList()), this.multiParams.getQuery().getDisplayStyle());
                DataQueryResultHelper.changeDisplayTextByFmoney(dataResult);
            } else {
                if (page == 1 && firstQuery != null) {
                    dataResult = this.firstQuery;
                    this.firstQuery = null;
                } else {
                    dataResult = DataQueryRelationHelper.query(this.relationParams, pageInfo);
                }
                DataQueryResultHelper.changeDisplayText(modelId, bizModelId, dataResult, headerList.stream().map(m -> m.getNumber()).collect(Collectors.toList()), this.relationParams.getQuery().getDisplayStyle());
            }
        } catch (KDBizException bizException) {
            // 查询时出现业务异常，直接将异常信息放入行数据返回，不终止导出。
            // %1s到%2s行数据导出失败，失败原因为：%3s
            String tips = String.format(ResManager.loadKDString("%1s到%2s行数据导出失败，失败原因为：%3s", "AnalysisDataExportService_1", "epm-emr-business", new Object[0]), (page - 1) * this.getPageSize() + 1, page * getPageSize(), bizException.getMessage());
            // Example: page 3 with pageSize 10000 reports rows 20001 to 30000; returning this
            // single tip row instead of throwing lets the export continue.
            return Collections.singletonList(getTipRowData(tips));
        } catch (Throwable e){
            // Any other error is only logged; the page is exported as empty when the query itself
            // failed, or with the rows already fetched when a later conversion failed.
            log.error("emr AnalysisDataExportService getPageData() fail:", e);
        }
        return dataResult == null ? new ArrayList<>(1) : dataResult.getRows();
    }

    /**
     * 每个sheet中放的最大的分页数
     *
     * @return 默认5
     */
    @Override
    public int getPerSheetMaxDataPages() {
        return perSheetMaxDataPage;
    }

    /**
     * 批量获取数据，每次取1W条
     *
     * @return 每页取数数量，默认10000
     */
    @Override
    public int getPageSize() {
        return pageSize;
    }

    /**
     * 获取最大sheet页数，影响分sheet
     * 这里最大导出20W，每个sheet里面放5W条数据，总共4个
     *
     * @return 最大sheet页数
     */
    @Override
    public int getMaxSheetSize() {
        // With the defaults this passes IMPORT_LIMIT 200000 and a sheet capacity of 10000 * 5 =
        // 50000 rows to getTotalPages.
        return getTotalPages(IMPORT_LIMIT, this.getPageSize() * this.getPerSheetMaxDataPages());
    }

    @Override
    public int getTotalCount() {
        // No columns means nothing to write, so no query is run and the count is 0.
        if(CollectionUtils.isEmpty(this.headerList)) {
            return 0;
        }
        AnalysisPageInfo pageInfo = new AnalysisPageInfo(1, pageSize);
        pageInfo.setPkId(sessionId);
        // The page-1 query also fills pageInfo's total, which is read right after; the fetched
        // rows are kept for getPageData.
        this.firstQuery = isMulti ?
                DataQueryMutilHelper.query(multiParams, pageInfo) :
                DataQueryRelationHelper.query(relationParams, pageInfo);
        int exportDataSize = pageInfo.getTotal();
        int dataExportSize = AnalysisParamHelper.getDataQueryMaxRowSize();
        // A non-positive configured maximum means no cap. Example: total 250000 with maximum
        // 200000 returns 200000 and sets the tip and overMaxData, so setLastRowData adds a tip
        // row.
        if(exportDataSize > dataExportSize && dataExportSize > 0) {
            overMaxDataTip = ResManager.loadKDString("超过导出数据量上限，部分数据未导出。如需导出全部数据，请进入参数管理修改相应参数。",
                    "AnalysisDataExportService_4", "epm-emr-business", new Object[0]);
            overMaxData = true;
            return dataExportSize;
        }
        return exportDataSize;
    }

    /**
     * 使用自定义线程池服务，集中管理
     *
     * @return ThreadPoolService
     */
    @Override
    public ThreadPoolService getExportThreadPoolService() {
        return ThreadPoolService.getInstance(EmrThreadPoolDefEnum.EMR_COMMON);
    }

    /**
     * 获取文件名
     *
     * @param i 当前是第i个文件
     * @param isMultiFile true-多个文件，文件名需要后缀上(i+1);false-只有一个文件，不需要
     * @return 文件名
     */
    @Override
    public String getFileName(int i, boolean isMultiFile) {
        // Example: i = 0 with several files gives the localized name plus _1.xlsx; a single file
        // gets no index.
        String fileName = ResManager.loadKDString("查询结果", "DataQueryAnalysisHelper_7", "epm-emr-business", new Object[0]);
        if(isMultiFile) {
            return String.format("%s_%s.xlsx", fileName, i + 1);
        }
        return String.format("%s.xlsx", fileName);
    }

    /**
     * 定义sheet名称
     *
     * @param i 当前是第i个sheet页
     * @return sheet名称，为"Sheet"+(i+1)
     */
    @Override
    public String getSheetName(int i) {
        // i is 0-based, so the first sheet is Sheet1.
        return "Sheet"+(i+1);
    }

    /**
     * 获取提示行数据，每列均填入提示文本。
     * @param tips 展示的文本数据
     * @return AnalysisDataResultRow
     */
    private AnalysisDataResultRow getTipRowData(String tips) {
        // Every column number maps to its own index and every value is the tip, so setRowData
        // prints the same text in each column; e.g. three headers give three copies.
        AnalysisDataResultRow row = new AnalysisDataResultRow();
        Map<String, Integer> selectFieldMap = new HashMap<>(this.headerList.size());
        List<Object> valueList = new ArrayList<>(this.headerList.size());
        // 设置selectFieldMap
        int index = 0;
        for (DataQueryColumnInfo header : this.headerList) {
            selectFieldMap.put(header.getNumber(), index++);
            // 存入 value
            valueList.add(tips);
        }
        row.setSelectFieldMap(selectFieldMap);
        row.setValueList(valueList);
        return row;
    }

    private static XSSFCellStyle getHeadCellStyle(SXSSFWorkbook wb) {
        // 获取表头样式
        XSSFCellStyle headerStyle = wb.getXSSFWorkbook().createCellStyle();
        headerStyle.setAlignment(HorizontalAlignment.CENTER);
        headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        headerStyle.setBorderTop(BorderStyle.THIN);
        headerStyle.setBorderRight(BorderStyle.THIN);
        headerStyle.setBorderBottom(BorderStyle.THIN);
        headerStyle.setBorderLeft(BorderStyle.THIN);
        // 背景颜色
        headerStyle.setFillForegroundColor((short) 0);
        headerStyle.setBottomBorderColor((short) 0);
        headerStyle.setLocked(true);
        return headerStyle;
    }

    private static XSSFCellStyle getStrCellStyle(SXSSFWorkbook wb) {
        XSSFCellStyle strStyle = wb.getXSSFWorkbook().createCellStyle();
        strStyle.setAlignment(HorizontalAlignment.LEFT);
        strStyle.setVerticalAlignment(VerticalAlignment.CENTER);
        // 导出时，设置单元格格式为文本，若单元格存在公式，但是存放值时未进行格式转换，导出后依然是一个公式，文本格式保证文本导出原样
        strStyle.setDataFormat(wb.createDataFormat().getFormat("@"));
        return strStyle;
    }

    public String getOverMaxDataTip() {
        return this.overMaxDataTip;
    }

    @Override
    public void setLastRowData(SXSSFSheet sheet, int rowIndex, Map<String, XSSFCellStyle> allCellStyle) {
        // Writes only when getTotalCount capped the count; the tip row goes through setRowData
        // like any data row.
        if(this.overMaxData) {
            // 超过数据导出最大条数，最后一行展示数据量上限提示
            setRowData(sheet, rowIndex, getTipRowData(overMaxDataTip), allCellStyle);
        }
    }

    public String getSessionId() {
        // Returns the UUID with a fixed prefix; this prefixed form, not the raw UUID used as the
        // page pkId, is what the export task passes to EmrModelQueryServiceHelper.close.
        return "emr_dataquery_" + sessionId;
    }
}
