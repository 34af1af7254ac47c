/*
 * Supplies share factor data and the largest count of factor details in any one group for the
 * current execution logic.
 */
package kd.epm.emr.business.rules.sharerule.service;

import kd.bos.algo.Algo;
import kd.bos.algo.CustomizedInput;
import kd.bos.algo.DataSet;

/**
 * 分摊因子接口类 提供分摊因子的查询服务
 *
 */
public interface ShareRuleFactor {

  /**
   * The input is closed by try-with-resources once the DataSet has been created from its iterator
   * and row metadata.
   */
  default DataSet queryShareFactorDataSet() {
    try (CustomizedInput customizedInput = queryShareFactorDataInput()) {
      return Algo.create(ShareRuleFactor.class.getName())
          .createDataSet(customizedInput.createIterator(), customizedInput.getRowMeta());
    }
  }


  CustomizedInput queryShareFactorDataInput();

  /**
   * 返回当前执行逻辑最大分组分摊因子明细数
   *
   * @return 最大分组因子明细数
   */
  int getMaxGroupFactorCount();

}
