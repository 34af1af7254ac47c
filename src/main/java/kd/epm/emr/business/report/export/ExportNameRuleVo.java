/*
 * Pairs one ordered list of naming rule entries with the connector that goes between their values.
 * This is the same shape as either half of ExportFileSettingVO.
 */
package kd.epm.emr.business.report.export;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.io.Serializable;
import java.util.List;

import kd.epm.emr.business.report.serializer.ExportNameRuleVoDeserializer;
import kd.epm.emr.business.report.serializer.ExportNameRuleVoSerializer;
import kd.epm.emr.common.property.EmrPropertyEntry;
import kd.epm.emr.common.report.NameConnectorEnum;
import kd.epm.epbs.common.util.ISupportGZip;

/**
 * Jackson converts this class to and from JSON only through the two named custom classes, not by
 * reading its getters and setters.
 */
@JsonSerialize(using = ExportNameRuleVoSerializer.class)
@JsonDeserialize(using = ExportNameRuleVoDeserializer.class)
public class ExportNameRuleVo implements Serializable, ISupportGZip {

	private static final long serialVersionUID = 7858713665266598059L;

	private List<EmrPropertyEntry> nameRule;

	private NameConnectorEnum connector;

	public List<EmrPropertyEntry> getNameRule() {
		return nameRule;
	}

	public void setNameRule(List<EmrPropertyEntry> nameRule) {
		this.nameRule = nameRule;
	}

	public NameConnectorEnum getConnector() {
		return connector;
	}

	public void setConnector(NameConnectorEnum connector) {
		this.connector = connector;
	}
}
