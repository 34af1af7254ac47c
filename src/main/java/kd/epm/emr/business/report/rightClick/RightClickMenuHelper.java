/*
 * Reads the visible right-click menu rows from emr_report_rightclickmenu, turns them into a cached
 * menu tree plus a lookup by menu number, and registers that tree as spreadsheet context-menu
 * items. Every item key is the menu number with EXT_MENU_SUFFIX in front, and invokeMethod strips
 * that prefix again when a click arrives. A menu with a loaded action class is then routed to the
 * plugin's commonCallPluginMethod. Otherwise a plugin method named after the menu number is
 * called. The list and map cache entries are filled together by initMenuInfosFromDB, and
 * resetMenuInfoCache clears both.
 */
package kd.epm.emr.business.report.rightClick;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.emr.business.spread.SpreadEasyInvoker;
import kd.epm.epbs.common.cache.helper.GlobalCacheServiceHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.ThrowableHelper;
import kd.sdk.epm.emr.model.CellInfoParameter;
import kd.sdk.epm.emr.report.IReportExtAction;

import org.apache.commons.beanutils.MethodUtils;

/**
 * 右键数据库配置菜单处理帮助类
 * 
 */
public class RightClickMenuHelper {
	private static Log log = LogFactory.getLog(RightClickMenuHelper.class);
	
	/**
	 * Put before every configured menu number when it is registered, so invokeMethod can tell
	 * configured menus apart from ordinary plugin method names.
	 */
	public static final String EXT_MENU_SUFFIX = "ext_";
	public static final String COMMON_CALL_PLUGIN_METHOD = "commonCallPluginMethod";
	/**
	 * The list entry holds only root menus, with their children attached. The map entry holds
	 * every visible menu keyed by its number.
	 */
	public static final String CACHE_RIGHTCLICKMENUINFO_LIST_KEY = "getMenuInfosFromDBList";
	public static final String CACHE_RIGHTCLICKMENUINFO_MAP_KEY = "getMenuInfosFromDBMap";
	public static final String UNIT_EXT_DATA_TRACE = EXT_MENU_SUFFIX + "ext_data_trace";
	
	
	/**
	 * For example, "ext_trace" becomes "trace". If the menu "trace" has an action class, the call
	 * becomes plugin.commonCallPluginMethod("trace"). Otherwise plugin.trace(args) is called with
	 * the original args. Names without the prefix, or a null name, go through unchanged.
	 */
	public static void invokeMethod(AbstractFormPlugin plugin, String methodName, Object args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		if (methodName != null && methodName.startsWith(EXT_MENU_SUFFIX)) {
			methodName = methodName.substring(EXT_MENU_SUFFIX.length());
			Class<? extends IReportExtAction> actionClass = getActionClass(methodName);
			if(actionClass != null) {
				args = methodName;
				methodName = COMMON_CALL_PLUGIN_METHOD;
			}
		}
		
		MethodUtils.invokeMethod(plugin, methodName, args);
	}

	/**
	 * A new action instance is created with its no-arg constructor on each call. Any failure in
	 * construction or in execute is logged at info level and swallowed, so the caller never sees
	 * it. Nothing happens when uTraceName has no action class.
	 */
	public static void execute(IFormView formView, IPageCache pageCache, CellInfoParameter parameter, String uTraceName){
		Class<? extends IReportExtAction> actionClass = getActionClass(uTraceName);
		if(actionClass != null){
			try{
				IReportExtAction o = actionClass.getDeclaredConstructor().newInstance();
				o.execute(formView,pageCache,parameter);
			}catch(Exception e){
				log.info("RightClickMenuHelper execute error:" + ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 50));
			}
		}
	}
	
	/**
	 * Returns null for an unknown number, for a row with a blank class path, or for a class that
	 * failed to load.
	 */
	public static Class<? extends IReportExtAction> getActionClass(String uTraceName){
		Class<? extends IReportExtAction> reportActionClass = null;
		if(getMenuInfoMap() != null){
			RightClickMenuInfo menuInfo = getMenuInfoMap().get(uTraceName);
			if(menuInfo != null){
				reportActionClass = menuInfo.getActionClass();
			}
		}
		return reportActionClass;
	}

	@SuppressWarnings("unchecked")
	public static Map<String,RightClickMenuInfo> getMenuInfoMap(){
		// The load runs first because the loader is what puts the map entry in the cache.
		// getIfPresent can still return null, and getActionClass checks for that.
		initMenuInfosFromDB();
		return (Map<String,RightClickMenuInfo>) GlobalCacheServiceHelper.getCommonCache().getIfPresent(CACHE_RIGHTCLICKMENUINFO_MAP_KEY);
	}
	
	public static void resetMenuInfoCache(){
		GlobalCacheServiceHelper.getCommonCache().invalidateByKeys(new String[]{CACHE_RIGHTCLICKMENUINFO_LIST_KEY,CACHE_RIGHTCLICKMENUINFO_MAP_KEY});
	}
	
	public static List<RightClickMenuInfo> initMenuInfosFromDB(){
		// The loader runs only when the list key is missing from the common cache. As a side
		// effect it also stores the number map under the second key.
		return (List<RightClickMenuInfo>)GlobalCacheServiceHelper.getOrLoadFromCommonCache(CACHE_RIGHTCLICKMENUINFO_LIST_KEY,()->{
			
			List<RightClickMenuInfo> menuInfos = new ArrayList<>(16);
			Map<String, RightClickMenuInfo> menuInfoMap = new HashMap<>(16);
			// Insertion order follows the query's sort by sequence, so roots and children come out
			// in sequence order.
			Map<Long, RightClickMenuInfo> menuInfoIdMap = new LinkedHashMap<>(16);
			
			
			// Hidden rows (ishide true) are left out entirely, both from the tree and from the
			// number map.
			try(DataSet dataSet = QueryServiceHelper.queryDataSet(
					"initMenuInfosFromDB",
					"emr_report_rightclickmenu",
					"id,name,number,parent.id,classpath,sequence",
					new QFilter("ishide", "=", false).toArray(),
					"sequence")){
				while(dataSet.hasNext()){
					Row row = dataSet.next();
					RightClickMenuInfo menuInfo = new RightClickMenuInfo(row.getString("name"),row.getString("number"),row.getLong("parent.id"),row.getLong("id"));
					String classpath = row.getString("classpath");
					// If the class cannot be loaded, the error is only logged. The menu is still
					// kept, with no action class, so a click on it falls back to a plugin method
					// named after its number.
					try{
						if(StringUtils.isNotBlank(classpath)){
							menuInfo.setActionClass((Class<IReportExtAction>) Class.forName(classpath));
						}
					}catch (Throwable e){
						log.info("initMenuInfosFromDB not find class ："+ ThrowableHelper.generateFirstThreadCauseMessageInfo(e, 50));
					}
					// A duplicate number keeps the later row in this map, while the id map still
					// holds both rows.
					menuInfoMap.put(menuInfo.getMenuNum(),menuInfo);
					menuInfoIdMap.put(menuInfo.getMenuId(),menuInfo);
				}
			}

			GlobalCacheServiceHelper.getCommonCache().put(CACHE_RIGHTCLICKMENUINFO_MAP_KEY,menuInfoMap);
			
			// A menu with an empty parent id becomes a root. Any other menu is attached to its
			// parent. If the parent is not among the loaded rows, for example because it is
			// hidden, the menu drops out of the tree but stays reachable by number.
			for (RightClickMenuInfo menuInfo : menuInfoIdMap.values()) {
				if (IDUtils.isEmptyObj(menuInfo.getParentId())) {
					menuInfos.add(menuInfo);
				}else{
					RightClickMenuInfo parent = menuInfoIdMap.get(menuInfo.getParentId());
					if(parent != null){
						parent.addChild(menuInfo);
					}
				}
			}
			return menuInfos;
		});
	}


	/**
	 * Adds one context-menu entry per root menu. Nothing is added when no visible root exists.
	 */
	public static void addExtContextMenuItems(SpreadEasyInvoker easyInvoker) {
		List<RightClickMenuInfo> menuInfos= initMenuInfosFromDB();
		if(CollectionUtils.isNotEmpty(menuInfos)){
			menuInfos.forEach(m -> addOneContextMenuItems(m,easyInvoker));
		}
	}

	public static void addOneContextMenuItems( RightClickMenuInfo menuInfo,SpreadEasyInvoker easyInvoker ) {
		// A menu without children becomes a flat menu item. Keys always carry the prefix so clicks
		// are routed through invokeMethod.
		if(menuInfo.getChildren().isEmpty()){
			easyInvoker.addContextMenuItem(EXT_MENU_SUFFIX+menuInfo.getMenuNum(),menuInfo.getMenuName(), new String[] { "viewport" });
		}else {
			addSubContextMenuItems(menuInfo, easyInvoker);
		}
	}

	/**
	 * Only the direct children become submenu entries, and their own children are not rendered.
	 * The parent's key carries the prefix as well.
	 */
	public static void addSubContextMenuItems(RightClickMenuInfo menuInfo,SpreadEasyInvoker easyInvoker) {
		List<Map<String, Object>> subMenuItems = new ArrayList<>(16);
		menuInfo.getChildren().forEach(m-> {
			SpreadEasyInvoker.addContextSubMenuItem(EXT_MENU_SUFFIX + m.getMenuNum(), m.getMenuName(), new String[]{ "viewport" }, subMenuItems);
		});
		if(CollectionUtils.isNotEmpty(subMenuItems)){
			easyInvoker.addContextMenuItemAndSubMenu(EXT_MENU_SUFFIX + menuInfo.getMenuNum(),menuInfo.getMenuName(), new String[]{"viewport"}, subMenuItems);
		}
	}



}
