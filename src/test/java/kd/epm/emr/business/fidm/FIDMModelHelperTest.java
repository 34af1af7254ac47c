/*
 * Checks what FIDM reads from the model fixtures: the model list, whether a model id belongs to
 * it, and mock data listing a model's business models, their fields and the members of each
 * dimension. It also checks default members and member lookup by number for one business model.
 * Model 2 is not in the list, and its mock data carries no model.
 */
package kd.epm.emr.business.fidm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

import kd.epm.emr.business.fidm.dto.ModelMockData;
import stubhost.Store;

public class FIDMModelHelperTest {
    @Test
    public void modelListAndMockDataComeFromTheModel() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/model.json"));
        Store.load(Paths.get("src/test/resources/fidm/model.json"));
        // With false the list holds only M001.
        assertEquals(Arrays.asList("M001"), FIDMModelHelper.getModelList(false).stream().map(m -> m.getNumber()).collect(Collectors.toList()));
        assertTrue(FIDMModelHelper.isInFIDMModelId(1L));
        assertFalse(FIDMModelHelper.isInFIDMModelId(2L));

        ModelMockData mock = FIDMModelHelper.createMockData(1L);
        assertEquals(Arrays.asList("BM01", "BM02"), mock.getBizModels().stream().map(b -> b.getNumber()).collect(Collectors.toList()));
        assertEquals(Arrays.asList("Entity", "Scenario", "remark", "amount"),
                mock.getFieldMaps().get("BM02").stream().map(f -> f.getNumber()).collect(Collectors.toList()));
        // Dimension 101 of model 1 contributes seven members to the mock data.
        assertEquals(7, mock.getDimMaps().get(101L).size());
        assertEquals(Arrays.asList("EntityNone", "Actual"), FIDMFieldHelper.getDefaultMembers(1L, 402L).stream()
                .map(m -> m.getNumber()).collect(Collectors.toList()));
        // E02 is found by number within business model 402's dimension 101 and resolves to member
        // id 1004.
        assertEquals(Long.valueOf(1004L), FIDMFieldHelper.getMemberByNumber(1L, 402L, 101L, "E02").getId());
        assertEquals(null, FIDMModelHelper.createMockData(2L).getModel());
    }
}
