package kd.epm.emr.business.report.verify;

import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.business.template.model.ReportContext;
import kd.epm.epbs.business.olap.VerifyResult;

public class VerificationStrategyFactory {

  /**
   * 工厂方法
   *
   * @param ctx         报表上下文
   * @param sm          报表模型管理器
   * @param dsa         数据区域设置
   * @param isClearData 是否清空数据
   * @return 校验策略
   */
  public static VerificationStrategy getStrategy(ReportContext ctx, ISheetManager sm, IDataAreaSetting dsa, boolean isClearData) {
      // A relation area in list mode always gets the list strategy, even when clearing.
      if (dsa.isRelation()) {
          //浮点列表模式的联查控件增加内部的字段校验逻辑
          if (dsa.isRelationListMode()){
              return new RelationListVerificationStrategy(ctx,sm,dsa,isClearData);
          }
          if(!isClearData){ //清空数据的时候不做交叉校验
              return new RelationCrossVerificationStrategy(ctx,sm,dsa,isClearData);
          }
      }
    // When clearing, every other area falls through to the default strategy, because cross and
    // multidimensional checks are skipped.
    if(!isClearData){//清空数据的时候不做多维校验
      return new MDVerificationStrategy(ctx,sm,dsa,isClearData);
    }
    return new DefaultVerificationStrategy(ctx,sm,dsa,isClearData);
  }

  /**
   * 验证数据
   *
   * @param ctx         报表上下文
   * @param sm          报表模型管理器
   * @param dsa         数据区域设置
   * @param isClearData 是否清空数据
   * @return 校验结果
   */
  public static VerifyResult verify(ReportContext ctx, ISheetManager sm, IDataAreaSetting dsa, boolean isClearData) {
    return getStrategy(ctx,sm,dsa,isClearData).execute();
  }

}
