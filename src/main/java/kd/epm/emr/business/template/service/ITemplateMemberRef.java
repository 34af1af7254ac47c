/*
 * Default helpers for template member reference classes: singleton quote and template services,
 * plus a new template info built by reflection.
 */
package kd.epm.emr.business.template.service;

import java.lang.reflect.ParameterizedType;

import kd.epm.emr.business.template.model.TemplateInfo;
import kd.epm.emr.business.template.service.impl.TemplateMemberQuoteServiceImpl;
import kd.epm.emr.business.template.service.impl.TemplateServiceImpl;
import kd.epm.epbs.common.util.ReflectUtils;

public interface ITemplateMemberRef <T extends TemplateInfo>{
	
	default ITemplateMemberQuoteService getMemberQuoteService() {
		return TemplateMemberQuoteServiceImpl.getInstance();
	}
	
	default ITemplateService getTemplateService() {
		return TemplateServiceImpl.getInstance(null);
	}
	
	default T getTemplateInfo() {
		// Reads the first type argument of the implementing class's direct generic superclass.
		// EmrTemplateMemberRef extends TemplateMemberRef<EmrTemplateInfo>, so this creates a new
		// EmrTemplateInfo. A class whose superclass is not parameterized fails this cast.
		ParameterizedType superClass = (ParameterizedType) this.getClass().getGenericSuperclass();
        return   (T)ReflectUtils.newInstance((Class)superClass.getActualTypeArguments()[0]);
	}
}
