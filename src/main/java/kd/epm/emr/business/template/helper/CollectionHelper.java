/*
 * Returns either the given list itself or a shallow ArrayList copy, depending on isOriginal.
 */
package kd.epm.emr.business.template.helper;

import java.util.ArrayList;
import java.util.List;

/**
 * <a>集合帮助类</a>
 */
public class CollectionHelper {
    public static List getList(List list, boolean isOriginal){
        if(isOriginal){
            return list;
        }else {
            // A null list fails here with NullPointerException, while the other branch returns
            // null unchanged.
            return new ArrayList<>(list);
        }
    }
}
