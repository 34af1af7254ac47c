// Stand-in for the host platform: checks that rows to insert do not repeat a combination of the identifying (non-metric) fields.
package kd.epm.epbs.business.rules.support.validator;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.common.model.bean.BizModelBean;

public class UniqueFieldsValidator implements Validator {
    private final List<Row> rows;
    private final BizModelBean bizModel;

    public UniqueFieldsValidator(List<Row> rows, long modelId, BizModelBean bizModel) {
        this.rows = rows;
        this.bizModel = bizModel;
    }

    @Override
    public boolean validate() {
        Set<String> unique = RuleUtil.getUniqueFields(bizModel);
        Set<List<Object>> seen = new HashSet<>();
        for (Row row : rows) {
            List<Object> key = new ArrayList<>();
            for (String f : unique) {
                try {
                    key.add(row.get(f));
                } catch (RuntimeException e) {
                    key.add(null);
                }
            }
            if (!seen.add(key)) {
                ThreadCache.put(ERROR_KEY, "duplicate row for the unique fields " + unique + ": " + key);
                return false;
            }
        }
        return true;
    }
}
