/*
 * Contract for a trace query that returns its rows grouped under a string key.
 */
package kd.epm.emr.business.datatrace.service;

import java.util.List;
import java.util.Map;

public interface DatatraceQueryService {

     Map<String, List<Map<String, Object>>>  queryData();
}
