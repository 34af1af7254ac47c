/*
 * Serializable, GZip-capable holder for the rows loaded by the last automatically floating fetch.
 * It holds the row metadata of that result set and a map from each row's data id to its values.
 * `ReportDataRefreshServiceImpl` reads it back from the page cache.
 */
package kd.epm.emr.business.report.model;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.epm.epbs.common.util.ISupportGZip;

/**
 *
 * 上层联查：用于缓存上一次报表取数的时候自动变化行加载得到的数据记录
 *
 * 数据结构：
 *      数据Id：底层数据Id，比如日期、组织等，用来唯一标识数据行
 *      数据Object[] : 底层取数的返回结果  row指定下标的数据值
 */

public class AutoFloatResultInfo implements Serializable, ISupportGZip {
    private static final long serialVersionUID = 4378442783996621768L;

    // rs 数据结构，作为增补字段合并展现数据的dsMetaData
    private RowMeta rsMetaData = null;

    // 自动变化行记录缓存值
    private Map<Long, Object[]> autoFloatValues = new HashMap<>(16);


    public AutoFloatResultInfo(){

    }

    public AutoFloatResultInfo(RowMeta rsMetaData, Map<Long, Object[]> autoFloatValues) {
        this.rsMetaData = rsMetaData;
        this.autoFloatValues = autoFloatValues;
    }

    public RowMeta getRsMetaData() {
        return rsMetaData;
    }

    public void setRsMetaData(RowMeta rsMetaData) {
        this.rsMetaData = rsMetaData;
    }

    public Map<Long, Object[]> getAutoFloatValues() {
        return autoFloatValues;
    }

    public void setAutoFloatValues(Map<Long, Object[]> autoFloatValues) {
        this.autoFloatValues = autoFloatValues;
    }
}
