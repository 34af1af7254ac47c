/*
 * Supplies the licence-sharing table for the rule list entity. It overrides the base
 * LicenceControl hook getFormLicence and returns a read-only map from the key emr_rule_list to the
 * form ids that share its licence.
 */
package kd.epm.emr.business.licence;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.epm.epbs.business.licence.LicenceControl;

public class EmrLicenceControl extends LicenceControl {
    /**主表对象对应的许可控制key为规则的实体 */
    public static String ReportObjId = "emr_rule_list";

    /**新增key与该key共享许可 */
    private static final Map<String,Set<String>> objToFormIds=new HashMap<String,Set<String>>(){
        {
            // The key includes itself in its own set, alongside six other form ids. The set is
            // wrapped as unmodifiable, so it cannot be altered through the returned map.
            put(ReportObjId, Collections.unmodifiableSet(Sets.newHashSet("emr_report_list",
                "emr_templatelist_report", ReportObjId,"epdm_etl_task","epdm_importscheme","emr_etl_task_info","emr_importscheme_n")));
        }
    };
    @Override
    final protected Map<String,Set<String>> getFormLicence(){
        // The wrapper blocks writes by callers. Each call builds a new view over the same static
        // map.
        return Collections.unmodifiableMap(objToFormIds);
    }
}
