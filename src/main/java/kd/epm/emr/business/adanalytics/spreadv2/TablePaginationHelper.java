/*
 * Static entry points for paging through lists of lists. Each call builds a new
 * TablePaginationGeneric and hands the work to it, so the helper keeps no state between calls.
 */
package kd.epm.emr.business.adanalytics.spreadv2;

import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.adanalytics.spreadv2.utils.TablePaginationGeneric;

public class TablePaginationHelper {
    /**
     * 分页获取
     */
    public static <T> List<List<T>> getPage(List<List<T>> data, int pageSize, int pageIndex) {
        TablePaginationGeneric<T> paginator = new TablePaginationGeneric<>();
        return paginator.getCartesianProductPage(data, pageSize, pageIndex);
    }

    /**
     * 计算总组合数
     */
    public static <T> int calculateTotal(List<List<T>> data) {
        TablePaginationGeneric<T> paginator = new TablePaginationGeneric<>();
        return paginator.calculateTotalCombinations(data);
    }
    /**
     * 获取全部数据（以总组合数作为页大小取第一页）
     * @param data
     * @return
     * @param <T>
     */
    public static <T> List<List<T>> getAllInBatches(List<List<T>> data){
        if(data==null||data.isEmpty()){
            return new ArrayList<>();
        }
        TablePaginationGeneric<T> paginator = new TablePaginationGeneric<>();
        //计算总量
        int total = paginator.calculateTotalCombinations(data);
        if(total<=0){
            return new ArrayList<>();
        }
        return getPage(data, total, 0);
    }


}
