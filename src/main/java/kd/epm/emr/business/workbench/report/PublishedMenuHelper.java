/*
 * Resolves published reports in emr_report_publish into data for workbench menus. It finds which
 * publishes the current user may see, builds the JSON parameters a menu entry opens with, gives
 * the display label of a publish source, lists the template ids attached to a publish, and joins
 * cloud, app and menu names into a slash-separated route label. All methods are static and share
 * only the logger. getReportPublishList reads through the business-data cache, the first route
 * builder reads the cloud and app metadata caches, and getTemplateIds queries the database.
 */
package kd.epm.emr.business.workbench.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.epm.emr.business.workbench.category.base.WorkbenchCatalogDisplayTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.JSONUtils;
import kd.epm.epbs.common.util.StringUtils;

public class PublishedMenuHelper {

    /**
     * Watch logger shared by all calls; getReportPublishList starts its watch before the cache
     * load and logs the result count after filtering.
     */
    private static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true, PublishedMenuHelper.class);
    
    /**
     * 只查询传入的appNums下面发布报表的菜单，并按当前用户及其角色过滤
     * @param appNums
     * @return
     */
    public static DynamicObjectCollection getReportPublishList(Set<String> appNums) {
        DynamicObjectCollection col = new DynamicObjectCollection();
        // An empty or null appNums skips the cache load and the role lookup, and the empty
        // collection is returned.
        if(CollectionUtils.isNotEmpty(appNums)) {
            long currUserId = RequestContext.get().getCurrUserId();
            logger.startWatch();
            // Only the fields read below are loaded; users and roles are multi-valued collections
            // whose entries expose the referenced id as fbasedataid.id.
            Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("emr_report_publish", "id,name,source,bizapp.number,bizmenu,bizmenu2,users,roles", new QFilter[] {new QFilter("bizapp.number", "in", appNums)});
            
            if(map != null) {
                // Role ids come back as strings, so the role match below compares with getString
                // while the user match uses getLong.
                Set<String> roleIds = PermissionServiceHelper.getRolesByUser(currUserId);
                
                for (DynamicObject publish : map.values()) {
                    DynamicObjectCollection users = publish.getDynamicObjectCollection("users");
                    DynamicObjectCollection roles = publish.getDynamicObjectCollection("roles");
                    // A publish with any users or roles set is restricted and kept only when the
                    // current user is listed or one of the user's roles is listed. For example,
                    // with users empty, roles [R1] and the user holding {R1, R2}, it matches. A
                    // publish with neither list set is visible to everyone.
                    if(CollectionUtils.isNotEmpty(users)
                            || CollectionUtils.isNotEmpty(roles)) {
                        // The user check runs first, and the else-if means a publish matching both
                        // lists is still added only once.
                        if(CollectionUtils.isNotEmpty(users) 
                            && users.stream().anyMatch(user -> user.getLong("fbasedataid.id") == currUserId)) {
                            col.add(publish);
                        } else if(CollectionUtils.isNotEmpty(roles) 
                            && roles.stream().anyMatch(role -> roleIds.contains(role.getString("fbasedataid.id")))) {
                            col.add(publish);
                        }
                    } else {
                        col.add(publish);
                    }
               }
            }
            logger.info("PublishedMenuHelper.getReportPublishList(" + appNums + ") for user " + currUserId + " returns " + col.size() + " publishes.");
            return col;
        }
        return col;
    }
    
    /**
     * Maps a publish source form id to its display name; only emr_template_query is known, so null
     * and every other source give an empty string.
     */
    public static String getPublishSourceDisp(String source) {
        String sourceDisp = "";
        if(source == null) return sourceDisp;
        switch (source) {
        case "emr_template_query" :
            sourceDisp = WorkbenchCatalogDisplayTypeEnum.REPORTQUERY.getName();
            break;
        default:
            sourceDisp = "";
            break;
        }
        
        return sourceDisp;
    }
    
    /**
     * Builds the JSON parameter string for a published menu entry: publishId and caption are taken
     * only when the object has id and name properties, and fromQuery is always true. For example,
     * id 101 and name Sales give publishId "101", caption "Sales" and fromQuery true. A null
     * object gives null.
     */
    public static String getMenuParams(DynamicObject obj) {
        if(obj != null) {
            Map params = new HashMap<>();
            if(obj.containsProperty("id")) params.put("publishId", obj.getString("id"));
            if(obj.containsProperty("name")) params.put("caption", obj.getString("name"));
            params.put("fromQuery", Boolean.TRUE);
            return JSONUtils.toJson(params);
        }
        return null;
    }
    
    /**
     * Collects the tempbase value from every row the query returns for the publish's
     * temps_entryentiry entries; with no rows the list is empty.
     */
    public static List<Long> getTemplateIds(Long publishId){
        List<Long> templateIds = new ArrayList<>();
        DynamicObjectCollection col = QueryServiceHelper.query("emr_report_publish", "temps_entryentiry.tempbase", new QFilter[] {new QFilter("id","=", publishId)});
        if(CollectionUtils.isNotEmpty(col)) {
            for (DynamicObject item : col) {
                templateIds.add(item.getLong("temps_entryentiry.tempbase"));
            }
        }
        return templateIds;
    }
    
    /**
     * Builds a breadcrumb such as Finance/Reports/Monthly/Detail. A level is added only when its
     * id is non-empty and its lookup gives a name, so missing levels are skipped and never leave
     * empty segments. Menu names are looked up only under a non-empty appId, because menu metadata
     * is resolved per app, and menuId2 only when menuId is also set.
     */
    public static String getPublishRouteDisplay(String cloudId, String appId, String menuId, String menuId2) {
        StringJoiner sj = new StringJoiner("/");
        
        if(StringUtils.isNotEmpty(cloudId)) {
            DynamicObject cloud = BusinessDataServiceHelper.loadSingleFromCache(cloudId, "bos_devportal_bizcloud", "name");
            if(cloud != null) sj.add(cloud.getString("name"));
        }
        if(StringUtils.isNotEmpty(appId)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
            if(appInfo != null) {
                if(appInfo.getName() != null) {
                    sj.add(appInfo.getName().toString());
                }
            }
            if(StringUtils.isNotEmpty(menuId)) {
                AppMenuInfo appMenuInfo = AppMetadataCache.getAppMenuInfo(appId, menuId);
                if(appMenuInfo != null) {
                    if(appMenuInfo.getName() != null) {
                        sj.add(appMenuInfo.getName().toString());
                    }
                }
                if(StringUtils.isNotEmpty(menuId2)) {
                    AppMenuInfo appMenuInfo2 = AppMetadataCache.getAppMenuInfo(appId, menuId2);
                    if(appMenuInfo2 != null) {
                        if(appMenuInfo2.getName() != null) {
                            sj.add(appMenuInfo2.getName().toString());
                        }
                    }
                }
            }
        }
        
        return sj.toString();
    }
    
    /**
     * Builds the same route label from names already resolved into a map, always in the order
     * cloudname, appname, menuname, menuname2. Whether the key is present decides inclusion, not
     * its value, so a null value is appended as the text null.
     */
    public static String getPublishRouteDisplay(Map<String, Object> map) {
        StringJoiner sj = new StringJoiner("/");
        if(map != null) {
            if(map.containsKey("cloudname")) sj.add(map.get("cloudname") + "");
            if(map.containsKey("appname")) sj.add(map.get("appname") + "");
            if(map.containsKey("menuname")) sj.add(map.get("menuname") + "");
            if(map.containsKey("menuname2")) sj.add(map.get("menuname2") + "");
        }
        return sj.toString();
    }
    
    
}
