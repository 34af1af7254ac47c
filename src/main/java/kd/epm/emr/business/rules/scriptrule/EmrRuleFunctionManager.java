/*
 * Carries out the report rule functions against the computing context held by the base manager.
 * Model and member lookups go through caches keyed by the context's model id. Short dimension
 * numbers are first mapped to full ones. DGET and DGETS parse loosely typed script arguments and
 * all end in one private query routine. That routine picks an EMR or CM data source, builds the
 * query scope from the runtime scope, adds consolidation filters and runs the query. Writes go
 * through the model save service with trace info, clearing goes through RuleHelper, and clearScope
 * empties the context's scope stack.
 */
package kd.epm.emr.business.rules.scriptrule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.olap.dataSources.DimensionFilterItem;
import kd.bos.script.annotations.KSMethod;
import kd.epm.emr.business.rules.scriptrule.function.CmAppFunction;
import kd.epm.emr.business.rules.scriptrule.function.EmrAppFunction;
import kd.epm.emr.business.rules.scriptrule.function.OlapModelFunctionHelper;
import kd.epm.emr.business.rules.scriptrule.function.RelationModelFunctionHelper;
import kd.epm.emr.business.rules.scriptrule.handler.EmrGetColumnsMethodHandler;
import kd.epm.emr.business.rules.scriptrule.handler.EmrGetDataSetMethodHandler;
import kd.epm.emr.business.rules.scriptrule.handler.EmrHasMemberMethodHandler;
import kd.epm.emr.business.rules.scriptrule.models.InsertFunctionModel;
import kd.epm.emr.business.rules.scriptrule.models.ScriptCellSet;
import kd.epm.emr.business.rules.utils.RuleHelper;
import kd.epm.emr.business.serviceHelper.EmrModelSaveServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelCUDRequest;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;
import kd.epm.epbs.business.rules.api.AppFunction;
import kd.epm.epbs.business.rules.core.ComputingContext;
import kd.epm.epbs.business.rules.core.RuleFunctionManager;
import kd.epm.epbs.business.rules.exception.RuleException;
import kd.epm.epbs.business.rules.function.RelationScopeInfo;
import kd.epm.epbs.business.rules.function.ScopeInfo;
import kd.epm.epbs.business.rules.support.RuleUtil;
import kd.epm.epbs.business.rules.support.vo.DataQueryVO;
import kd.epm.epbs.common.enums.AppTypeEnum;
import kd.epm.epbs.common.enums.EventTypeEnum;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.FacTabFieldDefEnum;
import kd.epm.epbs.common.model.bean.BizModelBean;
import kd.epm.epbs.common.model.bean.IBaseBizModelDim;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.bean.ModelBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.Pair;
import kd.epm.epbs.common.util.StringUtils;

/**
 * 规则管理器，管理所有的内置函数
 */
public class EmrRuleFunctionManager extends RuleFunctionManager implements EmrRuleFunction {

    /**
     * Only the two-argument hasMember path logs through this, when its member lookup throws.
     */
    private static final Log LOG = LogFactory.getLog(EmrRuleFunctionManager.class);
    public EmrRuleFunctionManager(ComputingContext ctx){
        super(ctx);
    }


    /**
     * 根据业务模型编码，获取当前业务模型维度或系统维度。
     * @param bizModelIdentification -业务模型编码
     * @param containSystemDimension -true 包含系统维度，false 不包括系统维度
     */
    public String getColumns(String bizModelIdentification, boolean containSystemDimension){
        //前置通知
        EmrGetColumnsMethodHandler.getInstance().beforeExecute(getRulesEngineContext(), new Object[]{bizModelIdentification, containSystemDimension});
        //处理函数
        return EpbsModelCacheHelper.get(getRulesEngineContext().getModelId()).getBizModelByNum(bizModelIdentification).getBizModelDimCollection().stream()
            .filter(bizModelDim -> containSystemDimension ||bizModelDim.isFromDomain()== containSystemDimension)
            .map(IBaseBizModelDim::getNumber).collect(Collectors.joining(","));
    }

    /**
     * 根据传入的参数，返回一个二维数据集
     * @param parameters - 第一个参数： scopeInfo
     */
    public ScriptCellSet getDataSet(Object[] parameters){
        // The handler runs before the cast below, so it sees the caller's original arguments.
        EmrGetDataSetMethodHandler.getInstance().beforeExecute(parameters);
        ComputingContext ctx = this.getRulesEngineContext();
        // The first argument must be a ScopeInfo; anything else fails here with a
        // ClassCastException.
        ScopeInfo scopeInfoInNewDimension = (ScopeInfo) parameters[0];

        // Overwrites the caller's array in place, so the helpers below receive the scope already
        // resolved against the runtime scope, not the original one.
        parameters[0] = scopeInfoInNewDimension.scopeIgnoreContext(new Object[]{ctx.getRuntimeScope()});



        // The type of the resolved scope decides the backend: relation scopes go to the relation
        // helper, all other scopes to the OLAP helper.
        if(parameters[0] instanceof RelationScopeInfo){
            return RelationModelFunctionHelper.getInstance(getRulesEngineContext()).getDataSet(parameters);
        }else{
            return OlapModelFunctionHelper.createInstance(getRulesEngineContext()).getDataSet(parameters);
        }
    }

    /**
     * 数据插入
     * @param models 目标数据模型编码、字段列表、值列表
     */
    public void insert(Object... models) {
        // Needs exactly three arguments: target model, columns and values. A null array or any
        // other count raises the usage error below.
        if(models != null && models.length == 3){
            // String.valueOf turns a null argument into the text "null", not an empty string.
            String biz = String.valueOf(models[0]);
            String columns = String.valueOf(models[1]);
            Object data =models[2];
            InsertFunctionModel insertFunctionModel = new InsertFunctionModel(biz, columns, data);
            // The request is built against the model of the current context.
            EmrModelCUDRequest emrModelCUDRequest = insertFunctionModel.buildSaveComInfo(getRulesEngineContext().getModelId());

            // Marks the write with event type L12 so the save is traced as coming from a rule.
            TraceInfoParam traceInfoParam = new TraceInfoParam(EventTypeEnum.L12);
            emrModelCUDRequest.setTraceInfo(traceInfoParam);

            EmrModelSaveServiceHelper.save(emrModelCUDRequest);

        }else{
            // Raised for a null array or for any count other than three.
            throw new RuleException(ResManager.loadKDString("INSERT函数必要参数缺失，要求包含3个参数：目标数据模型编码、字段列表、值列表。形如：INSERT(“目标数据模型编码”,”字段列表”,”值列表”)。", "EmrRuleFunctionManager_1", "epm-emr-business", new Object[0]));
        }
    }

    /**
     * 判断维度是否存在成员
     */
    public boolean hasMember(Object[] parameters) {
        //前置通知
        EmrHasMemberMethodHandler.getInstance().beforeExecute(getRulesEngineContext(), parameters);

        //如果hasMember（mCode，dimNum），就代表是判断mCode是否存在dimNum这个维度中
        if(parameters.length==2){
            // Two-argument form: member code and dimension number, checked without a view.
            String mCode = String.valueOf(parameters[0]);
            String dim   = String.valueOf(parameters[1]);
            EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getRulesEngineContext().getModelId());
            // Accepts either a short or a full dimension number. A short one is swapped for the
            // full number before the member cache lookup.
            if (epbsModelCache.getShortDimNum2DimNum().containsKey(dim)) {
                dim = epbsModelCache.getShortDimNum2DimNum().get(dim);
            }
            // Any lookup failure here is logged and reported as false, so the script goes on.
            try {
                MemberBean memberBean = EpbsMemberCacheHelper.get(getRulesEngineContext().getModelId(), dim)
                    .getMemberOnlyForNotHasViewDim(mCode);
                return memberBean != null;
            }catch(Exception e) {
                LOG.error("execute hasMember failed: "+Arrays.toString(parameters),e);
                return false;
            }
        }

        //如果hasMember（mCode，dimNum，viewNumber），就代表是判断mCode是否存在dimNum这个维度中，并且属于viewNumber这个视图中的
        if (parameters.length != 3) {
            // Counts other than two or three always answer false.
            return false;
        }
        String mCode = String.valueOf(parameters[0]);
        String dim   = String.valueOf(parameters[1]);
        String view  = String.valueOf(parameters[2]);

        EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(getRulesEngineContext().getModelId());
        if (epbsModelCache.getShortDimNum2DimNum().containsKey(dim)) {
            dim = epbsModelCache.getShortDimNum2DimNum().get(dim);
        }

        // Unlike the two-argument form, this lookup is not wrapped, so exceptions reach the
        // script. A member counts as present only if the view holds it.
        MemberBean memberBean = EpbsMemberCacheHelper.get(getRulesEngineContext().getModelId(), dim).getMember(view, mCode);

        return memberBean != null;
    }

    @KSMethod
    public Object dget(Object[] args) {
        // An empty argument array is rejected; one argument is still accepted below.
        if (args.length < 1) {
            throw new RuleException(
                ResManager.loadKDString("DGET函数必要参数缺失，要求至少包含两个参数：数据源和数据字段。形如：DGET(“数据源”,”数据字段”)。",
                    "EmrRuleFunctionManager_2", "epm-emr-business", new Object[0]));
        }

        // 解析参数
        String arg0 = String.valueOf(args[0]);
        ComputingContext ctx = getRulesEngineContext();
        // A single argument is an expression against the current business model. The measure field
        // is then taken from the expression.
        if (args.length == 1) {
            // 当前业务模型，参数为表达式
            return dget(ctx.getBizModelBean().getNumber(), arg0);
        }

        String arg1 = String.valueOf(args[1]);
        if (args.length == 2) {
            // An empty data source with two arguments means the second one is an expression on the
            // current business model.
            if (StringUtils.isEmpty(arg0)) {
                return dget(ctx.getBizModelBean().getNumber(), arg1);
            }
            // A second argument holding "@" is an expression. For example, DGET("m1","x@y") takes
            // the expression path. DGET("m1","f1") reads field f1 with no expression.
            if (arg1.contains("@")) {
                // 数据源 + 表达式
                return dget(arg0, arg1);
            }

            // 数据源 + 数据字段
            return dget(arg0, arg1, null);
        }

        // Three or more arguments mean data source, data field and expression; arguments past the
        // third are ignored.
        String arg2 = String.valueOf(args[2]);
        return dget(arg0, arg1, arg2);
    }

    /**
     * 获取单个数值
     *
     * @param bizModelNumber 模型编码
     * @param dataCol        数据字段的编码
     * @param expression     目标执行的成员，组合
     */
    private Object dget(String bizModelNumber, String dataCol, String expression) {
        // Asks for a single result and returns only its first element.
        return dget(bizModelNumber, dataCol, expression, false, "DGET")[0];
    }

    private Object[] dget(String bizModelNumber, String dataCol, String expression,
        boolean allowMoreThanOneResult, String functionName) {
        // functionName is filled in twice so the message names DGET or DGETS in both places.
        if (StringUtils.isEmpty(bizModelNumber) || StringUtils.isEmpty(dataCol)) {
            throw new RuleException(String.format(
                ResManager.loadKDString("%1$s函数必要参数缺失，要求至少包含两个参数：数据源和数据字段。形如：%2$s（‘数据源’，‘数据字段’）。",
                    "EmrRuleFunctionManager_3", "epm-emr-business", new Object[0]), functionName, functionName));
        }

        AppFunction appFunction = null;
        ScopeInfo scopeInfo = new ScopeInfo();
        ComputingContext ctx = getRulesEngineContext();
        ScopeInfo contextScope = ctx.getRuntimeScope();
        boolean isEmrApp = true;
        // A source with "@" names an application. "CM@X" builds a CM function for X, and the EMR
        // block below is skipped. "EMR@M1@B1", with exactly three parts, goes to the EMR block.
        // Any other prefix or part count is an error.
        if (bizModelNumber.contains("@")) {
            //携带应用，应用1．模型1
            String[] appAndModel = bizModelNumber.split("@");
            if (appAndModel[0].equalsIgnoreCase(AppTypeEnum.CM.name())) {
                isEmrApp = false;
                appFunction = new CmAppFunction(appAndModel[1]);
                scopeInfo = appFunction.scopeInfo(contextScope, expression);
            } else if (appAndModel[0].equalsIgnoreCase(AppTypeEnum.EMR.name()) && appAndModel.length == 3) {
                // 定义弹性关联模型就按规则取数
            } else {
                throw new RuleException(String.format(
                    ResManager.loadKDString("“%1$s”函数指定的数据源“%2$s”不存在，请检查输入参数是否正确。", "EmrRuleFunctionManager_4",
                        "epm-emr-business", new Object[0]), functionName, bizModelNumber));
            }
        }

        // Runs for plain model numbers and for the three-part EMR form.
        if (isEmrApp) {
            //先获取弹性关联模型
            Long modelId = ctx.getModelId();
            // Kept so the error names the source exactly as the script wrote it, even after the
            // number is cut down below.
            String originalBizModelNumber = bizModelNumber;
            if (bizModelNumber.contains("@")) {
                String[] appAndModel = bizModelNumber.split("@");
                String modelShowNumber = appAndModel[1];
                // For "EMR@M1@B1", M1 picks the model through the EMR model cache and B1 becomes
                // the business model number.
                bizModelNumber = appAndModel[2];
                EpbsModelCache emrModelCache = EpbsModelCacheHelper.get(modelShowNumber, AppTypeEnum.EMR.getAppNum());
                modelId = ((ModelBean) emrModelCache.getModel()).getId();
            }
            BizModelBean bizModelBean =
                getBizModelBeanInDgetFunction(modelId, bizModelNumber, String.format(ResManager.loadKDString(
                    "“%1$s”函数指定的数据源“%2$s”不存在，请检查输入参数是否正确。", "EmrRuleFunctionManager_4", "epm-emr-business", new Object[0]), functionName,
                    originalBizModelNumber));
            appFunction = new EmrAppFunction(modelId, bizModelBean.getId());
            // These checks apply only to single-value reads; DGETS may run without an expression.
            if (!allowMoreThanOneResult) {
                if (appFunction.isMulti() && StringUtils.isEmpty(expression)) {
                    throw new RuleException(String.format(ResManager.loadKDString(
                        "当数据源是多维模型，或者数据源是关系模型且数据字段是非数字类型时，%1$s函数必须指定维度或字段组合参数，形如：%2$s（‘数据源’，‘数据字段’，‘维度成员&字段组合’）。",
                        "EmrRuleFunctionManager_5", "epm-emr-business", new Object[0]), functionName, functionName));
                }
                // For non-multi sources, only a decimal data field may be read without an
                // expression.
                if (!appFunction.isMulti()) {
                    IBizModelDim bizModelDim = RuleUtil.findRelationFieldBean(bizModelBean, dataCol);
                    if (!bizModelDim.isDecimal() && StringUtils.isEmpty(expression)) {
                        throw new RuleException(String.format(ResManager.loadKDString(
                            "当数据源是多维模型，或者数据源是关系模型且数据字段是非数字类型时，%1$s函数必须指定维度或字段组合参数，形如：%2$s（‘数据源’，‘数据字段’，‘维度成员&字段组合’）。",
                            "EmrRuleFunctionManager_5", "epm-emr-business", new Object[0]), functionName, functionName));
                    }
                }
            }

            // The scope combines the runtime scope of the context with the expression.
            scopeInfo = appFunction.scopeInfo(contextScope, expression);

            // In consolidation, the query is limited to the root member of the route for the
            // current consolidation entity. p1 is passed as the dimension to the member cache and
            // p2 is the member looked up.
            if (ctx.isAbleConsolidation()) {
                //执行路径维度
                Pair<Long, Long> consolidationEntity = ctx.getMergeCommonParam().getConsolidationEntity();
                MemberBean memberBean = EpbsMemberCacheHelper.get(modelId, consolidationEntity.p1)
                    .getMember(consolidationEntity.p2);
                String routeRootMember = RuleUtil.getRootMemberOfRoute(memberBean, ctx.getMergeCommonParam().getRoute());
                scopeInfo.getFilters().add(new DimensionFilterItem(ctx.getMergeCommonParam().getRoute(), Collections.singletonList(routeRootMember)));

                //查看异源维度
                EpbsModelCache epbsModelCache = EpbsModelCacheHelper.get(modelId);

                Collection<IBizModelDim> values = bizModelBean.getBizModelDimMap().values();
                // Only Entity-type dimensions with a from-entity root member add a filter. The
                // filter goes on their from-entity dimension, restricted to that root.
                for (IBizModelDim bizModelDim : values) {
                    //只处理异源维度
                    if (bizModelDim.getDimType() != DimTypeEnum.Entity) {
                        continue;
                    }

                    String fromEntityRootMember = RuleUtil.getRootMemberOfFromEntity(bizModelDim, ctx.getModelId());
                    if (fromEntityRootMember == null) {
                        continue;
                    }
                    String dimNumber = epbsModelCache.getFromEntityDimension(bizModelDim.getDimensionId()).getNumber();
                    scopeInfo.getFilters().add(new DimensionFilterItem(dimNumber, Collections.singletonList(fromEntityRootMember)));
                }
            }
        }
        // The flag tells the query whether more than one result may come back.
        DataQueryVO dataQueryVO = new DataQueryVO(scopeInfo, dataCol, allowMoreThanOneResult);
        return appFunction.queryData(dataQueryVO);
    }

    /**
     * 按数据源和表达式取数，表达式中的度量字段作为数据字段
     */
    private Object dget(String arg0, String arg1) {
        // Resolves the business model. An empty source means the context's model. "EMR@model@biz"
        // means another EMR model. Anything else is a business model of the current model.
        BizModelBean bizModelBean;
        if (StringUtils.isEmpty(arg0)) {
            bizModelBean = getRulesEngineContext().getBizModelBean();
        } else if (arg0.split("@").length == 3 && arg0.split("@")[0].equalsIgnoreCase(AppTypeEnum.EMR.name())) {
            // 携带应用与模型：应用@模型@业务模型
            String[] appAndModel = arg0.split("@");
            Long modelId = ((ModelBean) EpbsModelCacheHelper.get(appAndModel[1], AppTypeEnum.EMR.getAppNum()).getModel()).getId();
            bizModelBean = getBizModelBeanInDgetFunction(modelId, appAndModel[2], String.format(ResManager.loadKDString(
                "DGET函数指定的数据源“%s”不存在，请检查输入参数是否正确。", "EmrRuleFunctionManager_6", "epm-emr-business", new Object[0]), arg0));
        } else {
            bizModelBean = getBizModelBeanInDgetFunction(getRulesEngineContext().getModelId(), arg0, String.format(ResManager.loadKDString(
                "DGET函数指定的数据源“%s”不存在，请检查输入参数是否正确。", "EmrRuleFunctionManager_6", "epm-emr-business", new Object[0]), arg0));
        }

        // 取度量字段
        String measureField = "";
        // Multi-dimensional non-extension models always read the money field and keep the
        // expression unchanged.
        if (bizModelBean.isMultiAndNotExtModel()) {
            measureField = FacTabFieldDefEnum.FIELD_MONEY.getField();
        } else if (StringUtils.isNotBlank(arg1)) {
            List<String> expressionElements = new ArrayList<>();
            // Each comma-separated element is split on "@". Metric elements give the measure from
            // their first part; the rest are joined back as the expression. For example, "a,b@x,c"
            // where b@x is metric gives measure b and expression "a,c".
            for (String expression : arg1.split(",")) {
                String[] split = expression.split("@");
                if (RuleUtil.isMetricField(split)) {
                    // A second metric element is rejected, so at most one measure is taken.
                    if (!StringUtils.isEmpty(measureField)) {
                        throw new RuleException(String.format(ResManager.loadKDString(
                            "度量字段不允许指定多个，已经存在度量%s，请检查输入参数是否正确。", "EmrRuleFunctionManager_7", "epm-emr-business", new Object[0]), measureField));
                    }
                    measureField = split[0];
                } else {
                    expressionElements.add(expression);
                }
            }
            arg1 = String.join(",", expressionElements);
        }
        // A blank measure, from a non-multi model with no metric element, makes the next call
        // raise the missing-parameter error. An "@" source is passed on as written so the
        // application prefix is parsed again.
        return dget(arg0.contains("@") ? arg0 : bizModelBean.getNumber(), measureField, arg1);
    }

    /**
     * 获取多个数值，传入数据源Code与数据字段Code。
     */
    @KSMethod
    public Object[] dgets(Object[] args) {
        // Needs at least data source and data field; a third argument is used as the expression.
        if (args.length < 2) {
            throw new RuleException(
                ResManager.loadKDString("DGETS函数必要参数缺失，要求至少包含两个参数：数据源和数据字段。形如：DGETS(“数据源”,”数据字段”)。",
                    "EmrRuleFunctionManager_8", "epm-emr-business", new Object[0]));
        }

        String arg0 = String.valueOf(args[0]);
        String arg1 = String.valueOf(args[1]);
        if (args.length == 2) {
            // Same routine as DGET but allows several results and names DGETS in errors.
            return dget(arg0, arg1, null, true, "DGETS");
        } else {
            String arg2 = String.valueOf(args[2]);
            return dget(arg0, arg1, arg2, true, "DGETS");
        }
    }

    @Override
    public void clear(Object[] scopes) {
        String deleteMeasureFields = null;
        // Only a two-argument call carries measure fields to delete. A null second argument, or
        // any other count, passes null.
        if (scopes.length == 2) {
            Object deleteMeasureField = scopes[scopes.length - 1];
            if (deleteMeasureField != null) {
                deleteMeasureFields = String.valueOf(deleteMeasureField);
            }
        }
        // The first argument must be a ScopeInfo; the actual deletion is done by
        // RuleHelper.clearData.
        RuleHelper.clearData(getRulesEngineContext(), (ScopeInfo)scopes[0], deleteMeasureFields);
    }

    @Override
    public void clearScope() {
        // Empties the scope stack of the shared context, so later functions see none of the scopes
        // pushed before.
        getRulesEngineContext().getScopeStack().clear();
    }

}
