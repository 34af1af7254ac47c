/*
 * Data-model F7 parameter that swaps in this module's list form as its F7 form.
 */
package kd.epm.emr.business.model.f7;

import kd.epm.epbs.business.importscheme.f7.DataModelF7Parameter;

/**
 * 描述：数据模型F7parameter
 */
public class EmrDataModelF7Parameter extends DataModelF7Parameter {

  public String getF7FormId() {
    return "emr_dm_listf7";
  }

}
