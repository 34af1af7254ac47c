/*
 * Maps each instrumented module operation to the dotted metric name it is reported under;
 * getMetricName returns that name as the key.
 */
package kd.epm.emr.common.enums;

/**
 * Business metrics recorded by the module: the metric name under which durations are kept.
 */
public enum BizMetricsEnum {

    EMR_ADJUST_SUBMIT("emr.adjust.submit"),
    EMR_ADJ_INPUT_EXPORT("emr.adjust.input.export"),
    EMR_ARTICULATION_CHECK("emr.articulation.check"),
    EMR_RULE_TASK_EXECUTE("emr.rule.task.execute");

    private final String metricName;

    BizMetricsEnum(String metricName) {
        this.metricName = metricName;
    }

    public String getMetricName() {
        return metricName;
    }
}
