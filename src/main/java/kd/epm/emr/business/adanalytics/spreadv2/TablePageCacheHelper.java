/*
 * Keeps table paging state in a form page cache under three key families: one paging record per
 * page id, one member list per page id and field, and one page-wide row list. Paging records and
 * field lists are stored as JSON via fastjson, and row lists via SerializationUtils. Each clear
 * method gathers every key that starts with its prefix and removes them, and clear runs all three
 * clear methods. A null cache turns every call into a no-op or an empty result.
 */
package kd.epm.emr.business.adanalytics.spreadv2;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.util.StringUtils;
import kd.epm.emr.business.adanalytics.dto.spreadv2.TablePageInfo;
import kd.epm.epbs.common.util.LongUtil;

/**
 * 分页信息缓存
 */
public class TablePageCacheHelper {

    /**
     * A full key is this prefix plus the page id, for example adanalytics_page_12.
     */
    protected static final String KEY_PAGE_PRE = "adanalytics_page_";
    /**
     * A full key is this prefix, the page id, an underscore and the field number, for example
     * adanalytics_field_member_12_A.
     */
    protected static final String KEY_FIELD_MEMBER_PRE = "adanalytics_field_member_";
    protected static final String KEY_CELLMEMBER = "adanalytics_cellmember";

    /**
     * 清除所有记录
     * @param pageCache
     */
    public static void clear(IPageCache pageCache){
        if(pageCache==null){
            return;
        }
        clearPageList(pageCache);
        clearMemberList(pageCache);
        clearCellMemberList(pageCache);
    }

    //############页面分页信息缓存############——begin
    public static TablePageInfo getPageInfo(IPageCache pageCache, Long pageId){
        if(pageCache==null){
            return null;
        }
        String key = KEY_PAGE_PRE + pageId;
        String data = pageCache.get(key);
        if(StringUtils.isEmpty(data)){
            return null;
        }
        return JSON.parseObject(data, TablePageInfo.class);
    }
    public static void setPageInfo(IPageCache pageCache, TablePageInfo pageInfo){
        if(pageCache==null){
            return;
        }
        // Records whose id LongUtil.isvalidLong rejects are not stored, so getPageInfo can never
        // find them.
        if(pageInfo==null|| !LongUtil.isvalidLong(pageInfo.getPageId())){
            return;
        }
        String key = KEY_PAGE_PRE + pageInfo.getPageId();
        pageCache.put(key, JSON.toJSONString(pageInfo));
    }
    public static void clearPageList(IPageCache pageCache){
        if(pageCache==null){
            return;
        }
        //直接移除整行
        List<String> memberKeys = pageCache.getAll().keySet().stream().filter(m -> m.startsWith(KEY_PAGE_PRE)).collect(Collectors.toList());
        for (String key : memberKeys){
            pageCache.remove(key);
        }
    }
    //############页面分页信息缓存############——end
    //############未展开字段成员缓存############——begin
    public static void clearMemberList(IPageCache pageCache, Long pageId){
        if(pageCache==null){
            return;
        }
        if(!LongUtil.isvalidLong(pageId)){
            return;
        }
        //直接移除整行
        List<String> memberKeys = pageCache.getAll().keySet().stream().filter(m -> m.startsWith(KEY_FIELD_MEMBER_PRE+pageId+"_")).collect(Collectors.toList());
        for (String key : memberKeys){
            pageCache.remove(key);
        }
    }
    public static void setMemberList(IPageCache pageCache, Long pageId, String fieldNumber, List<String> memberList){
        if(pageCache==null){
            return;
        }
        if(!LongUtil.isvalidLong(pageId)){
            return;
        }
        if(StringUtils.isEmpty(fieldNumber)){
            return;
        }
        String key = KEY_FIELD_MEMBER_PRE+pageId+"_"+fieldNumber;
        // A null or empty list removes the key instead of storing an empty array, so reading it
        // back gives a new empty list.
        if(memberList==null||memberList.size()==0){
            pageCache.remove(key);
        }else {
            pageCache.put(key, JSON.toJSONString(memberList));
        }
    }
    /**
     * Each invalid input and each missing key gives a new, modifiable empty list rather than null.
     */
    public static List<String> getMemberList(IPageCache pageCache, Long pageId, String fieldNumber){
        if(pageCache==null){
            return new ArrayList<>(1);
        }
        if(!LongUtil.isvalidLong(pageId)){
            return new ArrayList<>(1);
        }
        if(StringUtils.isEmpty(fieldNumber)){
            return new ArrayList<>(1);
        }
        String key = KEY_FIELD_MEMBER_PRE+pageId+"_"+fieldNumber;
        String data = pageCache.get(key);
        if(StringUtils.isEmpty(data)){
            return new ArrayList<>(1);
        }
        return JSON.parseArray(data,String.class);
    }
    /**
     * Unlike the overload that takes a page id, this removes field lists for every page.
     */
    public static void clearMemberList(IPageCache pageCache){
        if(pageCache==null){
            return;
        }
        //直接移除整行
        List<String> memberKeys = pageCache.getAll().keySet().stream().filter(m -> m.startsWith(KEY_FIELD_MEMBER_PRE)).collect(Collectors.toList());
        for (String key : memberKeys){
            pageCache.remove(key);
        }
    }
    //############未展开字段成员缓存############——end
    //############未展开成员缓存############——begin
    public static void setCellMemberList(IPageCache pageCache, List<List<String>> rowCaches){
        if(pageCache==null){
            return;
        }
        // As with field lists, an empty input deletes the entry rather than storing an empty
        // value.
        if(rowCaches==null||rowCaches.size()==0){
            pageCache.remove(KEY_CELLMEMBER);
        }else {
            pageCache.put(KEY_CELLMEMBER, SerializationUtils.toJsonString(rowCaches));
        }
    }
    public static List<List<String>> getCellMemberList(IPageCache pageCache){
        if(pageCache==null){
            return new ArrayList<>(1);
        }
        String data = pageCache.get(KEY_CELLMEMBER);
        if(StringUtils.isEmpty(data)){
            return new ArrayList<>(1);
        }
        // The stored text is read back as a raw List; the types of its elements depend on what
        // SerializationUtils rebuilds.
        return SerializationUtils.fromJsonString(data, List.class);
    }
    public static void clearCellMemberList(IPageCache pageCache){
        if(pageCache==null){
            return;
        }
        pageCache.remove(KEY_CELLMEMBER);
    }
    //############未展开成员缓存############——end

}
