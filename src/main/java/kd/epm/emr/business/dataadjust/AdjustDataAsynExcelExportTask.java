/*
 * Runs the adjustment-data Excel export as a background task. initExportService builds an
 * AdjustDataExportService from the request parameters, with a fresh query session id. After the
 * export, getCustomResult packages the file links and status into a result map, records a metric
 * carrying the elapsed time, and closes that query session.
 */
package kd.epm.emr.business.dataadjust;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.common.enums.BizMetricsEnum;
import kd.epm.emr.common.metrics.EmrBizMetricsServiceHelper;
import kd.epm.emr.common.metrics.MetricsLabelBuilder;
import kd.epm.epbs.business.dataengine.computing.KryoUtil;
import kd.epm.epbs.common.excel.AbstractAsynExcelExportTask;
import kd.epm.epbs.common.excel.AbstractExcelExportService;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.Tuple;

/**
 * @Description 调整数据导出后台任务
 */
public class AdjustDataAsynExcelExportTask extends AbstractAsynExcelExportTask {

	/**
	 * Set when the task object is created, so the reported duration runs from construction to
	 * getCustomResult.
	 */
	private long startTime = System.currentTimeMillis();

	@Override
	public Map<String, Object> getCustomResult(AbstractExcelExportService exportService, List<String> downFileUrls) {
		// The cast relies on the service having come from initExportService below.
		AdjustDataExportService adjExportService = (AdjustDataExportService) exportService;

		Map<String, Object> result = new HashMap<>();
		result.put("success", true);
		result.put("isStop", isStop());
		result.put("overMaxDataTip", adjExportService.getOverMaxDataTip());
		result.put("urls", downFileUrls);

		EmrBizMetricsServiceHelper.bizMetrics(BizMetricsEnum.EMR_ADJ_INPUT_EXPORT,
				MetricsLabelBuilder.create()
						.modelId(adjExportService.getModelId())
						.bizModelId(adjExportService.getBizModelId())
						.addLabel("exportSize", adjExportService.getTotalCount())
						.addLabel("columSize", adjExportService.getFields().size()),
				System.currentTimeMillis() -  startTime);

		// 关闭查询接口
		EmrModelQueryServiceHelper.close(adjExportService.getSessionId());

		return result;
	}

	@Override
	public AbstractExcelExportService initExportService(Map<String, Object> param) {
		Long modelId = LongUtil.toLong(param.get("modelId"));
		Long bizModelId = LongUtil.toLong(param.get("bizModelId"));
		// The filter condition arrives as a JSON array string and is parsed into tuples.
		List<Tuple<String, String, Object>> condition = JSONUtils.parseArray((String) param.get("condition"), Tuple.class);
		// When selectData is absent the list is empty. Otherwise its string form is deserialized
		// with Kryo into a List.
		List selectData = Optional.ofNullable(param.get("selectData")).map(Object::toString).map(e -> (List) KryoUtil.deserialize(e, List.class)).orElseGet(Collections::emptyList);

		// Each export gets its own session id with a fixed prefix, so it can be closed
		// individually when the export finishes.
		String sessionId = "emr_adj_export_" + GlobalIdUtil.genStringId();
		return new AdjustDataExportService(modelId, bizModelId, condition, selectData, sessionId);
	}
}
