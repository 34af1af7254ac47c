package kd.epm.emr.business.analysis;

import kd.epm.emr.common.report.param.ReportParmProvider;
import kd.epm.epbs.business.paramsetting.ParamSettingServiceHelper;

/**
 * 参数
 */
public class AnalysisParamHelper {

    protected static final String IsShowFarpivot = "IsShowFarpivot";


    /**
     * 允许查询的最大范围
     */
    public static int getMaxRowSize() {
        // Returns the same value as getSheetMaxCellSize. Both read the EMR001 max cell size.
        return ReportParmProvider.getEMR001VO().getMaxCellSize();
    }

    /**
     * 是否显示横向数据预览
     */
    public static boolean isShowFarpivot() {
        return ParamSettingServiceHelper.getBoolean(0L, IsShowFarpivot);
    }

    /**
     * 查询导出允许的数据量
     */
    public static int getDataQueryMaxRowSize(){
       // the parameter's number type is the host's: read it as a Number (other callers take it as Long)
       return ((Number) ParamSettingServiceHelper.getInt(0L, "DataAdjustExportSize")).intValue();
    }


    public static int getSheetMaxCellSize(){
        return ReportParmProvider.getEMR001VO().getMaxCellSize();
    }

}
