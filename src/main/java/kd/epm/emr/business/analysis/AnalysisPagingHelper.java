/*
 * Builds a full-length row list so that a client-side pager shows the current page at its real
 * position. Without page info, each row's value list is returned as is. With page info, empty rows
 * fill the earlier pages and single-"" placeholder rows fill the rest of the total.
 */
package kd.epm.emr.business.analysis;

import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.analysis.dto.AnalysisDataResult;
import kd.epm.emr.business.analysis.dto.AnalysisPageInfo;

public class AnalysisPagingHelper {

    public static List<List<Object>> createPagingData(AnalysisDataResult dataResult){

        AnalysisPageInfo pageInfo = dataResult.getPageInfo();

        if (pageInfo == null){ //不分页
            List<List<Object>> rows = new ArrayList<>(dataResult.getRows().size());
            dataResult.getRows().forEach(row -> {
                rows.add(row.getValueList());
            });
            return rows;
        }

        //分页的数据模拟
        List<List<Object>> rows = new ArrayList<>(pageInfo.getTotal());
        // Example with total 25, page size 10 and current page 2: one earlier page, so 10 empty
        // lists are added first.
        int preSize = pageInfo.getCurrPage() - 1;
        if(preSize > 0){ //前置数据模拟
            for(int i=0; i<preSize; i++){
                for(int j=0; j<pageInfo.getPageSize(); j++){
                    rows.add(new ArrayList<>());
                }
            }
        }

        for(int j=0; j<dataResult.getRows().size(); j++){
            rows.add(dataResult.getRows().get(j).getValueList());
        }

        // Continuing the example: 25 - 2*10 = 5 placeholder rows follow the real rows, making 25
        // rows if page 2 was full.
        int lastSize = pageInfo.getTotal() - pageInfo.getCurrPage() * pageInfo.getPageSize();
        if (lastSize > 0){//后置数据模拟
            // One placeholder list instance is added for every trailing row, so all of them share
            // it.
            List<Object> mockdata = new ArrayList<>(1);
            mockdata.add("");
            for (int j=0; j<lastSize; j++){
                rows.add(mockdata);
            }
        }

        return rows;
    }

}
