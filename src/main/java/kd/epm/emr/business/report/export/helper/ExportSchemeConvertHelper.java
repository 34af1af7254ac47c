/*
 * Converts export schemes between the ReportExportParamVO that callers use and the stored
 * emr_export_scheme dynamic object. When saving, reportExportScheme2Dyo calls fillBaseData and/or
 * fillExportSchemeContent, and the latter runs the fill methods for context, template entries,
 * file and sheet naming, and report statuses. When reading, exportScheme2ReportExportParam loads
 * the object and rebuilds each part through the gen methods and fillNameRule, then attaches page
 * dimension entries. Naming rules are stored as GZip-compressed JSON while group file and sheet
 * lists are plain JSON, so the save and read paths must stay symmetric.
 */
package kd.epm.emr.business.report.export.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.emr.business.report.export.ExportContext;
import kd.epm.emr.business.report.export.ExportFileSettingVO;
import kd.epm.emr.business.report.export.ExportNameRuleVo;
import kd.epm.emr.business.report.export.ExportTemplateVO;
import kd.epm.emr.business.report.export.ReportExportParamVO;
import kd.epm.emr.business.template.pagedim.IPageDimensionEntry;
import kd.epm.emr.common.enums.AmountUnitEnum;
import kd.epm.emr.common.enums.ExportSchemeAccessControlEnum;
import kd.epm.emr.common.report.ExportTypeEnum;
import kd.epm.emr.common.report.FileFormatEnum;
import kd.epm.emr.common.report.NameConnectorEnum;
import kd.epm.emr.common.report.ReportStatusEnum;
import kd.epm.emr.common.template.enums.FloatMemberDisplayEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.NumberUtil;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.StringUtils;

public class ExportSchemeConvertHelper {
	
	/**
	 * Shared logger, used only to record naming-rule serialization or decoding failures, which are
	 * caught and not rethrown.
	 */
	private static final WatchLogger log = EpbsLogFactory.getWatchLogInstance(true, ExportSchemeConvertHelper.class);
	
	/**
	 * 转换emr_export_scheme动态对象
	 * @param reportExportParamVO
	 * @param schemeId
	 * @param isBaseUpdate
	 * @return
	 */
	public static DynamicObject reportExportScheme2Dyo(ReportExportParamVO reportExportParamVO, Long schemeId, boolean isBaseUpdate) {
		// When IDUtils treats schemeId as null, a new object gets base data, content and creation
		// info; otherwise the stored object is loaded and only one half is rewritten, chosen by
		// isBaseUpdate, followed by modify info.
		DynamicObject exportSchemeDyo;
		//新增导出方案
		if (IDUtils.isNull(schemeId)) {
			exportSchemeDyo = BusinessDataServiceHelper.newDynamicObject("emr_export_scheme");
			// Passing true also writes model and rptscheme, which are set only when a scheme is
			// created.
			fillBaseData(exportSchemeDyo, reportExportParamVO, true);
			fillExportSchemeContent(exportSchemeDyo, reportExportParamVO);
			ExportSchemePersistenceHelper.fillCreateInfo(exportSchemeDyo);
		} else {
			//编辑导出方案
			exportSchemeDyo = BusinessDataServiceHelper.loadSingle(schemeId, "emr_export_scheme");
			// True rewrites only number, name, access control and description; false rewrites only
			// the content fields, so an edit never changes model or rptscheme.
			if (isBaseUpdate) {
				//基础数据修改
				fillBaseData(exportSchemeDyo, reportExportParamVO, false);
			} else {
				//场景数据修改
				fillExportSchemeContent(exportSchemeDyo, reportExportParamVO);
			}
			ExportSchemePersistenceHelper.fillModifyInfo(exportSchemeDyo);
		}
		return exportSchemeDyo;
	}
	
	/**
	 * Rebuilds caller-side parameters from a stored scheme; an ID that loads nothing yields an
	 * empty VO instead of null.
	 */
	public static ReportExportParamVO exportScheme2ReportExportParam(Long exportSchemeId) {
		DynamicObject exportScheme = BusinessDataServiceHelper.loadSingle(exportSchemeId, "emr_export_scheme");
		ReportExportParamVO paramVO = new ReportExportParamVO();
		if (exportScheme == null) {
			return paramVO;
		}
		DynamicObject modelObj =  exportScheme.getDynamicObject("model");
		// A missing model falls back to 0, which is then used for the page-dimension lookup.
		long modelId = modelObj == null ? 0L : modelObj.getLong("id");
		paramVO.setExportSchemeName(exportScheme.getLocaleString("name"));
		paramVO.setExportSchemeDesc(exportScheme.getLocaleString("description"));
		paramVO.setAccessControlEnum(ExportSchemeAccessControlEnum.getExportSchemeAccessControlEnum(exportScheme.getString("accesscontrol")));
		paramVO.setExportContext(genExportContext(exportScheme));
		paramVO.setExportTemplateList(genExportTemplateList(exportScheme));
		paramVO.setExportFileSettingVO(genExportFileSettingVO(exportScheme));
		paramVO.setReportStatusEnums(genReportStatusEnums(exportScheme));
		// Entries are keyed by template group ID: key 0 holds the scheme-level entries, and a
		// template whose group is 123 receives map entry 123, or an empty list when that key is
		// absent.
		Map<Long, List<IPageDimensionEntry>> map = ExportSchemeDimMemHelper.genPageDimensionEntryMap(modelId, exportSchemeId);
		paramVO.setPageDimensionEntries(map.getOrDefault(0L, new ArrayList<>(16)));
		// Depends on the template list having been set above; reordering these calls would iterate
		// a list that is not yet populated.
		paramVO.getExportTemplateList().forEach(vo -> vo.setPageDimensionEntries(map.getOrDefault(vo.getTemplateGroupId(), new ArrayList<>(16))));
		return paramVO;
	}
	
	/**
	 * The export context and access-control enum are dereferenced without checks, so both must be
	 * non-null; model and report scheme are written only when setModelAndRptScheme is true.
	 */
	public static DynamicObject fillBaseData(DynamicObject obj, ReportExportParamVO reportExportParamVO, boolean setModelAndRptScheme) {
		obj.set("number", reportExportParamVO.getExportContext().getExportSchemeNum());
		obj.set("name", reportExportParamVO.getExportSchemeName());
		obj.set("accesscontrol", reportExportParamVO.getAccessControlEnum().getCode());
		obj.set("description", reportExportParamVO.getExportSchemeDesc());
		if (setModelAndRptScheme) {
			obj.set("model", reportExportParamVO.getExportContext().getModelId());
			obj.set("rptscheme", reportExportParamVO.getExportContext().getRptSchemeId());
		}
		return obj;
	}
	
	/**
	 * 导出方案内容填充
	 * @param obj
	 * @param reportExportParamVO
	 * @return
	 */
	public static DynamicObject fillExportSchemeContent(DynamicObject obj, ReportExportParamVO reportExportParamVO) {
		// 导出模版信息填充
		fillExportContext(obj, reportExportParamVO.getExportContext());
		// 导出分组信息填充
		fillTemplateList(obj, reportExportParamVO.getExportTemplateList());
		// 文件、sheet命名规则填充
		fillExportFileSetting(obj, reportExportParamVO.getExportFileSettingVO());
		// 报告状态填充
		fillReportStatus(obj, reportExportParamVO.getReportStatusEnums());
		return obj;
	}
	
	/**
	 * 导出模版信息填充
	 */
	public static DynamicObject fillExportContext(DynamicObject obj, ExportContext exportContext) {
		// A null context leaves every stored content field untouched.
		if (exportContext == null) {
			return obj;
		}
		// Enum fields are written only when present, so an edit keeps the stored value for an
		// unset enum, while the package flag and scale are always overwritten.
		if (exportContext.getFloatMemberDisplayEnum() != null) {
			obj.set("floatdisplay",exportContext.getFloatMemberDisplayEnum().getNumber());
		}
		if (exportContext.getFileFormat() != null) {
			obj.set("fileformat", exportContext.getFileFormat().getCode());
		}
		obj.set("ispackdownload", exportContext.isNeedPackage());
		if (exportContext.getAmountUnitEnum() != null) {
			obj.set("dataunit", exportContext.getAmountUnitEnum().getCode());
		}
		obj.set("scale", exportContext.getScale());
		return obj;
	}

	/**
	 * 导出分组信息填充
	 * @param obj
	 * @param templateList
	 * @return
	 */
	public static DynamicObject fillTemplateList(DynamicObject obj,  List<ExportTemplateVO> templateList) {
		// The entry collection is cleared and rebuilt in list order, so a null or empty list
		// removes all stored template entries.
		DynamicObjectCollection exportTemplateList = obj.getDynamicObjectCollection("templateentry");
		if (exportTemplateList != null) {
			exportTemplateList.clear();
			if (CollectionUtils.isNotEmpty(templateList)) {
				for (ExportTemplateVO templateVO : templateList) {
					DynamicObject template = exportTemplateList.addNew();
					template.set("group", templateVO.getTemplateGroupId());
					template.set("customnum", templateVO.getCustomNum());
					template.set("customname", templateVO.getCustomName());
				}
			}
			obj.set("templateentry", exportTemplateList);
		}
		return obj;
	}

	/**
	 * 文件、sheet命名规则填充
	 */
	public static DynamicObject fillExportFileSetting(DynamicObject obj, ExportFileSettingVO exportFileSettingVO) {
		// A null setting keeps all four stored naming fields unchanged.
		if (exportFileSettingVO == null) {
			return obj;
		}
		try {
			// A null group list is stored as an empty JSON array instead of being left blank.
			obj.set("groupfile", SerializationUtils.toJsonString(exportFileSettingVO.getGroupFile() == null ? new ArrayList<>() : exportFileSettingVO.getGroupFile()));
			obj.set("groupsheet", SerializationUtils.toJsonString(exportFileSettingVO.getGroupSheet() == null ? new ArrayList<>() : exportFileSettingVO.getGroupSheet()));
			// Each rule is serialized to JSON and then GZip-compressed; fillNameRule decompresses
			// and then parses, the reverse order.
			obj.set("filenamerule", ObjectSerialUtil.compress4GZip(SerializationUtils.toJsonString(genExportNameRule(exportFileSettingVO, true))));
			obj.set("sheetnamerule", ObjectSerialUtil.compress4GZip(SerializationUtils.toJsonString(genExportNameRule(exportFileSettingVO, false))));
		} catch (Exception e) {
			log.error("ExportSchemeConvertHelper fillExportFileSetting fail: " + e.getMessage());
			obj.set("groupfile", SerializationUtils.toJsonString(new ArrayList<>(1)));
			obj.set("groupsheet", SerializationUtils.toJsonString(new ArrayList<>(1)));
			obj.set("filenamerule", "");
			obj.set("sheetnamerule", "");
		}
		return obj;
	}
	
	/**
	 * 报告状态填充
	 * @param obj
	 * @param reportStatusEnums
	 * @return
	 */
	public static DynamicObject fillReportStatus(DynamicObject obj, List<ReportStatusEnum> reportStatusEnums) {
		// A null or empty list leaves the stored statuses unchanged rather than clearing them.
		if (CollectionUtils.isNotEmpty(reportStatusEnums)) {
			StringBuilder statusStr = new StringBuilder();
			for (ReportStatusEnum status : reportStatusEnums) {
				statusStr.append(status.status()).append(",");
			}
			// Drops the trailing comma, so two statuses X and Y become "X,Y," and then "X,Y".
			statusStr.deleteCharAt(statusStr.length() - 1);
			obj.set("reportstatus",statusStr.toString());
		}
		return obj;
	}
	
	/**
	 * Puts either the file or the sheet rule list and connector into one VO, so both sides share
	 * one storage format.
	 */
	public static ExportNameRuleVo genExportNameRule(ExportFileSettingVO exportFileSettingVO, boolean isFile) {
		ExportNameRuleVo exportNameRuleVo = new ExportNameRuleVo();
		if (isFile) {
			exportNameRuleVo.setNameRule(exportFileSettingVO.getFileNameRule());
			exportNameRuleVo.setConnector(exportFileSettingVO.getFileConnector());
		} else {
			exportNameRuleVo.setNameRule(exportFileSettingVO.getSheetNameRule());
			exportNameRuleVo.setConnector(exportFileSettingVO.getSheetConnector());
		}
		return exportNameRuleVo;
	}
	
	public static List<ReportStatusEnum> genReportStatusEnums(DynamicObject exportScheme) {
		List<ReportStatusEnum> reportStatusEnums = new ArrayList<>(16);
		// Splits the comma-joined text written by fillReportStatus; each piece is upper-cased and
		// trimmed, so "x, ,y" yields two lookups after the blank piece is skipped, and each lookup
		// result is added as returned.
		if (StringUtils.isNotBlank(exportScheme.getString("reportstatus"))) {
			String[] reportStatus = exportScheme.getString("reportstatus").split(",");
			for (String status : reportStatus) {
                status = status.toUpperCase().trim();
			    if (StringUtils.isNotEmpty(status)) {
                    reportStatusEnums.add(ReportStatusEnum.getEnumByStatus(status));
                }
			}
		}
		return reportStatusEnums;
	}
	
	public static ExportFileSettingVO genExportFileSettingVO(DynamicObject exportScheme) {
		ExportFileSettingVO exportFileSettingVO = new ExportFileSettingVO();
		// A blank group field leaves the corresponding list on the VO unset.
		if (StringUtils.isNotBlank(exportScheme.getString("groupfile"))) {
			exportFileSettingVO.setGroupFile(SerializationUtils.fromJsonStringToList(exportScheme.getString("groupfile"),String.class));
		}
		if (StringUtils.isNotBlank(exportScheme.getString("groupsheet"))) {
			exportFileSettingVO.setGroupSheet(SerializationUtils.fromJsonStringToList(exportScheme.getString("groupsheet"),String.class));
		}
		// Each rule is decoded separately, so a broken file rule does not stop the sheet rule from
		// loading.
		fillNameRule(exportScheme.getString("filenamerule"), true, exportFileSettingVO);
		fillNameRule(exportScheme.getString("sheetnamerule"), false, exportFileSettingVO);
		return exportFileSettingVO;
	}
	
	public static List<ExportTemplateVO> genExportTemplateList(DynamicObject exportScheme) {
		List<ExportTemplateVO> exportTemplateVOList = new ArrayList<>(16);
		DynamicObjectCollection templateEntries = exportScheme.getDynamicObjectCollection("templateentry");
		if (CollectionUtils.isNotEmpty(templateEntries)) {
			for (DynamicObject templateEntry : templateEntries) {
				// Null entries are skipped, and the rest keep their stored order.
				if (templateEntry == null) {
					continue;
				}
				ExportTemplateVO exportTemplateVO = new ExportTemplateVO();
				exportTemplateVO.setTemplateGroupId(templateEntry.getLong("group"));
				exportTemplateVO.setCustomNum(templateEntry.getString("customnum"));
				exportTemplateVO.setCustomName(templateEntry.getLocaleString("customname"));
				exportTemplateVOList.add(exportTemplateVO);
			}
		}
		return exportTemplateVOList;
	}
	
	/**
	 * Copies only what is present: a missing model or report scheme, or a blank enum code, leaves
	 * that context field at its default; watermark and type are read here although
	 * fillExportContext does not set them.
	 */
	public static ExportContext genExportContext(DynamicObject exportScheme) {
		ExportContext exportContext = new ExportContext();
		DynamicObject modelObj =  exportScheme.getDynamicObject("model");
		if (modelObj != null) {
			exportContext.setModelId(modelObj.getLong("id"));
		}
		exportContext.setExportSchemeId(exportScheme.getLong("id"));
		exportContext.setExportSchemeNum(exportScheme.getString("number"));
		DynamicObject rptSchemeObj =  exportScheme.getDynamicObject("rptscheme");
		if (rptSchemeObj != null) {
			exportContext.setRptSchemeId(rptSchemeObj.getLong("id"));
		}
		if (StringUtils.isNotEmpty(exportScheme.getString("floatdisplay"))) {
			exportContext.setFloatMemberDisplayEnum(FloatMemberDisplayEnum.getEnumByNumber(exportScheme.getString("floatdisplay")));
		}
		exportContext.setWaterMark(exportScheme.getLocaleString("watermark"));
		if (StringUtils.isNotEmpty(exportScheme.getString("fileformat"))) {
			exportContext.setFileFormat(FileFormatEnum.getFileFormatEnum(exportScheme.getString("fileformat")));
		}
		exportContext.setNeedPackage(exportScheme.getBoolean("ispackdownload"));
		Object dataUnit = exportScheme.get("dataunit");
		// The data unit is mapped only when its text is numeric, so getInt is never asked to
		// convert a non-number.
		if(dataUnit != null && NumberUtil.isNumber(dataUnit.toString())){
			exportContext.setAmountUnitEnum(AmountUnitEnum.getAmountUnitEnum(exportScheme.getInt("dataunit")));
		}
		exportContext.setScale(exportScheme.getInt("scale"));
		if (StringUtils.isNotEmpty(exportScheme.getString("type"))) {
			exportContext.setExportTypeEnum(ExportTypeEnum.getExportTypeEnum(exportScheme.getString("type")));
		}
		return exportContext;
	}
	
	/**
	 * 文件或sheet的命名规则填充
	 * @param compressedRule sheet／文件的命名规则，GZip压缩后的字符串
	 * @param isFile false表示sheet命名规则
	 * @param exportFileSettingVO 导出模板设置
	 */
	private static void fillNameRule(String compressedRule, boolean isFile, ExportFileSettingVO exportFileSettingVO) {
		// Blank input leaves the file or sheet rule fields on the VO as they are.
		if (StringUtils.isBlank(compressedRule)) {
			return;
		}
		ExportNameRuleVo ruleVo = null;
		try {
			// Decompresses first and then parses the JSON, the reverse of the steps in
			// fillExportFileSetting.
			String ruleObj = ObjectSerialUtil.uncompress4GZip(compressedRule);
			if (StringUtils.isNotEmpty(ruleObj)) {
				ruleVo = (ExportNameRuleVo) SerializationUtils.fromJsonString(ruleObj, ExportNameRuleVo.class);
			}
		} catch (Exception e) {
			// A decoding failure falls back to an empty rule list with the underline connector
			// instead of propagating.
			log.error("ExportSchemeConvertHelper fillNameRule fail: " + e.getMessage());
			ruleVo = new ExportNameRuleVo();
			ruleVo.setNameRule(new ArrayList<>(16));
			ruleVo.setConnector(NameConnectorEnum.UNDERLINE);
		}

		// Decompression to an empty string leaves ruleVo null, so neither rule field is changed.
		if (ruleVo == null) {
			return;
		}
		
		if (isFile) {
			exportFileSettingVO.setFileNameRule(ruleVo.getNameRule());
			exportFileSettingVO.setFileConnector(ruleVo.getConnector());
		} else {
			exportFileSettingVO.setSheetNameRule(ruleVo.getNameRule());
			exportFileSettingVO.setSheetConnector(ruleVo.getConnector());
		}
	}
}
