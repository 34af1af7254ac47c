// Stand-in for the host platform: the numbering service.
package kd.bos.coderule.api;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public interface ICodeRuleService {
    boolean isExist(String entityId, DynamicObject data, String orgId);

    CodeRuleInfo getCodeRule(String entityId, DynamicObject data, String orgId);

    /** Whether the number has the rule's form (prefix and serial number). */
    boolean checkNumber(DynamicObject data, String number, CodeRuleInfo rule);

    /** Moves the serial number of the rule up to at least the given value. */
    void updateNumber(CodeRuleInfo rule, String orgId, int serial);

    String getNumber(String entityId, DynamicObject data);

    List<String> getNumbers(String entityId, List<DynamicObject> dataList);
}
