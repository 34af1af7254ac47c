/*
 * Deprecated base-data F7 parameter that replaces both the object and the base-data F7 form ids
 * with this module's forms.
 */
package kd.epm.emr.business.model.f7;

import kd.epm.epbs.business.bd.manage.f7.BaseDataF7Parameter;

/**
 * 描述：基础数据书架F7参数
 */
@Deprecated
public class EmrBaseDataF7Parameter extends BaseDataF7Parameter {

  public String getF7FormId() {
    return "emr_baseobjectf7";
  }

  public String getBaseDataF7FormId() {
    return "emr_basedataf7";
  }
}
