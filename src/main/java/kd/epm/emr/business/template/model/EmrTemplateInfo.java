/*
 * Presets TemplateInfo to the emr_templateentity data entity and the emr_tplmemberquote
 * member-quote entity.
 */
package kd.epm.emr.business.template.model;

public class EmrTemplateInfo extends TemplateInfo {
	private static final long serialVersionUID = -7815718153662694127L;

	public EmrTemplateInfo() {
		super();
		setDataEntityNumber("emr_templateentity");
		this.memberQuoteEntityNumber = "emr_tplmemberquote";
	}


}
