/*
 * Resolves import scheme 641 to the url stored with its attachment, using only the importscheme
 * fixture.
 */
package kd.epm.emr.business.importscheme;

import static org.junit.Assert.assertEquals;

import java.nio.file.Paths;

import org.junit.Test;

import stubhost.Store;

public class ImportSchemeHelperTest {

    @Test
    public void urlOfTheSchemesFirstAttachment() {
        Store.clear();
        Store.load(Paths.get("src/test/resources/importscheme/scheme.json"));
        assertEquals("/emr/imports/map.xlsx", ImportSchemeHelper.queryFullUrlById(641L));
    }
}
