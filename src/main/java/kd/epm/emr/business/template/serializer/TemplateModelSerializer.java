/*
 * Holds a generator, provider and nested SheetSerializer for writing a TemplateModel. serialize
 * writes no output: it only stores the generator and provider and passes them to the
 * SheetSerializer. A null generator or provider, or an object that is not a TemplateModel, makes
 * it return without changing any state.
 */
package kd.epm.emr.business.template.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

import kd.epm.emr.business.template.model.TemplateModel;

public class TemplateModelSerializer extends JsonSerializer implements ISerializerConstant{
	
	private JsonGenerator jsonGenerator;
	SerializerProvider serializerProvider;
	private SheetSerializer sheetSerializer = new SheetSerializer();

	public void setJsonGenerator(JsonGenerator jsonGenerator) {
		this.jsonGenerator = jsonGenerator;
	}
	
	public void setSerializerProvider(SerializerProvider serializerProvider) {
		this.serializerProvider = serializerProvider;
	}

	/**
	 * Uses the fields set by the setters, so those must be called first or the null check makes
	 * this call a no-op.
	 */
	public void serialize(Object obj) throws IOException {
        serialize(obj, jsonGenerator, serializerProvider);
    }
	
    public void serialize(Object obj, JsonGenerator jsonGenerator, SerializerProvider serializerProvider) throws IOException {
    	if(jsonGenerator==null||serializerProvider==null) {
    		return;
    	}
    	if(!(obj instanceof TemplateModel)) {
    		return;
    	}
    	this.jsonGenerator = jsonGenerator;
    	this.serializerProvider = serializerProvider;
    	sheetSerializer.setJsonGenerator(jsonGenerator);
    	sheetSerializer.setSerializerProvider(serializerProvider);
    }
}
