/*
 * Binds the add-view-dimension operation to EmrTemplateInfo.
 */
package kd.epm.emr.business.template.service;

import kd.epm.emr.business.template.model.EmrTemplateInfo;

public class EmrTemplateAddViewDimOp extends TemplateAddViewDimOp<EmrTemplateInfo> {

}
