/*
 * Collects the labels of one metric record through a fluent chain and hands them out as a
 * read-only snapshot.
 */
package kd.epm.emr.common.metrics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Labels of one business metric record (model, business model or domain, and free labels).
 */
public class MetricsLabelBuilder {

    /**
     * The map keeps insertion order, so labels print in the order they were first added.
     */
    private final Map<String, Object> labels = new LinkedHashMap<>(8);

    public static MetricsLabelBuilder create() {
        return new MetricsLabelBuilder();
    }

    public MetricsLabelBuilder modelId(Long modelId) {
        return addLabel("modelId", modelId);
    }

    public MetricsLabelBuilder bizModelId(Long bizModelId) {
        return addLabel("bizModelId", bizModelId);
    }

    public MetricsLabelBuilder domainId(Long domainId) {
        return addLabel("domainId", domainId);
    }

    public MetricsLabelBuilder addLabel(String key, Object value) {
        // A repeated key replaces the value but keeps its first position; null values are kept as
        // they are.
        labels.put(key, value);
        return this;
    }

    public Map<String, Object> build() {
        // The labels are copied before wrapping, so labels added after build do not show in maps
        // already built.
        return Collections.unmodifiableMap(new LinkedHashMap<>(labels));
    }
}
