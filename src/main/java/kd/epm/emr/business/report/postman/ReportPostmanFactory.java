/*
 * Builds postmen either from report record DynamicObjects or from template ids. On the record
 * path, the first record's scheme and sort mode choose the subclass and the record dimensions, and
 * then every record adds one pair and its id. On the template path, template rows are queried,
 * each becomes a (template, 0L) pair on a single TemplateReportPostman, and each template's first
 * entity dimension is recorded through addTemplateToMainDimMap.
 */
package kd.epm.emr.business.report.postman;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.report.helper.ReportRecordHandler;
import kd.epm.emr.business.report.helper.ReportSchemeProvider;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;

public class ReportPostmanFactory {

	/**
	 * Returns null for an empty list or when the first record yields no postman. Only the first
	 * record's scheme, model and dimensions are used; later records add pairs only.
	 */
	public static AbstractReportPostman getReportPostman(List<DynamicObject> dyos, boolean isSortByTemplate) {
		AbstractReportPostman reportPostman = null;
		for (DynamicObject data : dyos) {
			if (reportPostman == null) {
				reportPostman = getReportPostman(data, isSortByTemplate);
				if (reportPostman == null) {
					return null;
				}
			}
			// The first pair element matches what each subclass reads as p1: the main dimension
			// member when sorting by template, the template otherwise.
			if (isSortByTemplate) {
				reportPostman.addPair(ReportPostmanFactory.getId(data, "maindimmem"), ReportPostmanFactory.getId(data, "report"));
			} else {
				reportPostman.addPair(ReportPostmanFactory.getId(data, "template"), ReportPostmanFactory.getId(data, "report"));
			}

			reportPostman.addReportListId(data.getLong("id"));
		}

		return reportPostman;
	}

	public static AbstractReportPostman getReportPostman(DynamicObject record, boolean isSortByTemplate) {


		AbstractReportPostman reportPostman = null;
		long schemeId = getId(record, "rptscheme");
		long modelId = getId(record, "model");

		// A scheme id of 0 means the record has no scheme, and the method returns null.
		if (schemeId != 0) {

			LinkedHashMap<String, String> recordDimMap = ReportSchemeProvider.getReportRecordDimMap(schemeId);
			String mainDim = ReportSchemeProvider.getMainDImNum(schemeId);
			if (isSortByTemplate) {
				reportPostman = new ReportPostmanByTemplate(modelId, getId(record, "template"), mainDim);

			} else {
				reportPostman = new ReportPostmanByMainEntity(modelId, mainDim, getId(record, "maindimmem"));

			}

			// recordDimMap maps dimension number to a column name on the record, which is turned
			// into dimension number to member id before being stored.
			ReportPostmanFactory.getReportRecordDimMap(record, recordDimMap).forEach(reportPostman::addSingleReportRecordDim);
		}

		return reportPostman;
	}

	public static Long getId(DynamicObject obj, String colName) {
		return ReportRecordHandler.getId(obj, colName);
	}

	private static LinkedHashMap<String, Long> getReportRecordDimMap(DynamicObject record, LinkedHashMap<String, String> recordDimMap) {
		LinkedHashMap<String, Long> map = new LinkedHashMap<>(16);
		recordDimMap.forEach((k, v) -> {
			map.put(k, ReportPostmanFactory.getId(record, v));
		});
		return map;
	}

	public static List<DynamicObject> getTemplateDynamicObjects(List<Long> templateIds) {
		List<DynamicObject> result = new ArrayList<>(16);
		if (CollectionUtils.isNotEmpty(templateIds)) {
			QFilter filter = new QFilter("id", "in", templateIds);

			List<DynamicObject> templateList = QueryServiceHelper.query("emr_templateentity", "id,model,name,number,businessdomain", filter.toArray());

			// When ids are duplicated the first row is kept, so toMap does not throw.
			Map<Long, DynamicObject> templateMap = templateList.stream().collect(Collectors.toMap(e -> e.getLong("id"), e -> e, (e1, e2) -> e1));
			templateIds.forEach(id -> {
				// Results follow the order of the requested ids; an id with no matching row adds
				// null, which is why callers skip null entries.
				result.add(templateMap.get(id));
			});
		}
		return result;
	}

	public static void fillMainDim(DynamicObject templateDyo, AbstractReportPostman reportPostman) {
		long modelId = ReportPostmanFactory.getId(templateDyo, "model");
		long bizDoMainId = ReportPostmanFactory.getId(templateDyo, "businessdomain");

		// Skipped when the template has no model or business domain id (0).
		if ( modelId != 0 && bizDoMainId != 0) {
			List<DimensionBean> mainDims = EpbsModelCacheHelper.get(modelId)
					.getBizModelDomainById(bizDoMainId)
					.getDimensionBeans(DimTypeEnum.Entity);
			if (CollectionUtils.isNotEmpty(mainDims)) {
				// Only the first entity-type dimension of the business domain is recorded for the
				// template.
				reportPostman.addTemplateToMainDimMap(templateDyo.getLong("id"), mainDims.get(0).getNumber());
			}
		}
	}

	public static AbstractReportPostman getReportPostmanByTemplate(long modelId, List<Long> templatePKs) {
		AbstractReportPostman reportPostman = null;
		List<DynamicObject> templateList = getTemplateDynamicObjects(templatePKs);

		if (CollectionUtils.isNotEmpty(templateList)) {
			for (DynamicObject templateDyo : templateList) {
				if (templateDyo == null) {
					continue;
				}

				if (reportPostman == null) {
					// A modelId of 0 falls back to the model of the first non-null template row.
					reportPostman = new TemplateReportPostman(modelId != 0 ? modelId : templateDyo.getLong("model"));
				}

				reportPostman.addPair(templateDyo.getLong("id"), 0L);

				fillMainDim(templateDyo, reportPostman);
			}
		}
		return reportPostman;
	}

	public static AbstractReportPostman getReportPostmanByTemplate(List<Long> templatePKs) {
		// Passes 0 as the model id, so the model comes from the first template row.
		return getReportPostmanByTemplate(0L, templatePKs);
	}


}
