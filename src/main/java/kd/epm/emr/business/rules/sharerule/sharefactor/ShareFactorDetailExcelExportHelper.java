/*
 * Exports share-factor detail rows into a spreadsheet built from the import template, so the
 * downloaded file can be edited and imported again. downloadExcel asks
 * ShareFactorDetailsImportContext for the template headers, appends the value column to the field
 * list, and fills one row per entry by matching each header's column number to a field. Dimension
 * fields are written as member numbers and other fields as stored values. When an entry has no
 * stored value for the value column, its own value is written there instead. Cell styles are made
 * once per data type and cached. The workbook is then written to a file, authorised and sent to
 * the view for download.
 */
package kd.epm.emr.business.rules.sharerule.sharefactor;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.dataadjust.FieldInfo;
import kd.epm.emr.business.enums.ShareFactorValueTypeEnum;
import kd.epm.emr.business.rules.sharerule.sharefactor.model.ShareFactorStaticEntryDataVO;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.excelimport.POIUtils;
import kd.epm.epbs.common.fileImport.FileImportUtils;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCache;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DownFileUtil;
import kd.epm.epbs.common.util.IDUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFSheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ShareFactorDetailExcelExportHelper {
	
	/**
	 * 按导入模板导出分摊因子明细数据并下载
	 *
	 * @param formView 当前视图
	 * @param modelId  模型id
	 */
	public static void downloadExcel(IFormView formView, Long modelId, List<FieldInfo> fields,
									 List<ShareFactorStaticEntryDataVO> factorEntryDataVOList, String type, String valueType) {
		try {
			EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);
			// 1.模板文件获取
			ShareFactorDetailsImportContext context = new ShareFactorDetailsImportContext(modelCache, fields, factorEntryDataVOList, type, valueType);
			ImportEntity importEntity = context.getTemplateData(false);
			FileImportUtils fileImportUtils = FileImportUtils.getInstance(importEntity);
			SXSSFWorkbook workbook = fileImportUtils.createImportTemplate();
			// 默认只有一个表单
			SXSSFSheet sheet = workbook.getSheetAt(0);
			Map<String, FieldInfo> fieldNumFieldInfoMap = Collections.emptyMap();
			if (CollectionUtils.isNotEmpty(fields)) {
				// The value column's caption depends on the value type, so percent factors get the
				// percent caption and the re-imported header matches.
				String name = ShareFactorValueTypeEnum.PERCENT.getCode().equals(valueType) ? ResManager.loadKDString("数值%", "ShareFactorDetailExcelExportHelper_2", "epm-emr-business") : ResManager.loadKDString("数值", "ShareFactorDetailExcelExportHelper_0", "epm-emr-business");
				// This adds the value column to the caller's own list, which then gets the value
				// column's data written. Collectors.toMap throws on a duplicate field number, and
				// the outer catch turns that into a KDBizException.
				fields.add(new FieldInfo(0L, 0L, ShareFactorDetailsExcelImportHandler.NUMBERVALUE, name, BizModelErDataTypeEnum.NUMBER, true, false));
				fieldNumFieldInfoMap = fields.stream().collect(Collectors.toMap(FieldInfo::getNumber, Function.identity()));
			}
			// Data starts two rows below the header: with header row 2, the first entry goes to
			// row index 4.
			int rowIndex = getHeaderRowIndex() + 2;
			// Style cache keyed by data type code, so the export creates each type's style only
			// once.
			Map<String, CellStyle> cellStyleMap = new HashMap<>(16);
			for (ShareFactorStaticEntryDataVO shareFactorStaticEntryDataVO : factorEntryDataVOList) {
				Row row = fileImportUtils.getRow(sheet, rowIndex++);
				List<ShareFactorStaticEntryDataVO.ColData> colDataList = shareFactorStaticEntryDataVO.getColDataList();
				Map<String, ShareFactorStaticEntryDataVO.ColData> fieldNumColDataMap = Collections.emptyMap();
				if (CollectionUtils.isNotEmpty(colDataList)) {
					// The per-entry lookup uses the same field numbers as the header columns, so
					// cells are matched by number, not by list position.
					fieldNumColDataMap = colDataList.stream().collect(Collectors.toMap(ShareFactorStaticEntryDataVO.ColData::getNumber, Function.identity()));
				}
				for (Map.Entry<String, Header> headerEntry : importEntity.getSheetHeaderMap().entrySet()) {
					String key = headerEntry.getKey();
					Header header = headerEntry.getValue();
					String columnNum = header.getColumnNum();
					// The header map key is the column index as text, so it must parse as an
					// integer.
					Cell cell = fileImportUtils.getCell(row, Integer.parseInt(key));
					FieldInfo fieldInfo = fieldNumFieldInfoMap.get(columnNum);
					// Columns with no matching field, including every column when fields is empty,
					// are left blank.
					if (fieldInfo != null) {
						ShareFactorStaticEntryDataVO.ColData colData = fieldNumColDataMap.get(columnNum);
						BizModelErDataTypeEnum dataTypeEnum = fieldInfo.getType();
						CellStyle cellStyle = cellStyleMap.get(dataTypeEnum.getCode());
						if (cellStyle == null) {
							cellStyle = getCellStyle(dataTypeEnum, workbook);
							cellStyleMap.put(dataTypeEnum.getCode(), cellStyle);
						}
						if (colData != null) {
							// Dimension fields are exported as the member number looked up in the
							// member cache. If the member is not found, the cell stays empty.
							if (IDUtils.isNotNull(fieldInfo.getDimId())) {
								Long memberId = colData.getMemberId();
								EpbsMemberCache epbsMemberCache = EpbsMemberCacheHelper.get(modelId, fieldInfo.getDimId());
								MemberBean member = epbsMemberCache.getMember(memberId);
								if (member != null) {
									fileImportUtils.setCellObjValue(cell, member.getNumber(), cellStyle);
								}
							} else {
								fileImportUtils.setCellObjValue(cell, colData.getVal(), cellStyle);
							}
						} else {
							// With no stored column data, only the value column is filled, taken
							// from the entry's own value.
							if (fieldInfo.getNumber().equals(ShareFactorDetailsExcelImportHandler.NUMBERVALUE)) {
								String value = shareFactorStaticEntryDataVO.getValue();
								if (BizModelErDataTypeEnum.NUMBER == fieldInfo.getType()) {
									try {
										BigDecimal bigDecimal = new BigDecimal(value);
										// A zero or unparsable value is left blank: "0.00" and
										// "abc" both become null.
										if (bigDecimal.compareTo(BigDecimal.ZERO) == 0) {
											value = null;
										}
									} catch (Exception e) {
										value = null;
									}
								}
								fileImportUtils.setCellObjValue(cell, value, cellStyle);
							}
						}
					}
				}

				// rowIndex has already moved past the row just written, so this fires after row
				// index 999, 1999 and so on. flushRows(1000) writes out everything older than the
				// last 1000 rows, which keeps memory bounded for large exports.
				if ((rowIndex % 1000) == 0) {
					sheet.flushRows(1000);
				}

			}
			try {
				String fileUrl = POIUtils.writeFile(workbook, importEntity.getTemplateName());
				// 租户级云 授权处理
				DownFileUtil.authorizedDownLoadFileUrl(fileUrl, modelId, modelCache.getModel().getSrcAppNum(),
						modelCache.getMetaDataEntity("emr_sharefactor_list"), "47150e89000000ac");

				if (StringUtils.isNotEmpty(fileUrl)) {
					POIUtils.downloadFile(formView, fileUrl);
				}
			} catch (IOException ex) {
				throw new KDBizException(ex.getMessage());
			}
		} catch (Throwable ex) {
			throw new KDBizException(ex.getMessage());
		}
	}
	
	/**
	 * 获取表头所在行号
	 */
	protected static int getHeaderRowIndex() {
		// Template header row index. Export rows and the import handler's error row numbers are
		// both placed two rows below a header row index.
		return 2;
	}
	
	/**
	 * 生成单元格样式
	 *
	 * @param bizModelErDataTypeEnum 字段数据类型
	 * @param workbook               工作簿
	 * @return 对应数据类型的单元格样式
	 */
	private static CellStyle getCellStyle(BizModelErDataTypeEnum bizModelErDataTypeEnum, Workbook workbook) {
		// Builds one style per data type. The caller caches the result by type code so each style
		// is created once per workbook. NUMBER gets two decimals with grouping, CURRENCY adds a
		// dollar prefix, RATIO shows a percent, INTEGER and LONG share a plain integer format, and
		// STRING or any other type gets an unformatted style.
		CellStyle cellStyle;
		DataFormat dataFormat = workbook.createDataFormat();
		switch (bizModelErDataTypeEnum) {
			case NUMBER:
				cellStyle = workbook.createCellStyle();
				cellStyle.setDataFormat(dataFormat.getFormat("#,##0.00"));
				break;
			case DATETIME:
				cellStyle = workbook.createCellStyle();
				cellStyle.setDataFormat(dataFormat.getFormat("yyyy-MM-dd HH:mm:ss"));
				break;
			case CURRENCY:
				cellStyle = workbook.createCellStyle();
				cellStyle.setDataFormat(dataFormat.getFormat("\"$\"#,##0.00"));
				break;
			case RATIO:
				cellStyle = workbook.createCellStyle();
				cellStyle.setDataFormat(dataFormat.getFormat("0.00%"));
				break;
			case INTEGER:
				cellStyle = workbook.createCellStyle();
				cellStyle.setDataFormat(dataFormat.getFormat("0"));
				break;
			case LONG:
				cellStyle = workbook.createCellStyle();
				cellStyle.setDataFormat(dataFormat.getFormat("0"));
				break;
			case STRING:
			default:
				cellStyle = workbook.createCellStyle();
				break;
		}
		return cellStyle;
	}
}
