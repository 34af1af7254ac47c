/*
 * Holds one articulation-check formula as key/value entries in the inherited DynaEntityObject map,
 * plus three plain fields (template list, edit flag, report type) kept outside it. Loading copies
 * a stored DynamicObject into the model. The one-argument loader fetches member data for that
 * single object, or a caller can pass a shared memberMap. loadDynaObj2ModelEx copies the scalar
 * fields and appends member range entries, and the outer loader then rebuilds the template list.
 * Getters read back the map keys the setters write, and the scope methods filter the member range
 * list by bound type.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.emr.business.rules.articulationcheck.enums.CHKFormulaStatusEnum;
import kd.epm.emr.business.rules.articulationcheck.enums.MemberRangeTypeEnum;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckServiceHelper;
import kd.epm.epbs.common.model.DynaEntityObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ChkFormulaModel extends DynaEntityObject {

	private static final long serialVersionUID = 1L;
	/**
	 * Kept as a field rather than a map entry, so toString appends it separately; it stays null
	 * until setMultiTemplate or a load runs.
	 */
	private List<MultiTemplateModel> multitemplate;

	/**
	 * Set to true by loadDynaObj2ModelEx, so every model loaded from a stored object counts as an
	 * edit.
	 */
	private boolean isEdit = false;
	/**
	 * Kept outside the map; getChkreportType substitutes "1" when it is null or empty.
	 */
	private String chkreportType;

	private boolean isDetail = false;//是否明细校验公式

	public ChkFormulaModel() {
		super();
		// Seeds an empty mutable list so getMemberRangeEntries and addMemberRangeEntries work on a
		// new model before any load; a new model also starts with the enabled status.
		put("memberrange", new ArrayList<>(10));
		setStatus(CHKFormulaStatusEnum.enable.getIndex());
		setDataEntityNumber("emr_artcheck");
	}

	public void setEdit(boolean edit) {
		isEdit = edit;
	}

	public boolean isEdit() {
		return isEdit;
	}

	public List<MemberRangeEntry> getMemberRangeEntries() {
		// Returns the stored list itself, so adding to the result changes the model.
		return (List<MemberRangeEntry>) get("memberrange");
	}

	public void addMemberRangeEntries(MemberRangeEntry e) {
		getMemberRangeEntries().add(e);
	}

	public void loadDynaObj2Model(DynamicObject dyna) {
		// Wraps the single object in a one-element set to reuse the batch member lookup; code
		// loading many formulas can build one memberMap and call the two-argument overload
		// instead.
		Map<String, Map<Long, DynamicObject>> memberMap = ArticulationCheckServiceHelper.
				batchGetMemberDataForLoadDynaObj2Model(Collections.singleton(dyna));
		loadDynaObj2Model(dyna, memberMap);
	}

	public void loadDynaObj2Model(DynamicObject dyna, Map<String, Map<Long, DynamicObject>> memberMap) {

		// Scalar fields and member ranges come first; the template list is then replaced by a
		// fresh list, so a second load keeps no old templates.
		this.loadDynaObj2ModelEx(dyna, memberMap);
		List<MultiTemplateModel> multi = new ArrayList<>(10);
		for (DynamicObject obj : dyna.getDynamicObjectCollection("multitemplate")) {
			DynamicObject tpl = obj.getDynamicObject("fbasedataid");
			// Entries with an empty base-data reference are skipped rather than added with zero
			// ids.
			if (tpl != null) {
				// The same id is passed as both the current and the last template id.
				long lastTplId = tpl.getLong("id");
				MultiTemplateModel mt = new MultiTemplateModel(tpl.getLong("id"), lastTplId, tpl.getString("number"), tpl.getString("name"));
				mt.setType(obj.getDynamicObjectType());
				mt.setBasetype(tpl.getDynamicObjectType());
				multi.add(mt);
			}
		}		
		setMultiTemplate(multi);
	}

	public void loadDynaObj2ModelEx(DynamicObject dyna, Map<String, Map<Long, DynamicObject>> memberMap) {

		// Shared null test for the reference fields below: a missing model, creator, modifier,
		// business model, scheme or data model is stored as 0L instead of throwing.
		Predicate<Object> p = t -> t == null;


		setId(dyna.getLong("id"));
		setName(dyna.getString("name"));
		setNumber(dyna.getString("number"));//公式编码
		setModelId(defaultIfNull(p, dyna.getDynamicObject("model"), 0L, v -> ((DynamicObject) v).getLong("id")));//模型
		setCreatorId(defaultIfNull(p, dyna.getDynamicObject("creator"), 0L, v -> ((DynamicObject) v).getLong("id")));//创建人
		setModifierId(defaultIfNull(p, dyna.getDynamicObject("modifier"), 0L, v -> ((DynamicObject) v).getLong("id")));//修改人
		setCreateTime(dyna.getDate("createtime"));//创建时间
		setModifyTime(dyna.getDate("modifytime"));//修改时间
		String leftFormula = dyna.getString("leftformula");
		setLeftformula(leftFormula);//左公式
		setLformulatemp(dyna.getString("lformulatemp"));
		String rightFormula = dyna.getString("rightformula");
		setRightformula(rightFormula);//右公式
		setRformulatemp(dyna.getString("rformulatemp"));//右公式模板
		setComparetype(dyna.getString("comparetype"));//比较类型
		setChkeffecttype(dyna.getString("chkeffecttype"));//校验影响类型
		setStatus(dyna.getString("status"));//状态
		setDescription(dyna.getString("description"));//描述
		// Double.parseDouble throws NumberFormatException for non-numeric text and
		// NullPointerException for null, which stops the load after the fields above were already
		// set.
		setAllowamount(Double.parseDouble((dyna.getString("allowamount"))));//容错金额
		setChkreportType(dyna.getString("chkreporttype"));//校验报告类型
		setBusinessModel(defaultIfNull(p, dyna.getDynamicObject("businessmodel"), 0L, v -> ((DynamicObject) v).getLong("id")));//应用场景
		setReportScheme(defaultIfNull(p, dyna.getDynamicObject("reportscheme"), 0L, v -> ((DynamicObject) v).getLong("id")));//提报方案
		setDataModel(defaultIfNull(p, dyna.getDynamicObject("datamodel"), 0L, v -> ((DynamicObject) v).getLong("id")));//数据建模

		DynamicObjectCollection entries = dyna.getDynamicObjectCollection("memberrange");
		//加载生效维度成员属性
		getMemberRangeEntries().addAll(new MemberRangeEntry(this).loadDynaObject(entries, () -> this, memberMap));
		isEdit = true;
	}

	/**
	 * Returns defaultValue when p accepts v; otherwise it maps v with f, so f only sees values p
	 * rejects.
	 */
	private <R> R defaultIfNull(Predicate<Object> p, Object v, R defaultValue, Function<Object, R> f) {

		if (p.test(v)) return defaultValue;
		return f.apply(v);
	}

	@Override
	public boolean isIncludeField(Object key) {
		return super.isIncludeField(key);
	}

	public void setModelId(long modelId) {
		put("model", modelId);
	}

	public long getModelId() {
		// The cast unboxes a stored Long, so an unset key throws NullPointerException here and in
		// the other long getters, unlike getTemplate, which falls back to 0.
		return (long) get("model");
	}

	@Override
	public void setNumber(String number) {
		put("number", number);
	}

	@Override
	public String getNumber() {
		return (String) get("number");
	}

	public void setName(String name) {
		put("name", name);
	}

	@Override
	public String getName() {
		return (String) get("name");
	}

	public void setLeftformula(String leftformula) {
		put("leftformula", leftformula);
	}

	public String getLeftformula() {
		return (String) get("leftformula");
	}

	public void setLformulatemp(String lformulatemp) {
		put("lformulatemp", lformulatemp);
	}

	public String getLformulatemp() {
		return (String) get("lformulatemp");
	}

	public void setRightformula(String rightformula) {
		put("rightformula", rightformula);
	}

	public String getRightformula() {
		return (String) get("rightformula");
	}

	public void setRformulatemp(String rformulatemp) {
		put("rformulatemp", rformulatemp);
	}

	public String getRformulatemp() {
		return (String) get("rformulatemp");
	}

	public void setComparetype(String comparetype) {
		put("comparetype", comparetype);
	}

	public String getComparetype() {
		return (String) get("comparetype");
	}

	public void setAllowamount(double allowamount) {
		put("allowamount", allowamount);
	}

	public double getAllowamount() {
		return (double) get("allowamount");
	}

	public void setChkeffecttype(String chkeffecttype) {
		put("chkeffecttype", chkeffecttype);
	}

	public String getChkeffecttype() {
		return (String) get("chkeffecttype");
	}

	public void setOrg(long org) {
		put("org", org);
	}

	public long getOrg() {
		return (long) get("org");
	}

	public void setTemplate(long template) {
		put("template", template);
	}

	public void setMultiTemplate(List<MultiTemplateModel> templates) {
		multitemplate = templates;
	}

	public boolean isDetail() {
		return isDetail;
	}

	public void setDetail(boolean detail) {
		isDetail = detail;
	}

	public long getTemplate() {
		// Returns 0 when no template was set.
		return get("template") == null ? 0 : (Long) get("template");
	}

	public void setDataModel(long dataModel) {
		put("datamodel", dataModel);
	}

	public long getDataModel() {
		return (long) get("datamodel");
	}

	public void setBusinessModel(long businessId) {
		put("businessmodel", businessId);
	}

	public long getBusinessModel() {
		return (long) get("businessmodel");
	}

	public void setReportScheme(long schemeId) {
		put("reportscheme", schemeId);
	}

	public long getReportScheme() {
		return (long) get("reportscheme");
	}

	public List<MultiTemplateModel> getMultiTemplate() {
		return multitemplate;
	}

	public void setCreateTime(Date createTime) {
		// Stored under "createTime", the same key getCreateTime reads.
		put("createTime", createTime);
	}

	public Date getCreateTime() {
		return (Date) get("createTime");
	}

	public void setModifyTime(Date modifyTime) {
		put("modifytime", modifyTime);
	}

	public Date getModifyTime() {
		return (Date) get("modifytime");
	}

	public void setCreatorId(long creatorId) {
		put("creator", creatorId);
	}

	public long getCreatorId() {
		return (long) get("creator");
	}

	public void setModifierId(long modifierId) {
		put("modifier", modifierId);
	}

	public long getModifierId() {
		return (long) get("modifier");
	}

	/**
	 * The constructor calls this, and final keeps a subclass override from running during
	 * construction.
	 */
	public final void setStatus(String status) {
		put("status", status);
	}

	public String getStatus() {
		return (String) get("status");
	}

	public void setDescription(String description) {
		put("description", description);
	}

	public String getDescription() {
		return (String) get("description");
	}

	/*返回绑定到范围维度的成员属性*/
	public List<MemberRangeEntry> getScope() {
		return getMemberRangeEntriesByType(MemberRangeTypeEnum.INBOUND.getType());
	}

	/*返回绑定到去除范围维度的成员属性*/
	public List<MemberRangeEntry> getUnScope() {
		return getMemberRangeEntriesByType(MemberRangeTypeEnum.OUTBOUND.getType());
	}

	/*返回绑定到明细范围维度的成员属性*/
	public List<MemberRangeEntry> getDetailScope() {
		return getMemberRangeEntriesByType(MemberRangeTypeEnum.DETAIL.getType());
	}

	public List<MemberRangeEntry> getMemberRangeEntriesByType(String boundType) {
		// An entry qualifies when at least one of its member properties carries the bound type, so
		// one entry can appear in several scope lists; each call builds a new list.
		return this.getMemberRangeEntries()
				.stream()
				.filter(mbr -> mbr.getAllMembProperties().stream()
				.anyMatch(cm -> boundType.equals(cm.getMembboundtype())))
				.collect(Collectors.toCollection(() -> new ArrayList<>(10)));
	}

	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this.getClass().getSimpleName(), ToStringStyle.NO_CLASS_NAME_STYLE);
		// Null values are left out; multitemplate is appended after the map entries because it is
		// not stored in the map.
		this.forEach((k, v) -> {
			if (v != null) {
				builder.append(k, v);
			}
		});
		builder.append("multitemplate=" + this.multitemplate);
		return builder.toString();
	}

	public String getChkreportType() {
		// Falls back to "1" for null or empty, so callers never receive null.
		return StringUtils.isEmpty(chkreportType) ? "1" : chkreportType;
	}

	public void setChkreportType(String chkreportType) {
		this.chkreportType = chkreportType;
	}
}
