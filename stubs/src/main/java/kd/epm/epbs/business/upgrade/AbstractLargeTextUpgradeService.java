// Stand-in for the host platform: writes preset large texts. The file list resource names one XML resource a line
// (relative to the list's folder unless it contains a '/'); each XML file holds
// <data entity="ENTITY"><row id="ID" field="FIELD">text</row>...</data>, and every row sets that field of that
// row of the store.
package kd.epm.epbs.business.upgrade;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import kd.epm.epbs.common.IUpgrade;
import kd.epm.epbs.common.util.EpbsOperationResult;
import stubhost.Store;

public abstract class AbstractLargeTextUpgradeService implements IUpgrade {
    public abstract String getFileListPath();

    public abstract ClassLoader getClassLoader();

    @Override
    public EpbsOperationResult excute() {
        String list = read(getFileListPath());
        String folder = getFileListPath().contains("/") ? getFileListPath().substring(0, getFileListPath().lastIndexOf('/') + 1) : "";
        int count = 0;
        for (String line : list.split("\\r?\\n")) {
            String name = line.trim();
            if (name.isEmpty() || name.startsWith("#")) {
                continue;
            }
            count += apply(read(name.contains("/") ? name : folder + name));
        }
        return new EpbsOperationResult<>(true, "", count);
    }

    private int apply(String xml) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = f.newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)));
            Element data = doc.getDocumentElement();
            String entity = data.getAttribute("entity");
            NodeList rows = data.getElementsByTagName("row");
            for (int i = 0; i < rows.getLength(); i++) {
                Element row = (Element) rows.item(i);
                Map<String, Object> values = new LinkedHashMap<>();
                values.put("id", Long.parseLong(row.getAttribute("id").trim()));
                values.put(row.getAttribute("field"), row.getTextContent());
                Store.put(entity, values);
            }
            return rows.getLength();
        } catch (Exception e) {
            throw new IllegalStateException("large text upgrade: " + e.getMessage(), e);
        }
    }

    private String read(String path) {
        try (InputStream in = getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("resource not found: " + path);
            }
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
