/*
 * Rebuilds an ExportNameRuleVo from the compact JSON that ExportNameRuleVoSerializer writes.
 * deserialize reads the whole object as a tree and hands each element of the "ru" array to
 * readNameRule. readNameRule appends one EmrPropertyEntry per element to the VO's name-rule list.
 * The "co" text is then mapped back through NameConnectorEnum. The entry keys come from the
 * serializer's protected constants, and the literals "ru" and "co" match its EXPORTNAMERULE and
 * CONNECTOR values, so both classes must change together.
 */
package kd.epm.emr.business.report.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import kd.epm.emr.business.report.export.ExportNameRuleVo;
import kd.epm.emr.common.property.EmrPropertyEntry;
import kd.epm.emr.common.report.NameConnectorEnum;

/**
 * @Description : 反序列化 json串为ExportNameRuleVo类
 */
public class ExportNameRuleVoDeserializer extends JsonDeserializer<ExportNameRuleVo> {

    /* (non-Javadoc)
     * @see com.fasterxml.jackson.databind.JsonDeserializer#deserialize(com.fasterxml.jackson.core.JsonParser, com.fasterxml.jackson.databind.DeserializationContext)
     */
    @Override
    public ExportNameRuleVo deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {

        ExportNameRuleVo exportNameRuleVo = new ExportNameRuleVo();
        // The list is created before any input is read, so the result always has a non-null list
        // that readNameRule can append to. When "ru" is absent, the list stays empty.
        exportNameRuleVo.setNameRule(new ArrayList<>(16));
        
        JsonNode node = jp.getCodec().readTree(jp);
        
        // The serializer leaves out "ru" when the rule list is empty, so a missing key is a normal
        // case and not an error.
        JsonNode nameRuleNode = node.get("ru");
        if (null != nameRuleNode) {
        	// Elements are read in array order, so the entries keep the order in which they were
        	// serialized.
        	Iterator<JsonNode> ruleIterator = nameRuleNode.elements();
        	while (ruleIterator != null && ruleIterator.hasNext()) {
        		readNameRule(ruleIterator.next(), exportNameRuleVo);
        	}
        }
        
        JsonNode connectorNode = node.get("co");
        if (null != connectorNode) {
        	exportNameRuleVo.setConnector(NameConnectorEnum.getNameConnectorEnum(connectorNode.textValue()));
        }
        
        return exportNameRuleVo;

    }

	/**
	 * 
	 * @Description 读取nameRule
	 * @param nameRuleNode
	 * @param exportNameRuleVo void
	 */
	private void readNameRule(JsonNode nameRuleNode, ExportNameRuleVo exportNameRuleVo) {
		// Each field is copied only when its key is present, so absent keys leave the new entry's
		// defaults in place. The property-value list starts empty because "pve" is not read here.
		EmrPropertyEntry emrPropertyEntry = new EmrPropertyEntry();
		emrPropertyEntry.setPropertyValueEntries(new ArrayList<>(16));
		if (null != nameRuleNode.get(ExportNameRuleVoSerializer.ID)) {
			// Jackson's longValue() returns 0 for a non-numeric node, so a malformed id becomes 0
			// rather than an exception.
			emrPropertyEntry.setId(nameRuleNode.get(ExportNameRuleVoSerializer.ID).longValue());
		}
		if (null != nameRuleNode.get(ExportNameRuleVoSerializer.NAME)) {
			emrPropertyEntry.setName(nameRuleNode.get(ExportNameRuleVoSerializer.NAME).textValue());
		}
		if (null != nameRuleNode.get(ExportNameRuleVoSerializer.NUMBER)) {
			emrPropertyEntry.setNumber(nameRuleNode.get(ExportNameRuleVoSerializer.NUMBER).textValue());
		}
		if (null != nameRuleNode.get(ExportNameRuleVoSerializer.DSEQ)) {
			// The serializer always writes "seq", so this check normally succeeds for data it
			// produced.
			emrPropertyEntry.setDseq(nameRuleNode.get(ExportNameRuleVoSerializer.DSEQ).intValue());
		}
		if (null != nameRuleNode.get(ExportNameRuleVoSerializer.REFDIMNUMBER)) {
			emrPropertyEntry.setRefDimNumber(nameRuleNode.get(ExportNameRuleVoSerializer.REFDIMNUMBER).textValue());
		}
		if (null != nameRuleNode.get(ExportNameRuleVoSerializer.REFFIELD)) {
			emrPropertyEntry.setRefField(nameRuleNode.get(ExportNameRuleVoSerializer.REFFIELD).textValue());
		}
		//将此项属性存入导出设置
		exportNameRuleVo.getNameRule().add(emrPropertyEntry);
	}
}
