/*
 * Writes a multi-sheet template as one JSON object holding an optional sheetNames array and a
 * templateModels object keyed by sheet name, which is the shape
 * MultiSheetTemplateModelDeserializer reads. The generator and provider are kept in fields and
 * handed to one shared TemplateModelSerializer. serialize is synchronized because concurrent calls
 * would otherwise overwrite that shared state. An object of any other type is written as an empty
 * object.
 */
package kd.epm.emr.business.template.serializer;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.model.MultiSheetTemplateModel;
import kd.epm.epbs.common.util.CollectionUtils;

public class MultiSheetTemplateModelSerializer extends JsonSerializer implements ISerializerConstant{

	private JsonGenerator jsonGenerator;
	private TemplateModelSerializer templateModelSerializer = new TemplateModelSerializer();
	

	@Override
	public synchronized void serialize(Object o, JsonGenerator jg, SerializerProvider sp)
			throws IOException {
    	this.jsonGenerator = jg;
    	templateModelSerializer.setJsonGenerator(jg);
    	templateModelSerializer.setSerializerProvider(sp);
	    jg.writeStartObject();
	    MultiSheetTemplateModel templateModel = null;
        if(o instanceof MultiSheetTemplateModel){
        	templateModel = (MultiSheetTemplateModel)o;
        	List<String> sheetNames = templateModel.getSheetNames();
        	writeSheetNames(sheetNames);
        	writeTemplateModels(templateModel.getTemplateModels());
        }
        jg.writeEndObject();
	}
	
	private void writeSheetNames(List<String> sheetNames) throws IOException {
		// A null or empty list writes no key at all, which the deserializer treats the same as an
		// absent list.
		if(CollectionUtils.isNotEmpty(sheetNames)){
			jsonGenerator.writeArrayFieldStart(SHEETNAMES);
			for (String name : sheetNames) {
				jsonGenerator.writeString(name);
			}
		    jsonGenerator.writeEndArray();
		}
	}
	
	/**
	 * 写TemplateModels
     */
    protected void writeTemplateModels(Map<String,ITemplateModel> templateModels) throws IOException{
    	if(templateModels!=null){
    		jsonGenerator.writeObjectFieldStart("templateModels");
    		for (Map.Entry<String,ITemplateModel> entry : templateModels.entrySet()) {
    			// Entries with a null key or model are skipped, so they disappear after a round
    			// trip.
    			if(entry.getKey() == null || entry.getValue() == null){
    				continue;
    			}
    			jsonGenerator.writeObjectFieldStart(entry.getKey());
    			// The nested serializer was given jg in serialize, so what it writes lands inside
    			// the object just opened for this sheet.
    			templateModelSerializer.serialize(entry.getValue());
    			jsonGenerator.writeEndObject();
    		}
    		 jsonGenerator.writeEndObject();
    	}
    }
}
