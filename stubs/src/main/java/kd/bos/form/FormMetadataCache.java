// Stand-in for the host platform: form configurations by form id (kept in memory, one per form).
package kd.bos.form;

import java.util.Map;

public class FormMetadataCache {

    private static final Map<String, FormConfig> CONFIGS = stubhost.Host.cacheMap("formConfigs");

    public static FormConfig getFormConfig(String formId) {
        return CONFIGS.computeIfAbsent(formId, FormConfig::new);
    }
}
