/*
 * Holds the key names and type values shared by the pivot payload builder: the header keys
 * dataType, t and i18n, the key for the asynchronous file URL, and the keys under which a
 * PivotModel and its dataset flag are stored.
 */
package kd.epm.emr.business.analysis.pivot.base;

/**
 * pivot 常量
 */
public class PivotConstant {

  // 统一规定的变量属性
  public static final String KEY_DATATYPE = "dataType";
  public static final String KEY_TIME = "t";
  public static final String KEY_I18N = "i18n";
  public static final String KEY_AYNCFILEURL = "ayncFileUrl";
  public  static final String PIVOTMODEL="PivotModel";
  public  static final String HASDATASET="hasDataSet";

  /*
   * 普通属性交互
   */
  public enum PropsDataType {
   PIVOT_TREECLICK_SCHEME,PIVOT_UPDATE,DATA_PIVOTSCHEME_SAVE;
  }

  /**
   * 回调类型
   */
  public enum CallBackType {
   EVENT_PIVOT_SAVE,
   EVENT_PIVOT_STYLE_CONDI_SAVE, EVENT_PIVOT_STYLE_CONDI_QUERY_ALL,
   EVENT_PIVOT_STYLE_CONDI_MODIFY, EVENT_PIVOT_STYLE_CONDI_DELETE
  }

}
