/*
 * Writes one info log line per timed business operation, with the metric's name, the cost in
 * milliseconds and the label map.
 */
package kd.epm.emr.common.metrics;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.common.enums.BizMetricsEnum;

/**
 * Reports how long a business operation took, with its labels, to the metrics log.
 */
public class EmrBizMetricsServiceHelper {

    private static final Log LOG = LogFactory.getLog(EmrBizMetricsServiceHelper.class);

    private EmrBizMetricsServiceHelper() {
    }

    public static void bizMetrics(BizMetricsEnum metric, MetricsLabelBuilder labels, long costMillis) {
        // The labels print in insertion order, for example labels={modelId=1, domainId=2}.
        LOG.info(String.format("metric=%s costMs=%d labels=%s", metric.getMetricName(), costMillis, labels.build()));
    }
}
