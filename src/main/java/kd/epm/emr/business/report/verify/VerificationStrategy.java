package kd.epm.emr.business.report.verify;

import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.olap.VerifyResult;

/**
 * 单元格更新的校验逻辑
 */
public interface VerificationStrategy {

  /**
   * 校验data区域更改的单元格是否合法
   */
  VerifyResult execute();

  /**
   * json更新前校验逻辑，快速拦截不合法的单元格.<br>
   *
   * @param cellValues 待校验的值
   * @param isNeedModify 是否需要修改单元格值
   * @return 校验结果
   */
  DataVerifyResult verifyUpdateValues(List<Map<String, Object>> cellValues, boolean isNeedModify);
}
