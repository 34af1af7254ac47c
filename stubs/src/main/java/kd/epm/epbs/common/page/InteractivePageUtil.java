// Stand-in for the host platform: page ids of the forms a page opened, kept in its page cache per form.
package kd.epm.epbs.common.page;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import com.alibaba.fastjson.JSON;

import kd.bos.form.IPageCache;

public class InteractivePageUtil {

    private static final String KEY = "interactive_pageids_";

    /** Makes a new page id for the form and remembers it. */
    public static String getPageIdAndCache(IPageCache pageCache, String formId) {
        String pageId = formId + "_" + UUID.randomUUID().toString().replace("-", "");
        List<String> ids = new ArrayList<>(getPageId(pageCache, formId));
        ids.add(pageId);
        pageCache.put(KEY + formId, JSON.toJSONString(ids));
        return pageId;
    }

    public static Collection<String> getPageId(IPageCache pageCache, String formId) {
        String ids = pageCache.get(KEY + formId);
        return ids == null ? new ArrayList<>() : JSON.parseArray(ids, String.class);
    }
}
