/*
 * Main-entity postman that differs only in its tab keys, which take the form "000|template|random
 * long"; the random part keeps keys distinct when the same template appears more than once.
 */
package kd.epm.emr.business.report.postman;

import java.util.LinkedHashMap;

import kd.epm.epbs.common.util.Pair;

public class AdjustPostmanByMainEntity extends ReportPostmanByMainEntity{


	public AdjustPostmanByMainEntity(Object modelId, String dimNum, Object mainEntityPK) {
		super(modelId, dimNum, mainEntityPK);
	}

	public AdjustPostmanByMainEntity(Object modelId, LinkedHashMap<String, Long> reportRecordDimMap, String dimNum, Object mainEntityPK) {
		super(modelId, reportRecordDimMap, dimNum, mainEntityPK);
	}

	@Override
	public String getTabKey(Pair<Object, Object> p) {
		return "000|"+ p.p1 + "|" + random.nextLong();
	}
}
