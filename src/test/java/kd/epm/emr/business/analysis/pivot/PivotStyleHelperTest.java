/*
 * Checks the two messages the pivot helper builds. A scheme-save message carries only the scheme
 * id. An update message leaves the model out of its body and points through ayncFileUrl to a temp
 * file that holds the model as JSON. The test reads that file back through the common temp-file
 * cache and compares it with the message.
 */
package kd.epm.emr.business.analysis.pivot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.epm.emr.business.analysis.pivot.dto.PivotModel;

public class PivotStyleHelperTest {
    @Test
    public void messagesCarryTheSchemeOrTheModelInATempFile() {
        assertEquals(Long.valueOf(7L), PivotStyleHelper.pivotSchemeSave(7L).getLong("schemeId"));

        PivotModel model = new PivotModel();
        PivotStyleHelper.setStyleData(model, "{\"fields\": {\"rows\": [\"Entity\"]}}");
        // A style string with fields but no config leaves getFields null. The next call adds
        // config, and the Entity row field then appears in the temp file.
        assertNull(model.getFields());
        PivotStyleHelper.setStyleData(model, "{\"fields\": {\"rows\": [\"Entity\"]}, \"config\": {\"total\": true}}");
        JSONObject sent = PivotStyleHelper.pivotUpdate(model);
        assertNull(sent.get("PivotModel"));
        String url = sent.getString("ayncFileUrl");
        url = url.substring(0, url.indexOf('?')); // the session ticket the helper appends
        InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
        // The \A delimiter makes the Scanner return the whole stream as one token, so the complete
        // file is parsed as a single JSON object.
        JSONObject file = JSON.parseObject(new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A").next());
        assertEquals(sent.getString("dataType"), file.getString("dataType"));
        assertEquals("Entity", file.getJSONObject("PivotModel").getJSONObject("fields").getJSONArray("rows").getString(0));
        // For this model the file records hasDataSet as -1.
        assertEquals(Long.valueOf(-1L), file.getLong("hasDataSet"));
    }
}
