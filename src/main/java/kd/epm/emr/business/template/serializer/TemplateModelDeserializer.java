/*
 * Reads the whole JSON value into a tree but builds nothing from it: the result is always
 * TemplateModel.getInstance().
 */
package kd.epm.emr.business.template.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.model.TemplateModel;

public class TemplateModelDeserializer extends JsonDeserializer implements ISerializerConstant {

	
	public TemplateModelDeserializer() {
		super();
	}
	
	/**
	 * rootNode is ignored, so any input, even an empty object, yields the same instance.
	 */
	public ITemplateModel readTemplateModel(JsonNode rootNode) {
		ITemplateModel templateModel = TemplateModel.getInstance();
		return templateModel;
	}
	
	@Override
	public Object deserialize(JsonParser jsonParser, DeserializationContext deserializationContext) throws IOException {
		// Reading the tree consumes the entire current value from the parser before the model is
		// returned.
		JsonNode rootNode = jsonParser.getCodec().readTree(jsonParser);
		return readTemplateModel(rootNode);
	}

}
