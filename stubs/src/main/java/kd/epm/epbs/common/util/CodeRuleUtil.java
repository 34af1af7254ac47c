// Stand-in for the host platform: numbering. Every entity has a rule "<ENTITY>-<yyyyMMdd of the date field or
// today>-" followed by a 4-digit serial number that counts up in process.
package kd.epm.epbs.common.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;

public class CodeRuleUtil {
    private static final Map<String, Integer> SERIALS = new ConcurrentHashMap<>();
    private static final ICodeRuleService SERVICE = new InMemoryCodeRuleService();

    public static ICodeRuleService getCodeRuleService() {
        return SERVICE;
    }

    /** The next number of the entity's rule, dated by the given date field of a new object (today). */
    public static String getCodeRuleNumber(String entityId, String dateField) {
        return next(new CodeRuleInfo(entityId, prefix(entityId, new Date())));
    }

    private static String prefix(String entityId, Date date) {
        return entityId.toUpperCase() + "-" + new SimpleDateFormat("yyyyMMdd").format(date) + "-";
    }

    private static String next(CodeRuleInfo rule) {
        int serial = SERIALS.merge(rule.getPrefix(), 1, Integer::sum);
        return rule.getPrefix() + String.format("%04d", serial);
    }

    private static final class InMemoryCodeRuleService implements ICodeRuleService {
        private static Date dateOf(DynamicObject data) {
            if (data != null && data.containsProperty("createtime") && data.get("createtime") instanceof Date) {
                return (Date) data.get("createtime");
            }
            return new Date();
        }

        public boolean isExist(String entityId, DynamicObject data, String orgId) {
            return entityId != null;
        }

        public CodeRuleInfo getCodeRule(String entityId, DynamicObject data, String orgId) {
            return new CodeRuleInfo(entityId, prefix(entityId, dateOf(data)));
        }

        public boolean checkNumber(DynamicObject data, String number, CodeRuleInfo rule) {
            return number != null && rule != null && number.length() == rule.getPrefix().length() + 4
                    && number.startsWith(rule.getPrefix()) && number.substring(number.length() - 4).matches("\\d{4}");
        }

        public void updateNumber(CodeRuleInfo rule, String orgId, int serial) {
            SERIALS.merge(rule.getPrefix(), serial, Math::max);
        }

        public String getNumber(String entityId, DynamicObject data) {
            return next(getCodeRule(entityId, data, null));
        }

        public List<String> getNumbers(String entityId, List<DynamicObject> dataList) {
            List<String> numbers = new ArrayList<>(dataList.size());
            for (DynamicObject data : dataList) {
                numbers.add(getNumber(entityId, data));
            }
            return numbers;
        }
    }
}
