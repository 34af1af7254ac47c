/*
 * Builds a save request that inserts rows into a named business model, which must not be
 * multi-dimensional. buildSaveComInfo drives the work. It first loads bizModelBean from the model
 * cache, which every later step reads. It then rejects multi-dimensional models and checks the
 * column list against the model's fields and must-input fields. Next it converts the source (a
 * comma-separated string, a RelationDataSet or a ScriptCellSet) into rows in column order. Finally
 * it runs dimension, enum and uniqueness validators and wraps the rows in an EmrModelCUDRequest.
 * Each failure throws RuleException with a localized message.
 */
package kd.epm.emr.business.rules.scriptrule.models;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.serviceHelper.model.EmrModelCUDRequest;
import kd.epm.epbs.business.relation.model.RdColumn;
import kd.epm.epbs.business.relation.model.RdRow;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.models.RelationDataSet;
import kd.epm.epbs.business.rules.models.RelationDataSetRow;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.support.validator.DimensionValidator;
import kd.epm.epbs.business.rules.support.validator.EnumFieldValidator;
import kd.epm.epbs.business.rules.support.validator.UniqueFieldsValidator;
import kd.epm.epbs.business.rules.support.validator.Validator;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.BizModelFieldBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.epdm.DataSetRowUtil;

/**
 * Insert函数数据模型
 */
public class InsertFunctionModel {

    /**
     * targetModel is the business-model number looked up in the cache, and insertColumns is a
     * comma-separated list of field numbers. bizModelBean stays null until initRelationModel runs.
     */
    private final String targetModel;
    private final String insertColumns;
    private final Object sourceData;
    private BizModelBean bizModelBean;
	
	public InsertFunctionModel(String targetModel, String insertColumns, Object sourceData) {
		this.targetModel = targetModel;
		this.insertColumns = insertColumns;
		this.sourceData = sourceData;
	}

    /**
     * The order matters: initRelationModel must come first because the check, formatColumns and
     * formatSource all dereference bizModelBean. The returned column list then fixes the order in
     * which source values are mapped.
     */
    public EmrModelCUDRequest buildSaveComInfo(long modelId) {
        initRelationModel(modelId);
        checkRelationModelNumber();
		List<String> columns = formatColumns();
		List<Row> insertRows = formatSource(modelId, columns);
		EmrModelCUDRequest request = new EmrModelCUDRequest(modelId, bizModelBean.getId());
		request.setRows(insertRows);
        return request;
    }

    private void initRelationModel(long modelId) {
        this.bizModelBean = EpbsModelCacheHelper.get(modelId).getBizModelByNum(this.targetModel);
    }
    
    private void checkRelationModelNumber() {
    	if (this.bizModelBean.isMultiModel()) {
    		 throw new RuleException(String.format(ResManager.loadKDString("INSERT函数不支持多维模型“%s”。","InsertFunctionModel_1","epm-emr-business",new Object[0]),this.targetModel));
		}
	}
    
    /**
	 * 校验并转换insertColumns
	 */
    private List<String> formatColumns() {
    	// Columns are trimmed and de-duplicated in first-seen order, so "a, b,a" gives [a, b].
    	// Each one must exist in the model. The resulting order is the order that source values
    	// must follow.
    	String[] split = insertColumns.split(",");
		List<String> formattedColumns = new ArrayList<>();
		
		Set<String> columns = Arrays.stream(split).map(String::trim).collect(Collectors.toCollection(LinkedHashSet::new));
		columns.forEach(field -> {
			checkRelationField(field, bizModelBean);
			formattedColumns.add(field);
				});
		// This runs after every listed column has passed the existence check, so an unknown column
		// is reported before a missing must-input field.
		bizModelBean.getBizModelDimCollection().forEach(o -> {
			if (o.getMustInput()) {
				checkMustInputField(o.getNumber(), columns);
			}
		});
		return formattedColumns;
	}


	private void checkMustInputField(String mustInputField, Set<String> columns) {
		if (!columns.contains(mustInputField)) {
			throw new RuleException(String.format(ResManager.loadKDString("INSERT函数指定的字段列表中未包含目标数据模型必录字段“%s”，请检查输入参数是否正确。","InsertFunctionModel_2","epm-emr-business",new Object[0]),mustInputField));
		}
	}


    private void checkRelationField(String field, BizModelBean bizModelBean) {
    	if(bizModelBean.getBizModelDim(field.trim()) == null) {
    		throw new RuleException(String.format(ResManager.loadKDString("INSERT的“%1$s”字段不在指定模型“%2$s”中。","InsertFunctionModel_3","epm-emr-business",new Object[0]),field,this.targetModel));
    	}
    }
    
    /**
     * pairs and enumPairs collect values from all source rows, so the validators see the whole
     * batch at once. If sourceData matches none of the three types, no validators are added,
     * allMatch over an empty stream is true, and an empty list is returned.
     */
    private List<Row> formatSource(long modelId, List<String> columns) {
    	List<Validator> validators = new ArrayList<>();
    	List<Row> rdRows = new ArrayList<>();
    	List<Pair<String, Object>> pairs = new ArrayList<>();
    	List<Pair<String, Object>> enumPairs = new ArrayList<>();
    	if(this.sourceData instanceof String) {
			// A string source always yields exactly one row. Values are not trimmed. The count is
			// compared after de-duplication, so columns "a,b,a" (two columns) with values "1,2,3"
			// fails with 3 against 2.
			String[] values = ((String) this.sourceData).split(",");
			RowMeta rowMeta = RuleUtil.createRowMeta(this.bizModelBean, columns);
			
			if(values.length != columns.size()) {
				throw new RuleException(String.format(ResManager.loadKDString("INSERT函数指定的值数量“%1$s”与字段数量“%2$s”不匹配，请检查输入参数是否正确。","InsertFunctionModel_4","epm-emr-business",new Object[0]),values.length, columns.size()));
			}
			
			List<Object> row = new ArrayList<>(columns.size());
			for (int i = 0; i < columns.size(); i++) {
				String value = values[i];
				String column = columns.get(i);
				// A nonzero dimension id marks a dimension-backed field, whose value goes to
				// DimensionValidator. ENUMTP fields feed EnumFieldValidator. A field can feed
				// both.
				BizModelFieldBean relationFieldBean = (BizModelFieldBean)this.bizModelBean.getBizModelDim(column);
		        if(relationFieldBean.getDimensionId() != 0L) {
					pairs.add(Pair.onePair(column, value));
				}
		        if(relationFieldBean.getDataType() == BizModelErDataTypeEnum.ENUMTP) {
		        	enumPairs.add(Pair.onePair(column, value));
		        }
				row.add(value);
			}
			// The row meta is built from the bean and the column list, so the row's field order
			// follows columns.
			rdRows.add(DataSetRowUtil.createRow(rowMeta, row.toArray()));
			validators.add(new DimensionValidator(pairs, modelId, this.bizModelBean));
			validators.add(new EnumFieldValidator(enumPairs, modelId, this.bizModelBean));
			validators.add(new UniqueFieldsValidator(rdRows, modelId, this.bizModelBean));
		}

		// 表数据（dataset)
		if(this.sourceData instanceof RelationDataSet) {
			// The row meta is built from the first source row and reused for every row. Source
			// values are mapped by position, not by name: source column i lands in columns.get(i).
			// Each row's column count is checked separately.
			RowMeta rowMeta = null;
			for (RelationDataSetRow next : (RelationDataSet)this.sourceData) {
					RdRow sourceRow = next.getRow();
					if(rowMeta == null) {
						rowMeta = RuleUtil.createRowMeta(sourceRow);
					}
				List<RdColumn> colMetaDatas = sourceRow.getMetaData().getColMetaDatas();
				if(colMetaDatas.size() != columns.size()) {
					throw new RuleException(String.format(ResManager.loadKDString("INSERT函数指定的值数量“%1$s”与字段数量“%2$s”不匹配，请检查输入参数是否正确。","InsertFunctionModel_4","epm-emr-business",new Object[0]), colMetaDatas.size(),columns.size()));
				}
				List<Object> row = new ArrayList<>(columns.size());
				for (int i = 0; i < columns.size(); i++) {
					String column = columns.get(i);
					Object value = sourceRow.getValue(i);
					BizModelFieldBean relationFieldBean = (BizModelFieldBean) this.bizModelBean.getBizModelDim(column);
					if(relationFieldBean.getDimensionId() != 0L) {
						pairs.add(Pair.onePair(column, value));
					}
					if(relationFieldBean.getDataType() == BizModelErDataTypeEnum.ENUMTP) {
						enumPairs.add(Pair.onePair(column, value));
					}
					row.add(value);
				}
				rdRows.add(DataSetRowUtil.createRow(rowMeta, row.toArray()));
			}
			validators.add(new DimensionValidator(pairs, modelId, this.bizModelBean));
			validators.add(new EnumFieldValidator(enumPairs, modelId, this.bizModelBean));
			validators.add(new UniqueFieldsValidator(rdRows, modelId, this.bizModelBean));
		}
		// 表数据（ScriptCellSet)
		if(this.sourceData instanceof ScriptCellSet) {
			for (ScriptCell next : (ScriptCellSet)this.sourceData) {
				Object[] sourceRow = next.getRow();
				// Each cell supplies the row meta of its own set, and values are read by position
				// from the cell's row array.
				RowMeta rowMeta = next.getRowMeta();
				if(rowMeta.getFieldCount() != columns.size()) {
					throw new RuleException(String.format(ResManager.loadKDString("INSERT函数指定的值数量“%1$s”与字段数量“%2$s”不匹配，请检查输入参数是否正确。","InsertFunctionModel_4","epm-emr-business",new Object[0]), rowMeta.getFieldCount(),columns.size()));
				}
				List<Object> rdRow = new ArrayList<>(columns.size());
				for (int i = 0; i < columns.size(); i++) {
					String column = columns.get(i);
					Object value = sourceRow[i];
					IBizModelDim relationFieldBean = this.bizModelBean.getBizModelDim(column);
					if(relationFieldBean.getDimensionId() != 0L) {
						pairs.add(Pair.onePair(column, value));
					}
					if(relationFieldBean.getDataType() == BizModelErDataTypeEnum.ENUMTP) {
						enumPairs.add(Pair.onePair(column, value));
					}
					rdRow.add(value);
				}
				rdRows.add(DataSetRowUtil.createRow(rowMeta, rdRow.toArray()));
			}
			validators.add(new DimensionValidator(pairs, modelId, this.bizModelBean));
			validators.add(new EnumFieldValidator(enumPairs, modelId, this.bizModelBean));
			validators.add(new UniqueFieldsValidator(rdRows, modelId, this.bizModelBean));
		}

		//校验维度、枚举及唯一性
		boolean passed = validators.stream()
				.allMatch(Validator::validate);
		// allMatch stops at the first failing validator. The message comes from the thread-cache
		// entry Validator.Error, with the generic text as the supplier used when no entry exists.
		if(!passed) {
			throw new RuleException((String)ThreadCache.get("Validator.Error", () -> ResManager.loadKDString("校验失败，请检查参数。","InsertFunctionModel_6","epm-emr-business",new Object[0])));
		}

		return rdRows;
	}
}
