/*
 * Writes an ExportNameRuleVo as a compact JSON object with short keys, which the deserializer in
 * the same package reads back. serialize opens the object and writes the "ru" array only when the
 * rule list is not empty, emitting each entry through writePropertyEntry. It then writes the
 * connector's code under "co" when a connector is set. The class can run as a Jackson serializer
 * or on its own: the setters store a generator and provider, and the one-argument serialize uses
 * them, so setJsonGenerator must be called first.
 */
package kd.epm.emr.business.report.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import kd.epm.emr.business.report.export.ExportNameRuleVo;
import kd.epm.emr.common.property.EmrPropertyEntry;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.StringUtils;

/**
 * @Description : 序列化 ExportNameRuleVo类为json串
 */
public class ExportNameRuleVoSerializer extends JsonSerializer<ExportNameRuleVo> {

	/**
	 * This is only read by the one-argument serialize and stays null until setJsonGenerator is
	 * called.
	 */
	private JsonGenerator jsonGenerator;
	SerializerProvider serializerProvider;

	/**
	 * These keys are the wire format shared with ExportNameRuleVoDeserializer. Renaming one makes
	 * JSON that was stored earlier unreadable for that field.
	 */
	protected static final String ID = "id";
	//导出文件名集合
	protected static final String EXPORTNAMERULE = "ru";
	protected static final String NAME = "na";
	protected static final String NUMBER = "nu";
	protected static final String DSEQ = "seq";
	protected static final String REFDIMNUMBER = "rdn";
	protected static final String REFFIELD = "rf";
	
	//分隔符
	protected static final String CONNECTOR = "co";
	
	protected static final String PROPERTYVALUEENTRIES = "pve";
	protected static final String PROPID = "pid";
	protected static final String PROPNUM = "pn";


	protected static final String SCOPE = "sc";
	protected static final String FILTERCONDITION = "fc";

	public void setJsonGenerator(JsonGenerator jsonGenerator) {
		this.jsonGenerator = jsonGenerator;
	}

	public void setSerializerProvider(SerializerProvider serializerProvider) {
		this.serializerProvider = serializerProvider;
	}

	/**
	 * This delegates with the stored generator and provider, so output goes wherever the last
	 * setJsonGenerator pointed.
	 */
	public void serialize(ExportNameRuleVo exportNameRuleVo) throws IOException {
		serialize(exportNameRuleVo, jsonGenerator, serializerProvider);
	}

	@Override
	public void serialize(ExportNameRuleVo exportNameRuleVo, JsonGenerator jsonGenerator,
			SerializerProvider serializerProvider) throws IOException {
		jsonGenerator.writeStartObject();
		//存入命名规则属性
		if (CollectionUtils.isNotEmpty(exportNameRuleVo.getNameRule())) {
			// An empty rule list writes no "ru" key at all, and deserialize then yields an empty
			// list, so the round trip holds.
			jsonGenerator.writeArrayFieldStart(EXPORTNAMERULE);
			for (EmrPropertyEntry property : exportNameRuleVo.getNameRule()) {
				writePropertyEntry(property, jsonGenerator);
			}
			jsonGenerator.writeEndArray();
		}
		//存入分隔符
		if (null != exportNameRuleVo.getConnector()) {
			// Only the enum's code is stored, and deserialize turns it back through
			// NameConnectorEnum.getNameConnectorEnum.
			jsonGenerator.writeStringField(CONNECTOR, exportNameRuleVo.getConnector().getCode());
		}
		jsonGenerator.writeEndObject();
	}

	private void writePropertyEntry(EmrPropertyEntry property, JsonGenerator jsonGenerator) throws IOException {
		jsonGenerator.writeStartObject();
	
		// An entry without an id simply has no "id" key, and the deserializer then leaves its id
		// unset.
		if (null != property.getId()) {
			jsonGenerator.writeNumberField(ID, property.getId().longValue());
		}
		// Empty strings are left out just like nulls, so after a round trip an empty name comes
		// back as whatever a fresh EmrPropertyEntry holds.
		if (StringUtils.isNotEmpty(property.getName())) {
			jsonGenerator.writeStringField(NAME, property.getName());
		}
		if (StringUtils.isNotEmpty(property.getNumber())) {
			jsonGenerator.writeStringField(NUMBER, property.getNumber());
		}
		// The sequence is written every time, even when it is zero, so every serialized entry
		// carries "seq".
		jsonGenerator.writeNumberField(DSEQ, property.getDseq());
		if (StringUtils.isNotEmpty(property.getRefDimNumber())) {
			jsonGenerator.writeStringField(REFDIMNUMBER, property.getRefDimNumber());
		}
		if (StringUtils.isNotEmpty(property.getRefField())) {
			jsonGenerator.writeStringField(REFFIELD, property.getRefField());
		}
		jsonGenerator.writeEndObject();
	}

}
