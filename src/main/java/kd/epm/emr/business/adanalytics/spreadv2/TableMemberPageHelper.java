/*
 * Creates a paging record for a table view, stores it in the page cache, answers whether a page is
 * the last or holds all rows, and saves the member values of each field for a page. Paging records
 * and per-field member lists are written through TablePageCacheHelper under the page id, so
 * resetTablePageInfo and cacheTablePageInfo must run before the cacheMemberData overloads can key
 * anything to that page. Row-level member lists go into one page-wide cache entry that is not tied
 * to any page id.
 */
package kd.epm.emr.business.adanalytics.spreadv2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IPageCache;
import kd.epm.emr.business.adanalytics.dto.spread.CellMember;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableExpandNode;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TablePageInfo;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TableRCMember;
import kd.epm.epbs.common.util.GlobalIdUtil;
import kd.epm.epbs.common.util.StringUtils;

public class TableMemberPageHelper {

    /**
     * 重置分页信息
     * @param pageSize 页大小
     * @param isExpand 是否展开
     * @return
     */
    public static TablePageInfo resetTablePageInfo(int pageSize, boolean isExpand){
        if(pageSize<=0){
            return null;
        }
        TablePageInfo pageInfo = new TablePageInfo(GlobalIdUtil.genGlobalLongId(), pageSize, 0, 0, isExpand);
        return pageInfo;
    }

    /**
     * A null record is skipped, and TablePageCacheHelper also skips a record whose id is not a
     * valid long.
     */
    public static void cacheTablePageInfo(IPageCache pageCache, TablePageInfo pageInfo){
        if(pageInfo!=null) {
            TablePageCacheHelper.setPageInfo(pageCache, pageInfo);
        }
    }

    /**
     * 是否为最后一页
     * @param pageInfo
     * @return
     */
    public static boolean isLastPage(TablePageInfo pageInfo){
        if(pageInfo==null|| pageInfo.getPageSize()<=0|| pageInfo.getTotalCount()<=0){
            return true;
        }
        return (pageInfo.getPageIndex() + 1) * pageInfo.getPageSize() >= pageInfo.getTotalCount();
    }

    /**
     * Uses the same fallbacks as isLastPage; otherwise a size of 50 holds all rows when the total
     * is 40 but not when it is 60.
     */
    public static boolean isConstainAllData(TablePageInfo pageInfo){
        if(pageInfo==null|| pageInfo.getPageSize()<=0|| pageInfo.getTotalCount()<=0){
            return true;
        }
        return pageInfo.getPageSize()>= pageInfo.getTotalCount();
    }

    /**
     * 缓存切片成员
     * @param pageCache
     * @param fieldMemberMaps
     * @param fieldNumbers 用于按照预设字段顺序保存
     */
    public static void cacheMemberData(IPageCache pageCache, TablePageInfo pageInfo, Map<String, TableRCMember> fieldMemberMaps, List<String> fieldNumbers){
        if(pageCache==null){
            return;
        }
        if(pageInfo==null){
            return;
        }
        //fieldNumbers 用于按照预设字段顺序保存
        if(fieldNumbers==null||fieldNumbers.size()==0){
            return;
        }
        // Removes field-member entries for every page, not only this one, before writing.
        TablePageCacheHelper.clearMemberList(pageCache);//清空缓存
        //按照字段顺序存储
        for(String fieldNumber : fieldNumbers){
            // Fields are written in the order of fieldNumbers; a field absent from the map gets no
            // entry, and an empty member list ends up with no key.
            TableRCMember find = fieldMemberMaps.get(fieldNumber);
            if(find!=null){
                TablePageCacheHelper.setMemberList(pageCache, pageInfo.getPageId(),fieldNumber, find.getMembers());
            }
        }
    }

    /**
     * 缓存切片成员
     * @param pageCache
     * @param pageInfo
     * @param fieldNumbers 用于按照预设字段顺序保存
     * @param currentCells 当前递归缓存成员
     * @param currentFieldNumber 当前递归所在字段编码
     * @param childrenNodes 当前递归字段当前成员中依次加载后的子节点组
     */
    public static void cacheMemberData(IPageCache pageCache, TablePageInfo pageInfo, List<String> fieldNumbers,
                                       CellMember[] currentCells, String currentFieldNumber, List<TableExpandNode> childrenNodes){
        if(pageCache==null){
            return;
        }
        if(pageInfo==null){
            return;
        }
        if(StringUtils.isEmpty(currentFieldNumber)){
            return;
        }
        if(childrenNodes==null||childrenNodes.size()==0){
            return;
        }
        //现场加工缓存
        Map<String, List<String>> fieldMemberMaps = new LinkedHashMap<>(fieldNumbers.size());
        for (int i=0;i<fieldNumbers.size();i++){
            String fieldNumber = fieldNumbers.get(i);
            List<String> valList = new ArrayList<>(1);
            if(fieldNumber.equalsIgnoreCase(currentFieldNumber)){
                valList = new ArrayList<>(childrenNodes.size());
                for (TableExpandNode node : childrenNodes){
                    valList.add(node.getMember().getNumber());
                }
            }else{
                Object val = currentCells[i].getSourceVal();
                // A null source value is stored as an empty string, so the field still has a
                // one-item list and keeps its key.
                valList.add(val==null?"":val.toString());
            }

            fieldMemberMaps.put(fieldNumber, valList);
        }

        //写缓存
        TablePageCacheHelper.clearMemberList(pageCache, pageInfo.getPageId());//清空缓存
        //按照字段顺序存储
        for(Map.Entry<String, List<String>> entry : fieldMemberMaps.entrySet()){
            TablePageCacheHelper.setMemberList(pageCache, pageInfo.getPageId(),entry.getKey(), entry.getValue());
        }
    }

    public static void cacheCellMemberData(IPageCache pageCache, List<List<String>> rowCaches){
        if(pageCache==null){
            return;
        }
        TablePageCacheHelper.setCellMemberList(pageCache,rowCaches);
    }
    public static List<List<String>> getCellMemberData(IPageCache pageCache){
        if(pageCache==null){
            return new ArrayList<>(1);
        }
        // Returns an empty list when there is no cache; otherwise the helper returns an empty list
        // when nothing is stored.
        return TablePageCacheHelper.getCellMemberList(pageCache);
    }

}
