/*
 * Writes cell values to the OLAP cube of the ReportContext through RdServiceFactory.olapSave,
 * using the cube number and model id held in that context. Before saving, handleDataType rewrites
 * money-field values whose member combination has a date data type into OLAP date strings. The
 * context is fixed at construction and shared by both steps.
 */
package kd.epm.emr.business.template.service.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.olap.common.CellSet;
import kd.bos.olap.common.MembersKey;
import kd.bos.olap.dataSources.SaveCommandInfo;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.emr.business.template.service.IOlapService;
import kd.epm.epbs.business.aspectservice.model.OlapSaveParameter;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.model.bizmodel.BizModelMemberServiceHelper;
import kd.epm.epbs.business.olap.VerifyResult;
import kd.epm.epbs.business.relation.RdServiceFactory;
import kd.epm.epbs.common.enums.MemberDataTypeEnum;
import kd.epm.epbs.common.enums.model.FacTabFieldDefEnum;
import kd.epm.epbs.common.util.OlapDateUtils;

import kotlin.Pair;

public class OlapServiceImpl implements IOlapService {

	private ReportContext context;

	public OlapServiceImpl(ReportContext context) {
		this.context = context;
	}

	public ReportContext getContext() {
		return context;
	}

	@Override
	public VerifyResult saveData(SaveCommandInfo info, CellSet cellSets, boolean isNeedMonitorDataStatus, boolean isNeedHandleCurrency, TraceInfoParam traceInfoParam) {
		// Runs before the save so that date cells reach olapSave already converted; it changes
		// cellSets in place.
		handleDataType(info,cellSets);
		return RdServiceFactory.olapSave(OlapSaveParameter.of(getContext().getCubeNum(), getContext().getModelId(), info, cellSets, isNeedMonitorDataStatus, isNeedHandleCurrency, traceInfoParam));
	}

	@Override
	public void handleDataType(SaveCommandInfo info, CellSet cellSets) {
		List<String> crossDims = info.getDimensions();
		// The helper is scoped to the model and business model of the context and resolves the
		// data type from a full dimension-to-member map.
		BizModelMemberServiceHelper serviceHelper = new BizModelMemberServiceHelper(getContext().getModelId(),getContext().getBizModelId());
		// Fixed-dimension names mapped to their single member value; these apply to every cell.
		Map<String, String> pvMap = new HashMap<>(16);
		info.getFixedDimensions().forEach(f -> {
			pvMap.put(f.getName(), f.getValue());
		});
		// Only entries of the money field are visited; other metrics are saved as given.
		Iterator<Pair<MembersKey, Object>> iterator = cellSets.getMetricEntries(FacTabFieldDefEnum.FIELD_MONEY.getField());
		while (iterator.hasNext()) {
			Pair<MembersKey, Object> next = iterator.next();
			MembersKey key = next.getFirst();
			Object value = next.getSecond();
			// 只需转换有数据的即可
			if (value != null) {
				// A fresh map per cell starts from the fixed members, so cross-dimension members
				// from one cell never carry into the next.
				Map<String, String> memberMap = new HashMap<>(16);
				memberMap.putAll(pvMap);
				// Position i of the key belongs to the i-th cross dimension. For example,
				// dimensions [Account, Period] and key (A1, P2) give Account=A1 and Period=P2 on
				// top of the fixed members.
				for (int i = 0; i < crossDims.size(); i++) {
					memberMap.put(crossDims.get(i), key.getKey(i));
				}
				if (serviceHelper.getMemberDataType(memberMap).getMemberDataTypeEnum() == MemberDataTypeEnum.DATETP) {
					// The value is replaced under the same key and field with its OLAP date
					// string; non-date cells are left untouched.
					cellSets.set(key, FacTabFieldDefEnum.FIELD_MONEY.getField(), OlapDateUtils.getOlapDateString(value));
				}
			}
		}
	}
}
