/*
 * Builds the initial payload for a card trace view from serialized link parameters. It takes the
 * first link entry, resolves the model and business model from the model cache, and fills a
 * CardDataDTO with a measure and a data locator. For multidimensional models the locator carries
 * dimension members; for relation or extended multi models it carries fields. The generation type
 * is filled in last by running a detail query over the finished card. The public helpers format
 * metric values and look up members or dimensions once a locator exists.
 */
package kd.epm.emr.business.cardtrace;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.cardtrace.dto.BaseInfoDTO;
import kd.epm.emr.business.cardtrace.dto.CardDataDTO;
import kd.epm.emr.business.cardtrace.dto.DataLocatorDTO;
import kd.epm.emr.business.cardtrace.dto.DimensionInfoDTO;
import kd.epm.emr.business.cardtrace.dto.FieldInfoDTO;
import kd.epm.emr.business.cardtrace.dto.MeasureValueDTO;
import kd.epm.emr.business.cardtrace.dto.TraceDetailResultDTO;
import kd.epm.emr.business.cardtrace.query.CardTraceQueryContext;
import kd.epm.emr.business.cardtrace.query.CardTraceQueryServiceImpl;
import kd.epm.emr.business.datatrace.DataTraceDimensionInfo;
import kd.epm.emr.business.datatrace.DataTraceLinkParams;
import kd.epm.emr.business.report.helper.CondFilterHelper;
import kd.epm.emr.business.template.areasetting.FieldScope;
import kd.epm.emr.common.util.TypeUtils;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.BizModelErDataTypeEnum;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.EnumValueBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsEnumCache;
import kd.epm.epbs.common.model.cache.EpbsEnumCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.DateTimeUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.ObjectSerialUtil;
import kd.epm.epbs.common.util.OlapDateUtils;
import kd.epm.epbs.common.util.StringUtils;

public class CardTraceInitDataBuilder {
    /**
     * Shared by every static method; only build writes to it here, logging the whole result map.
     */
    protected final static WatchLogger logger = EpbsLogFactory.getWatchLogInstance(true, CardTraceInitDataBuilder.class);

    /**
     * All members are static, so the private constructor only blocks instantiation.
     */
    private CardTraceInitDataBuilder() {
    }

    /**
     * The returned map always holds "event" = "init". "dto" and "measureNumber" are added only
     * when params is non-null and yields a non-empty list. Only the first link entry is used, so a
     * null params string gives a map with just the event key.
     */
    public static HashMap<String, Object> build(Long modelId, String params) {
        HashMap<String, Object> data = new HashMap<>();
        data.put("event", "init");
        if (params != null) {
            // Expects params to carry a serialized List of DataTraceLinkParams; the cast is
            // unchecked, so elements of another type fail only when get(0) is used.
            List<DataTraceLinkParams> linkParams = (List<DataTraceLinkParams>) ObjectSerialUtil.deSerializedBytes(params);
            if (CollectionUtils.isNotEmpty(linkParams)) {
                CardDataDTO cardData = buildCardDataDTO(modelId, linkParams.get(0));
                // DisableCircularReferenceDetect writes repeated DTO references in full instead of
                // fastjson "$ref" placeholders, and WriteDateUseDateFormat writes Date fields as
                // formatted text rather than epoch milliseconds.
                String jsonString = JSON.toJSONString(cardData,
                        SerializerFeature.DisableCircularReferenceDetect,
                        SerializerFeature.WriteDateUseDateFormat
                );
                data.put("dto", jsonString);
                // The measure stays null when the link has no measures, so measureNumber is only
                // sometimes present.
                if (cardData.getMeasure() != null) {
                    data.put("measureNumber", cardData.getMeasure().getNumber());
                }
            }
        }
        logger.info("CardTrace--> CardTraceInitDataBuilder build data: " + data);
        return data;
    }

    /**
     * Model and business model info are always set. Measure, locator and generation type are set
     * only when the link carries at least one measure. Both the model cache and the business model
     * must resolve, because their getters are called without null checks.
     */
    public static CardDataDTO buildCardDataDTO(Long modelId, DataTraceLinkParams linkParams) {
        // 创建CardDataDTO对象
        CardDataDTO cardData = new CardDataDTO();

        // 获取模型缓存
        EpbsModelCache modelCache = EpbsModelCacheHelper.get(modelId);

        // 设置模型基本信息
        cardData.setModel(new BaseInfoDTO(modelId,
                modelCache.getModel().getShowNumber(),
                modelCache.getModel().getNameString()));

        // 设置模型信息
        cardData.setModel(new BaseInfoDTO(modelId,
                modelCache.getModel().getShowNumber(),
                modelCache.getModel().getNameString()));

        // isRelation picks the locator shape for every dimension below: true builds FieldInfoDTO
        // entries, false builds DimensionInfoDTO members.
        BizModelBean bmb = modelCache.getBizModelById(linkParams.getBizModelId());
        boolean isRelation = bmb.isRelationModelOrExtMultiModel();
        // Keyed by dimension or field number; it resolves the keys from both input sources and
        // later fixes the order of the locator entries.
        Map<String, IBizModelDim> dimMap = bmb.getBizModelDimMap();
        // 设置业务模型信息
        cardData.setBizModel(new BaseInfoDTO(bmb.getId(),
                bmb.getNumber(),
                bmb.getNameString()));

        // 处理度量数据
        List<DataTraceLinkParams.Measure> measureList = linkParams.getMeasureList();
        // Only the first measure is read; any further measures in the list are ignored.
        if (CollectionUtils.isNotEmpty(measureList)) {
            DataTraceLinkParams.Measure measure = measureList.get(0);
            MeasureValueDTO measureValueDTO = getMeasureValueDTO(bmb, measure);
            cardData.setMeasure(measureValueDTO);

            // 构建数据定位器
            List<DimensionInfoDTO> lstDimension = new ArrayList<>(16);
            List<FieldInfoDTO> lstFields = new ArrayList<>(16);
            if (measure != null) {
                // 处理维度信息
                if (MapUtils.isNotEmpty(measure.getCommonMemberMap())) {
                    // Keys are dimension numbers. A value is null, a member number, or for
                    // relation models any field value or FieldScope. Keys missing from dimMap are
                    // skipped.
                    measure.getCommonMemberMap().forEach((k, v) -> {
                        IBizModelDim bizModelDim = dimMap.get(k);
                        if (bizModelDim == null) {
                            return;
                        }
                        // 非透视表时跳过度量维度
                        if (bizModelDim.isMetric()
                                && !Boolean.TRUE.equals(linkParams.getPivotTable())) {
                            return;
                        }
                        // A null value becomes a field flagged false in both model kinds. In a
                        // non-relation model it only matters when no dimension member ends up in
                        // the locator.
                        if (v == null) {
                            lstFields.add(
                                    new FieldInfoDTO(bizModelDim.getId(), bizModelDim.getNumber(), bizModelDim.getNameString(), false)
                            );
                            return;
                        }
                        MemberBean mb = null;
                        // In non-relation models only String values are resolved as member
                        // numbers. An unknown member or a non-String value is dropped without any
                        // entry.
                        if (isRelation) {
                            lstFields.add(buildFieldInfo(bizModelDim, v, modelId));
                        } else if (v instanceof String) {
                            mb = bizModelDim.getMember((String)v);
                            if (mb != null) {
                                DimensionInfoDTO dimMemInfo =
                                        new DimensionInfoDTO(mb.getId(), mb.getNumber(), mb.getNameString(),
                                                !mb.isLeaf(), mb.getLevel());
                                dimMemInfo.setDimension(
                                        new BaseInfoDTO(bizModelDim.getId(), bizModelDim.getNumber(), bizModelDim.getNameString())
                                );
                                lstDimension.add(dimMemInfo);
                            }
                        }
                    });
                }
            }

            // Trace infos are a second source and append to the same lists after the common
            // members. buildDimensions and buildFields keep the last entry per number, so a trace
            // entry overrides a common-member entry for the same dimension. The list must not be
            // null.
            linkParams.getDataTraceDimensionInfos().forEach(dimInfo -> {
                if (isRelation) {
                    // Relation models match the trace entry by field number; the member reference
                    // inside it is resolved by buildFieldInfoFromTrace.
                    IBizModelDim bizModelDim = dimMap.get(dimInfo.getFieldNum());
                    if (bizModelDim != null) {
                        FieldInfoDTO fieldInfo = buildFieldInfoFromTrace(dimInfo, bizModelDim, dimMap, modelId);
                        if (fieldInfo != null) {
                            lstFields.add(fieldInfo);
                        }
                    }
                } else {
                    IBizModelDim bizModelDim;
                    // Non-relation models need both a known dimension number and a non-null member
                    // id. The member is then looked up by id through the thread cache rather than
                    // through the dimension bean.
                    if ((bizModelDim = dimMap.get(dimInfo.getDimNum())) != null && IDUtils.isNotNull(dimInfo.getMemberId())) {
                        MemberBean memBean = EpbsThreadCache.findMemberBeanById(modelId, dimInfo.getDimNum(), dimInfo.getMemberId());
                        if (memBean != null) {
                            DimensionInfoDTO dimMemInfo =
                                    new DimensionInfoDTO(memBean.getId(), memBean.getNumber(), memBean.getNameString(),
                                            !memBean.isLeaf(), memBean.getLevel());
                            dimMemInfo.setDimension(
                                    new BaseInfoDTO(bizModelDim.getId(), bizModelDim.getNumber(), bizModelDim.getNameString())
                            );
                            lstDimension.add(dimMemInfo);
                        }
                    }
                }
            });

            DataLocatorDTO locator = new DataLocatorDTO();
            // Dimension members take priority. Fields are used only when no member was collected,
            // and with neither the locator is stored empty.
            if (CollectionUtils.isNotEmpty(lstDimension)) {
                locator.setDimensions(buildDimensions(dimMap, lstDimension));
            } else if (CollectionUtils.isNotEmpty(lstFields)) {
                locator.setFields(buildFields(dimMap, lstFields));
            }
            cardData.setDataLocator(locator);
            // The generation type is fetched last because fetchGenType queries with the complete
            // model, business model, measure and locator.
            if (measureValueDTO != null) {
                measureValueDTO.setGenType(fetchGenType(cardData));
            }
        }

        return cardData;
    }

    /**
     * 获取填数类型
     */
    public static EventTypeEnum fetchGenType(CardDataDTO cardData) {
        if (cardData == null ||
                cardData.getModel() == null ||
                cardData.getBizModel() == null ||
                cardData.getMeasure() == null ||
                cardData.getDataLocator() == null) {
            return EventTypeEnum.D7;
        }
        CardTraceQueryContext ctx = new CardTraceQueryContext(cardData.getModel().getId(), cardData.getBizModel().getId(), cardData.getMeasure().getNumber());
        ctx.setQueryType("queryDetail");
        ctx.setDataLocatorDTO(cardData.getDataLocator());
        CardTraceQueryServiceImpl traceQueryService = new CardTraceQueryServiceImpl(ctx);
        TraceDetailResultDTO detail = traceQueryService.getTraceDetail();
        if (detail != null && detail.getTraceInfo() != null) {
            EventTypeEnum eventType = detail.getTraceInfo().getEventType();
            return eventType != null ? eventType : EventTypeEnum.D7;
        }
        return EventTypeEnum.D7;
    }

    /**
     * Returns one entry per business model dimension, in dimMap's iteration order. Supplied
     * members fill their own dimension, and every other dimension gets a placeholder with flag
     * false and level 0. From and Route dimensions get no placeholder, but a supplied member for
     * them is kept. For example, with keys A, B and a Route dimension C and only a member for B
     * supplied, the result is a placeholder for A followed by B's member. Supplied members whose
     * dimension is not in dimMap are dropped.
     */
    public static List<DimensionInfoDTO> buildDimensions(Map<String, IBizModelDim> dimMap, List<DimensionInfoDTO> dimensions) {
        if (dimMap == null || dimensions == null) {
            return null;
        }
        Map<String, DimensionInfoDTO> dimensionMap = new HashMap<>(dimensions.size());
        for (DimensionInfoDTO dimension : dimensions) {
            // Every DTO must carry its dimension; both builders above always set it. A duplicate
            // dimension number keeps the last DTO.
            dimensionMap.put(dimension.getDimension().getNumber(), dimension);
        }
        List<DimensionInfoDTO> buildDimensions = new ArrayList<>(dimMap.size());
        for (Map.Entry<String, IBizModelDim> entry : dimMap.entrySet()) {
            DimensionInfoDTO dto = dimensionMap.get(entry.getKey());
            if (dto != null) {
                buildDimensions.add(dto);
            } else {
                IBizModelDim dim = entry.getValue();
                // 跳过来源维度和路径维度
                if (dim.getDimType() == DimTypeEnum.From || dim.getDimType() == DimTypeEnum.Route)  continue;

                buildDimensions.add(new DimensionInfoDTO(dim.getId(), dim.getNumber(), dim.getNameString(), false, 0));
            }
        }
        return buildDimensions;
    }

    /**
     * Works like buildDimensions but keys by field number and flags placeholders true. Metric
     * dimensions are skipped only as placeholders, so a supplied metric field, such as a
     * null-valued one in a pivot table, stays in the list.
     */
    public static List<FieldInfoDTO> buildFields(Map<String, IBizModelDim> dimMap, List<FieldInfoDTO> fields) {
        if (dimMap == null || fields == null) {
            return null;
        }
        Map<String, FieldInfoDTO> fieldInfoDTOMap = new HashMap<>(fields.size());
        for (FieldInfoDTO field : fields) {
            fieldInfoDTOMap.put(field.getNumber(), field);
        }
        List<FieldInfoDTO> buildFields = new ArrayList<>(dimMap.size());
        for (Map.Entry<String, IBizModelDim> entry : dimMap.entrySet()) {
            FieldInfoDTO dto = fieldInfoDTOMap.get(entry.getKey());
            if (dto != null) {
                buildFields.add(dto);
            } else {
                // 指标维度不构建和展示
                if (entry.getValue().isMetric())  continue;

                IBizModelDim dim = entry.getValue();
                buildFields.add(new FieldInfoDTO(dim.getId(), dim.getNumber(), dim.getNameString(), true));
            }
        }
        return buildFields;
    }

    /**
     * A dimension bean plus a String value means the field references a dimension member. The
     * member part is left unset when the number does not resolve. Any other combination stores the
     * raw value through setFieldValue.
     */
    private static FieldInfoDTO buildFieldInfo(IBizModelDim bizModelDim, Object v, Long modelId) {
        FieldInfoDTO fieldInfo = createBaseFieldInfo(bizModelDim);
        DimensionBean dimBean = bizModelDim.getDimensionBean();
        if (dimBean != null && v instanceof String) {
            fieldInfo.setRefDimension(new BaseInfoDTO(dimBean.getId(), dimBean.getNumber(), dimBean.getNameString()));
            MemberBean mb = bizModelDim.getMember((String)v);
            if (mb != null) {
                fieldInfo.setRefDimensionMember(new DimensionInfoDTO(mb.getId(), mb.getNumber(), mb.getNameString(),
                        !mb.isLeaf(), mb.getLevel()));
            }
        } else {
            setFieldValue(fieldInfo, bizModelDim, v, modelId);
        }
        return fieldInfo;
    }

    /**
     * There are three outcomes. A member reference is built when the trace has a dimension number
     * and member id. A plain value or scope is built when either exists. Null is returned
     * otherwise, and the caller then drops the entry.
     */
    private static FieldInfoDTO buildFieldInfoFromTrace(DataTraceDimensionInfo dimInfo,
                                                        IBizModelDim bizModelDim,
                                                        Map<String, IBizModelDim> dimMap,
                                                        Long modelId) {
        FieldInfoDTO fieldInfo = createBaseFieldInfo(bizModelDim);
        if (dimInfo.getDimNum() != null && IDUtils.isNotNull(dimInfo.getMemberId())) {
            // The reference dimension is looked up by the trace's dimension number, which can
            // differ from the field number that produced bizModelDim.
            IBizModelDim refBizModelDim = dimMap.get(dimInfo.getDimNum());
            if (refBizModelDim != null) {
                fieldInfo.setRefDimension(new BaseInfoDTO(refBizModelDim.getId(),
                        refBizModelDim.getNumber(), refBizModelDim.getNameString()));
                MemberBean memBean = EpbsThreadCache.findMemberBeanById(modelId, dimInfo.getDimNum(), dimInfo.getMemberId());
                if (memBean != null) {
                    fieldInfo.setRefDimensionMember(new DimensionInfoDTO(memBean.getId(), memBean.getNumber(),
                            memBean.getNameString(), !memBean.isLeaf(), memBean.getLevel()));
                }
                // Returning only inside this check means a dimension number absent from dimMap
                // falls through to null without trying the value branch.
                return fieldInfo;
            }
        } else if(dimInfo.getFieldValue() != null || dimInfo.getFieldScope() != null) {
            // 空或者有值的
            setFieldValue(fieldInfo, bizModelDim, dimInfo.getFieldValue() != null? dimInfo.getFieldValue(): dimInfo.getFieldScope(), modelId);
            return fieldInfo;
        }
        return null;
    }

    private static FieldInfoDTO createBaseFieldInfo(IBizModelDim bizModelDim) {
        return new FieldInfoDTO(bizModelDim.getId(), bizModelDim.getNumber(), bizModelDim.getNameString());
    }

    /**
     * The value type code is always written before branching, so getDataType must not return null
     * for this dimension.
     */
    private static void setFieldValue(FieldInfoDTO fieldInfo, IBizModelDim bizModelDim, Object value, Long modelId) {
        BizModelErDataTypeEnum dataType = bizModelDim.getDataType();
        fieldInfo.setValueType(dataType.getCode());
        // A scope value keeps its readable text from CondFilterHelper for display and its JSON for
        // later queries. It is expandable only when the scope is a sum.
        if (value instanceof FieldScope) {
            //范围类型
            FieldScope fs = (FieldScope)value;
            fieldInfo.setValue(CondFilterHelper.transScopeInfo(fs));
            fieldInfo.setFieldScope(fs.toJson());
            fieldInfo.setCanExpand(fs.isSum());
            return;
        }

        //其他的普通维度
        setSimpleFieldValue(fieldInfo, bizModelDim, value, modelId, dataType);
    }

    /**
     * A null value clears value and display and marks the field expandable; no other branch here
     * sets the expand flag.
     */
    private static void setSimpleFieldValue(FieldInfoDTO fieldInfo, IBizModelDim bizModelDim, Object value, Long modelId, BizModelErDataTypeEnum dataType) {
        if (value == null) {
            fieldInfo.setValue(null);
            fieldInfo.setValueDisp(null);
            fieldInfo.setCanExpand(true);
            return;
        }
        // 处理枚举值
        if (BizModelErDataTypeEnum.ENUMTP == dataType && IDUtils.isNotNull(bizModelDim.getEnumId())) {
            EpbsEnumCache enumCache = EpbsEnumCacheHelper.get(modelId, bizModelDim.getEnumId());
            if (enumCache != null) {
                // Enum values are looked up by their string form. A missing cache or value leaves
                // the display text unset while the value is still stored.
                EnumValueBean enumValueBean = enumCache.getEnumValue(value.toString());
                if (enumValueBean != null) {
                    fieldInfo.setValueDisp(enumValueBean.getNameString());
                }
            }
            fieldInfo.setValue(value.toString());
        } else if (dataType == BizModelErDataTypeEnum.DATETIME) {
            // 处理时间类型
            String convertedDate = null;
            if (value instanceof Date) {
                convertedDate = DateTimeUtils.format((Date)value);
            } else if (value instanceof String) {
                convertedDate = value.toString();
            }
            fieldInfo.setValue(convertedDate);
            fieldInfo.setValueDisp(convertedDate);
        } else {
            // 其他类型直接设置值
            fieldInfo.setValue(value.toString());
        }
    }


    /**
     * Multidimensional non-extended models always report the fixed "FMONEY" currency measure with
     * a localized name. Other models copy the measure number and fill id, name and type only when
     * a metric field with that number exists, so an unmatched number yields a DTO holding only the
     * number.
     */
    public static MeasureValueDTO getMeasureValueDTO(BizModelBean bmb, DataTraceLinkParams.Measure measure) {
        if (bmb == null || measure == null) {
            return null;
        }

        MeasureValueDTO measureValueDTO = new MeasureValueDTO();

        if (bmb.isMultiAndNotExtModel()) {
            measureValueDTO.setNumber("FMONEY");
            // ResManager resolves the localized text by resource key and project, with the given
            // Chinese text as the default.
            measureValueDTO.setName(ResManager.loadKDString("金额", "CardTraceInitDataBuilder_1", "epm-emr-business", new Object[0]));
            measureValueDTO.setMeasureType(BizModelErDataTypeEnum.CURRENCY.name());
            // 设置原始值和格式化值
            if (measure.getMeasureValue() != null) {
                measureValueDTO.setValue(TypeUtils.convert2OriginalValue(BizModelErDataTypeEnum.CURRENCY, measure.getMeasureValue()));
                measureValueDTO.setFormattedValue(formatMeasureValue(measure.getMeasureValue(), BizModelErDataTypeEnum.CURRENCY));
            }
        } else {
            measureValueDTO.setNumber(measure.getMeasureNumber());
            // The first metric field with a matching number wins; null fields and fields without
            // numbers are skipped.
            bmb.getMetricFields().stream().filter(f -> f != null && f.getNumber() != null && f.getNumber().equals(measure.getMeasureNumber())).findFirst().ifPresent(f -> {
                measureValueDTO.setId(f.getId());
                measureValueDTO.setName(f.getNameString());
                if (f.getDataType() != null) {
                    measureValueDTO.setMeasureType(f.getDataType().name());
                    // 设置原始值和格式化值
                    if (measure.getMeasureValue() != null) {
                        // Raw and formatted values are set only when the field has a data type and
                        // the link carries a value.
                        measureValueDTO.setValue(TypeUtils.convert2OriginalValue(f.getDataType(), measure.getMeasureValue()));
                        measureValueDTO.setFormattedValue(formatMeasureValue(measure.getMeasureValue(), f.getDataType()));
                    }
                }
            });
        }
        return measureValueDTO;
    }

    /**
     * 格式化度量值，根据度量类型进行格式化
     * @param value 原始值
     * @param dataType 数据类型
     * @return 格式化后的值
     */
    private static String formatMeasureValue(Object value, BizModelErDataTypeEnum dataType) {
        // Null formats to an empty string, not to "null".
        if (value == null) {
            return "";
        }

        try {
            // A currency value goes through BigDecimal and "#,##0.00", so 1234567.891 becomes
            // "1,234,567.89". DecimalFormat rounds HALF_EVEN by default, so 0.125 becomes "0.12".
            // Non-numeric text throws, which the catch turns into value.toString().
            if (dataType == BizModelErDataTypeEnum.CURRENCY) {
                // 货币类型，格式化为两位小数和千分位分隔符
                BigDecimal decimalValue = new BigDecimal(value.toString());
                DecimalFormat formatter = new DecimalFormat("#,##0.00");
                return formatter.format(decimalValue);
            } else if (dataType == BizModelErDataTypeEnum.DATETIME) {
                // 日期时间类型，格式化为标准日期时间格式
                return DateTimeUtils.format(OlapDateUtils.getDate(value));
            }
        } catch (Exception e) {
            // 格式化失败，返回原始值的字符串形式
            return value.toString();
        }

        // 默认情况下，返回原始值的字符串形式
        return value.toString();
    }

    /**
     * 从数据行中获取指定指标的格式化值
     * @param row 数据行
     * @param metricNum 指标编码
     * @param bizModel 业务模型
     * @return 格式化后的指标值，如果指标为空或不存在则返回空字符串
     */
    public static String getFormattedMetricValue(Row row, String metricNum, BizModelBean bizModel) {
        // 参数校验
        if (row == null || StringUtils.isBlank(metricNum) || bizModel == null) {
            return "";
        }

        // 获取指标值
        Object value = row.get(metricNum);
        // A column that is present but null formats to an empty string, the same as a missing
        // metric number.
        if (value == null) {
            return "";
        }

        // 获取指标数据类型
        IBizModelDim bizModelDim = bizModel.getBizModelDim(metricNum);
        // An unknown metric or one without a data type falls back to plain toString. Known types
        // go through the same rules as measure formatting.
        BizModelErDataTypeEnum dataType = (bizModelDim != null) ? bizModelDim.getDataType() : null;
        if (dataType == null) {
            return value.toString();
        }
        // 格式化指标值
        return formatMeasureValue(value, dataType);
    }

    /**
     * 从数据定位器中获取指定字段的成员信息
     * 根据业务模型类型（多维或关系模型）选择从维度信息或字段信息中获取成员
     *
     * @param bizModel 业务模型
     * @param dataLocatorDTO 数据定位器
     * @param fieldNum 字段编码
     * @return 维度成员信息，如果未找到则返回null
     */
    public static DimensionInfoDTO getDimensionInfoDTO(BizModelBean bizModel, DataLocatorDTO dataLocatorDTO, String fieldNum) {
        if (bizModel == null || dataLocatorDTO == null || StringUtils.isBlank(fieldNum)) {
            return null;
        }
        // 针对多维模型的处理
        if (bizModel.isMultiAndNotExtModel()) {
            // Multidimensional non-extended models search the locator's dimension members by
            // dimension number. Other models search fields by field number and return that field's
            // referenced member.
            return dataLocatorDTO.getDimensions().stream()
                    .filter(infoDTO -> infoDTO.getDimension() != null && infoDTO.getDimension().getNumber().equals(fieldNum))
                    .findFirst()
                    .orElse(null);
        }
        // 针对关系模型的处理
        return dataLocatorDTO.getFields().stream()
                .filter(field -> field.getNumber().equals(fieldNum))
                .map(fieldInfoDTO -> fieldInfoDTO.getRefDimensionMember())
                .findFirst()
                .orElse(null);
    }

    /**
     * 获取目标维度对象
     * 根据字段编码从业务模型中查询对应的维度信息
     *
     * @param bizModel 业务模型
     * @param targetFieldNum 目标字段编码
     * @return 目标维度对象，如果未找到则返回null
     */
    public static IBizModelDim getTargetDim(BizModelBean bizModel, String targetFieldNum) {
        if (bizModel == null || StringUtils.isBlank(targetFieldNum)) {
            return null;
        }
        // The blank check guards the lookup; the result is whatever the business model maps to
        // that field number.
        return bizModel.getBizModelDim(targetFieldNum);
    }
}
