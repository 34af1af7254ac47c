/*
 * Models one member range group of an articulation check: a dimension plus the members or custom
 * property values bounded on it, held in a key-backed entry object. loadDynaObject turns stored
 * rows into entries, genDynamicObjectCollection writes an entry's members back out as rows, and
 * toRuleScopeDim converts it into a rule scope model. Values live under fixed keys such as
 * "dimension", "properties" and "artcheck", so getters and the loader depend on those keys.
 */
package kd.epm.emr.business.rules.articulationcheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.epm.emr.business.rules.articulationcheck.utils.ArticulationCheckHelper;
import kd.epm.epbs.business.rules.models.RuleMember;
import kd.epm.epbs.business.rules.models.RuleScopeDim;
import kd.epm.epbs.common.model.DynaEntityObject;
import kd.epm.epbs.common.model.DynaEntryObject;
import kd.epm.epbs.common.model.ILoader;

/**
 * 成员范围条目
 *
 */
public class MemberRangeEntry extends DynaEntryObject implements ILoader<DynamicObjectCollection,List<MemberRangeEntry>,ChkFormulaModel>{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Both lists start empty so add and stream calls never see null; the entity number ties the
	 * entry to the memberrange sub-entity of emr_artcheck.
	 */
	public MemberRangeEntry(ChkFormulaModel chkFormula) {
		put("artcheck", chkFormula);
		put("properties", new ArrayList<ChkMember>());
		put("customproperties", new ArrayList<CustomProperty>());
		setDataEntityNumber("emr_artcheck.memberrange");
	}
	
	public void setDimension(Dimension dim) {
		put("dimension", dim);
	}
	
	public Dimension getDimension() {
		return (Dimension) get("dimension");
	}

	public ChkFormulaModel getChkFormula() {
		return (ChkFormulaModel) get("artcheck");
	}
	
	@SuppressWarnings("unchecked")
	public List<ChkMember> getAllMembProperties(){
		return (List<ChkMember>)get("properties");
	}
	
	
	public void addMembProperty(ChkMember m) {
		getAllMembProperties().add(m);
	}
	
	@Override
	public List<MemberRangeEntry> loadDynaObject(DynamicObjectCollection rows,
			Supplier<ChkFormulaModel> chkFormulaSupplier) {
		// With an empty member map no member or property value is resolved, so each ChkMember
		// carries only its dimension and bound settings.
		return loadDynaObject(rows, chkFormulaSupplier, new HashMap<>());
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public List<MemberRangeEntry> loadDynaObject(DynamicObjectCollection rows,
			Supplier<ChkFormulaModel> chkFormulaSupplier,Map<String,Map<Long,DynamicObject>> memberMap){
		MemberRangeEntry entry = null;
		// Rows are grouped by dimension id concatenated with boundtype, and the LinkedHashMap
		// keeps groups in the order their first row appears; a group's id and seq come from that
		// first row. For example dimension 12 with boundtype "1" gives key "121".
		Map<String,MemberRangeEntry> entriesCacheBuf = new LinkedHashMap<>();
		DynamicObject dyna = null;
		
		for(DynamicObject o:rows) {
			String memRangeEntryKey = o.getDynamicObject("dimension").getLong("id")+o.getString("boundtype");
			entry = entriesCacheBuf.get(memRangeEntryKey);
			if(entry==null) {
				entry = new MemberRangeEntry(chkFormulaSupplier.get());
				entry.setId(o.getLong("id"));
				entry.setSeq(o.getInt("seq"));
				Dimension d = new Dimension();
				dyna = o.getDynamicObject("dimension");
				loadSimpleDynamicObject(d, dyna);
				d.setDataEntityNumber(dyna.getDataEntityType().getName());
				d.setMemberEntityNumber(ArticulationCheckHelper.getDimensionEntityNumberByTypeId(dyna.getLong("dtypeid.id")));
				entry.setDimension(d);
				entriesCacheBuf.put(memRangeEntryKey, entry);
			}
			Dimension d = entry.getDimension();
			
			ChkMember m = new ChkMember();
			
			// Plain rows look members up by the dimension's member entity number and memberid;
			// rows with a property look up the custom property's value by property id in the
			// emr_propertydefinedvalue map. When nothing is found dyna stays null and the member
			// keeps no id, name or number.
			Map<Long,DynamicObject> dynamicObjectMap = memberMap.get("emr_propertydefinedvalue");
			if(o.get("property")==null) {
				dyna = memberMap.containsKey(d.getMemberEntityNumber())?memberMap.get(d.getMemberEntityNumber()).get(o.getLong("memberid")):null;
			}else {
				CustomProperty p = new CustomProperty();
				// property可能是对象，也可能是主键
				if(o.get("property") instanceof DynamicObject) {
					p.setId(o.getLong("property.id"));
				} else {
					p.setId(o.getLong("property"));
				}
				//根据自定义属性Id查找属性值
				dyna = null!=dynamicObjectMap?dynamicObjectMap.get(p.getId()):null;
				m.setCustomProperty(p);
			}
			
			if(dyna!=null) {
				loadSimpleDynamicObject(m, dyna);
			}
			m.setDimension(d);
			// The member's entity number is always the dimension's member entity number,
			// overriding the one copied from the looked-up object.
			m.setDataEntityNumber(d.getMemberEntityNumber());
			m.setMembboundtype(o.getString("boundtype"));
			m.setScope(o.getInt("membbound"));
			m.setPropertyScope(o.getString("propertybound"));
			entry.addMembProperty(m);
		}
		return new ArrayList<>(entriesCacheBuf.values());
	}
	
	@Override
	protected DynamicObjectCollection genDynamicObjectCollection(DynamicObject parent, AtomicInteger incrementer) {
		DynamicObject dyna = convert2SimpleDynamicObject();
		DynamicObjectCollection coll = new DynamicObjectCollection(dyna.getDynamicObjectType(),parent);
		List<ChkMember> ms = getAllMembProperties();
		// Seq is renumbered from 1 in list order, so seq values read during loading are not
		// carried over.
		int i = 1;
		for(ChkMember p:ms) {
			dyna = newSimpleDynamicObject();
			// A member's own dimension wins; the entry's dimension is the fallback.
			dyna.set("dimension", p.getDimension()!=null?p.getDimension().getId():getDimension().getId());
			if(p.getCustomProperty()!=null) {
				dyna.set("property", p.getCustomProperty().getId());
			}
			dyna.set("memberid", p.getId());
			dyna.set("seq", i++);
			dyna.set("membbound", p.getScope());
			dyna.set("propertybound", p.getPropertybound());
			dyna.set("boundtype", p.getMembboundtype());
			coll.add(dyna);
		}
		return coll;
	}
	
	protected void loadSimpleDynamicObject(DynaEntityObject target,DynamicObject source) {
		target.setId(source.getLong("id"));
		target.setName(source.getString("name"));
		target.setNumber(source.getString("number"));
		target.setDataEntityNumber(source.getDataEntityType().getName());
	}
	
	public RuleScopeDim toRuleScopeDim() {
		List<ChkMember> allMembProperties = getAllMembProperties();
		RuleScopeDim scopeDim = new RuleScopeDim();
		scopeDim.setId(String.valueOf(getDimension().getId()));
		List<RuleMember> members= allMembProperties.stream().map(ChkMember::toRuleMember).collect(Collectors.toList());
		scopeDim.setMembers(members);
		return scopeDim;
	}
	
}
