/*
 * Shared string keys and marker values for data queries. The scheme-based fetch uses two column
 * names, one to order rows and one to flag completion, and a finish marker; the other keys name
 * export data and status fields.
 */
package kd.epm.emr.business.analysis.base;

public interface EmrDataQueryConstant {
    //采用获取数据方案的列序号
    String EMR_DATAQUERY_COLUMN_SEQ = "seq";
    //采用获取数据方案检查是否取数完成的列标识
    String EMR_DATAQUERY_COLUMN_FINISH = "is_finish_end";
    //取数完成标记
    String EMR_DATAQUERY_COLUMN_FINISH_RESULT = "1";
    /**
     * 导出的数据json数据
     */
    String EXPORT_DATA = "export_data";
    String PARAMS ="params";
    String HEADERLIST = "headerList";
    String SUCCESS = "success";
    String ISSTOP = "isStop";
    String OVERMAXDATATIP ="overMaxDataTip";
    String URLS = "urls";
    String ERRMESSAGE ="errMessage";
}
