/*
 * Dynamic base-data F7 parameter that supplies this module's own form id.
 */
package kd.epm.emr.business.model.f7;

import kd.epm.epbs.business.bd.manage.f7dy.BaseDataF7DyParameter;

public class EmrBaseDataF7DyParameter extends BaseDataF7DyParameter {

  public String getBaseDataF7FormId() {
    return "emr_basedata_dy_f7";
  }
}
