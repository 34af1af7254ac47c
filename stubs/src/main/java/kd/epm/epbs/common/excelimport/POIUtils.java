// Stand-in for the host platform: saves workbooks as temp files and sends downloads to the client (recorded).
package kd.epm.epbs.common.excelimport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;

import kd.bos.cache.CacheFactory;
import kd.bos.form.IFormView;
import stubhost.Host;

public class POIUtils {
    public static String writeFile(Workbook workbook, String fileName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        workbook.write(out);
        String name = fileName == null ? "export" : fileName;
        if (!name.toLowerCase().endsWith(".xlsx")) {
            name = name + ".xlsx";
        }
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(name, out.toByteArray(), 7200);
    }

    public static void downloadFile(IFormView view, String url) throws IOException {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("page", view == null ? null : view.getPageId());
        m.put("url", url);
        Host.record("downloads", m);
    }
}
