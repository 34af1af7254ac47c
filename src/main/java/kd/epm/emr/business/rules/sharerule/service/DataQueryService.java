/*
 * Contract for a data source. Implementors supply queryData, and the default methods wrap that
 * input into a DataSet through Algo. The no-argument form passes false.
 */
package kd.epm.emr.business.rules.sharerule.service;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Input;

/**
 * 数据查询服务
 */
public interface DataQueryService {
    /**
     * 查询数据
     */
    Input queryData();

    /**
     * 执行单一输入查询
     */
    default DataSet queryDataSet(boolean isStream) {
        // isStream is not used by this default; the input is always wrapped the same way.
        return Algo.create(DataQueryService.class.getName()).createDataSet(queryData());
    }

    /**
     * 执行单一输入查询
     */
    default DataSet queryDataSet() {
        return queryDataSet(false);
    }
}
