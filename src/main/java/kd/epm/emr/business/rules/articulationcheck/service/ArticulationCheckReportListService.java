/*
 * Runs the base articulation check unchanged for the report list, through one shared instance;
 * check only delegates to the superclass.
 */
package kd.epm.emr.business.rules.articulationcheck.service;

import kd.epm.emr.business.rules.articulationcheck.enums.CheckResultenum;
import kd.epm.epbs.business.formula.calculate.CalculateService;

/**
 * description:勾稽检查-报表列表检查
 *
 */
public class ArticulationCheckReportListService extends AbstractArticulationCheckService {
    /**
     * A single instance is returned by getInstance; the class declares no fields of its own.
     */
    private static final ArticulationCheckReportListService CHK_CHECK_REPORT_LIST_SERVICE = new ArticulationCheckReportListService();

    public static ArticulationCheckReportListService getInstance() {
        return CHK_CHECK_REPORT_LIST_SERVICE;
    }

    @Override
    public CheckResultenum check(CalculateService service) {
        return super.check(service);
    }
}
