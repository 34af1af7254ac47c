/*
 * Turns a list of view ids into maps of id, number and name for the matching views in a model
 * cache, leaving out group views.
 */
package kd.epm.emr.business.rules.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.epbs.common.model.bean.ViewBean;
import kd.epm.epbs.common.model.cache.EpbsModelCache;

public class MsServiceControllerHelper {

    public static final Log LOG = LogFactory.getLog(MsServiceControllerHelper.class);

    public MsServiceControllerHelper() {
    }

    public static List<Map<String, Object>> buildViewList(EpbsModelCache modelCache, List<Long> viewIds) {
        // Null or empty input gives an empty list.
        if(viewIds != null && !viewIds.isEmpty()) {
            List<Map<String, Object>> views = new ArrayList<>();
            Iterator<Long> viewIdIterator = viewIds.iterator();

            while(viewIdIterator.hasNext()) {
                Long viewId = viewIdIterator.next();

                // Any error while reading a view, including a null bean from getViewById, is
                // logged as a warning and that id is skipped, so a bad id never aborts the list.
                try {
                    ViewBean viewBean = modelCache.getViewById(viewId);
                    if (viewBean.isGroup()) continue;
                    // A LinkedHashMap keeps the keys in id, number, name order.
                    Map<String, Object> viewMap = new LinkedHashMap<>();
                    viewMap.put("id", viewBean.getId());
                    viewMap.put("number", viewBean.getNumber());
                    viewMap.put("name", viewBean.getNameString());
                    views.add(viewMap);
                } catch (Throwable e) {
                    LOG.warn("view not found, viewId={}", viewId);
                }
            }
            return views;
        } else {
            return new ArrayList<>();
        }
    }
}
