/*
 * Rebuilds a multi-sheet template from JSON. The whole input is read as one tree. Each entry under
 * templateModels is parsed into a per-sheet model by a new TemplateModelDeserializer, and the
 * sheetNames array becomes the sheet name list. Either key may be absent; the model from
 * getInstance is then returned without that part.
 */
package kd.epm.emr.business.template.serializer;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.epm.emr.business.template.ITemplateModel;
import kd.epm.emr.business.template.model.MultiSheetTemplateModel;

public class MultiSheetTemplateModelDeserializer extends JsonDeserializer implements ISerializerConstant{

	@Override
	public Object deserialize(JsonParser jp, DeserializationContext ctxt)
			throws IOException, JacksonException {
		MultiSheetTemplateModel multiSheetTemplateModel = MultiSheetTemplateModel.getInstance();
		JsonNode rootNode = (JsonNode)jp.getCodec().readTree(jp);
        readTemplateModels(rootNode, multiSheetTemplateModel);
        readSheetNames(rootNode, multiSheetTemplateModel);
		return multiSheetTemplateModel;
	}
	private void readSheetNames(JsonNode rootNode,
			MultiSheetTemplateModel multiSheetTemplateModel) {
		// A missing key leaves the sheet names as getInstance supplied them. Jackson's textValue
		// yields null for non-text elements, so such entries become null names.
		if(rootNode == null || rootNode.get(SHEETNAMES) == null){
			return;
		}else{
			List<String> sheetNames = new ArrayList<String>(16);
			Iterator<JsonNode> rowcolnodes = rootNode.get(SHEETNAMES).elements();
	        while (rowcolnodes != null && rowcolnodes.hasNext()) {
	        	sheetNames.add(rowcolnodes.next().textValue());
	        }
	        multiSheetTemplateModel.setSheetNames(sheetNames);
		}
	}
	
    protected void readTemplateModels(JsonNode rootNode, MultiSheetTemplateModel multiSheetTemplateModel){
		if(rootNode==null || rootNode.get("templateModels") == null){
            return;
        }else{
        	// Parsed models are put into the map the model itself returns rather than into a new
        	// map, so entries already there stay unless the JSON has the same sheet name.
        	Map<String,ITemplateModel> templateModels = multiSheetTemplateModel.getTemplateModels();
        	Iterator<Map.Entry<String,JsonNode>> fields = rootNode.get("templateModels").fields();
			while (fields != null && fields.hasNext()) {
				Map.Entry<String,JsonNode> field = fields.next();
				if(field == null){
					continue;
				}
				String sheetName = field.getKey();
				JsonNode jsonNode = field.getValue();
				// A skipped entry simply leaves that sheet without a model.
				if(sheetName == null || jsonNode == null){
					continue;
				}
				templateModels.put(sheetName, new TemplateModelDeserializer().readTemplateModel(jsonNode));
			}
        }
    }
}
