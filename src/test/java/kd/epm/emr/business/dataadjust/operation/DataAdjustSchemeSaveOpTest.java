/*
 * Runs the scheme save operation on the schemes in schemesave.json. A valid scheme is saved and
 * touches only the scheme table. Each faulty scheme is refused with its own first error and writes
 * nothing.
 */
package kd.epm.emr.business.dataadjust.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.entity.operate.result.OperationResult;
import stubhost.Store;
import stubhost.op.OperationRunner;

public class DataAdjustSchemeSaveOpTest {
    @Before
    public void load() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/dataadjust/schemesave.json"));
    }

    private static OperationResult save(long id) {
        return OperationRunner.run("save", "emr_dataadjustscheme", Collections.<Object>singletonList(id));
    }

    @Test
    public void savesValidScheme() {
        OperationResult result = save(511L);
        assertTrue(result.isSuccess());
        // Store.changes lists the tables written, and the save wrote only the scheme table.
        assertEquals(Collections.singletonList("emr_dataadjustscheme"), new java.util.ArrayList<>(Store.changes().keySet()));
    }

    @Test
    public void refusesEachFaultWithItsMessage() {
        // Each case pairs a scheme id with its expected first error. The errors are an illegal
        // character in the code, the duplicate code S13, an empty name, an incomplete dimension
        // row, a numeric field given a non-numeric default, and text over 200 characters.
        String[][] cases = {
            {"512", "方案编码只能输入数字、字母、减号和下划线，请修改后重试。"},
            {"513", "已存在编码为“S13”的方案，请调整后再保存。"},
            {"514", "方案名称不能为空。"},
            {"515", "维度/字段设置第1行成员或字段值未填写完整，请填写后保存。"},
            {"516", "默认值设置第1行是数值类型字段，请重新填写。"},
            {"517", "维度/字段设置第1行只能输入最大长度为“200”的字符串，请重新填写。"}};
        for (String[] c : cases) {
            OperationResult result = save(Long.parseLong(c[0]));
            assertFalse(c[0], result.isSuccess());
            assertEquals(c[0], c[1], result.getAllErrorInfo().get(0).getMessage());
        }
        // All six saves failed, so no table was written.
        assertTrue(Store.changes().isEmpty());
    }
}
