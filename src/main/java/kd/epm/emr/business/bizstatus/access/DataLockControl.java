/*
 * Decides whether cells fall in locked data by collecting year, period and organisation member IDs
 * into a DataLockDto, querying DataLockServiceHelper.getLockData and asking the returned
 * DataLockResult about each triple. quickCheck tests the record's own triple first. In a complete
 * check with no lock found, it then preloads a result for all page cross combinations; the row
 * constructor preloads for given rows instead. doCheckSingle resolves each cell per entity
 * dimension through a keyed cache and queries again only for IDs not yet collected. The ID sets
 * and allOrgIdMap only grow, so each later query carries every ID gathered before.
 */
package kd.epm.emr.business.bizstatus.access;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.epm.emr.business.bizstatus.helper.BizStatusAccessFactory;
import kd.epm.emr.business.bizstatus.model.EmrBizStatusContext;
import kd.epm.emr.business.bizstatus.model.QueryParmInfo;
import kd.epm.emr.business.bizstatus.model.SimpleDimMember;
import kd.epm.emr.business.datalock.DataLockDto;
import kd.epm.emr.business.datalock.DataLockResult;
import kd.epm.emr.business.datalock.DataLockServiceHelper;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.StringUtils;
import kd.epm.epbs.common.util.Tuple;

/**
 * 数据锁定检查
 */
public class DataLockControl extends AbstractBizStatusAccess{
	/**
	 * Latest lock query result; null until collectAndGetLockData, the complete-check branch of
	 * quickCheck or getCheckMessage fills it.
	 */
	private DataLockResult checkResult;
	/**
	 * IDs collected so far; addToDTO may hand these very sets to a DataLockDto, and
	 * isCollectedCrossDims reads them to judge whether checkResult covers a cell.
	 */
	private Set<Long> yearIds = new HashSet<>(16);
	private Set<Long> periodIds = new HashSet<>(16);
	private Set<Long> orgIds = new HashSet<>(16);
	/**
	 * 实体维度ID -> 组织ID集合
	 */
	private Map<Long, Set<Long>> allOrgIdMap = new HashMap<>(16);
	/** 单元格检查结果缓存，避免重复查询*/
	private Map<String,String> singleCheckResultCache = new ConcurrentHashMap<>(16);

	/**
	 * 数据锁定检查实现类，采集传入行的锁定数据
	 * @param context
	 * @param queryInfo
	 */
	public DataLockControl(EmrBizStatusContext context,QueryParmInfo queryInfo,Collection<Map<String, SimpleDimMember>> rowDataMap) {
		super(context, queryInfo);
		collectAndGetLockData(rowDataMap);
	}

	/**
	 * 数据锁定检查实现类
	 * @param context
	 * @param queryInfo
	 */
	public DataLockControl(EmrBizStatusContext context,QueryParmInfo queryInfo) {
		super(context, queryInfo);
	}

	@Override
	public int getStatusCode() {
		return BizStatusAccessFactory.StatusCodeEnum.DATALOCKCONTROL.getCode();
	}

	@Override
	public void quickCheck() {
		//获取记录维中三个维度成员的ID、获取entity维度成员的ID
		//调用getLockData方法 获取数据锁定表信息
		DataLockDto dto = getDataLockDto();
		Long recordYearId = getMemId(context.getYearDimMember());
		Long recordPeriodId = getMemId(context.getPeriodDimMember());
		Long recordOrgId = getMemId(context.getMainDimMember());
		boolean isLock = false;
		// addToDTO returns false when any of the three record IDs is missing, which leaves isLock
		// false and skips the query.
		if(addToDTO(dto, Tuple.create(recordYearId,recordPeriodId,recordOrgId), getRecordMainDimId())) {
			isLock = DataLockServiceHelper.getLockData(dto).check(recordYearId, recordPeriodId, recordOrgId);
		}
		if(isLock) {
			this.tips = getLockMessage();
			stopPreData();
		}
		// Skipped when the row constructor already filled checkResult, so preloaded row data is
		// not replaced by the full page query.
		if(!isLock && checkResult == null && isCompleteCheck()) {
			//快速检查时，未命中锁定，只有完整检查才会走到这里
			//所有<年、期间、实体(各实体)>加入dto，得到全量的checkResult
			checkResult = DataLockServiceHelper.getLockData(collectFromCrossDims(getDataLockDto()));
		}
	}


	@Override
	protected String doCheckSingle(Map<String, SimpleDimMember> comb) {
		// When queryInfo reports stop in a complete check and a lock message is already set, the
		// remaining cells get that message without any query.
		if(isCompleteCheck() && queryInfo.isStop() && StringUtils.isNotEmpty(tips)) {
			return this.tips;
		}
		//获取参数中的年、期间、实体的成员id
		//完整检查--可能有多个entity成员--对应的多个mainDim
		String singleCheckMessage = singleCheck(comb);
		if(isCompleteCheck()) {//完整检查：每个单元格都需要检查
			return singleCheckMessage;
		} else {//若仅仅是简单检查--检查一次即可返回message
			this.tips = singleCheckMessage;
			return this.tips;
		}
	}

	private String singleCheck(Map<String, SimpleDimMember> comb) {
		// The first entity dimension whose triple yields a lock message decides the result; null
		// means none did.
		for (Map.Entry<String, Long> entry : getEntityDimMap().entrySet()) {
			Tuple<Long, Long, Long> t;
			//记录维都在公共页面时由快速检查处理
			if(!recordDimsInCommonPage() && (t = getYearPeriodOrgId(comb, context.getYearDimNum(),
					context.getPeriodDimNum(), entry.getKey())) != null) {
				String checkMessage = getCheckMessage(t, entry.getValue());
				if(checkMessage != null) {
					return checkMessage;
				}
			}
		}
		return null;
	}

	private String getCheckMessage(Tuple<Long, Long, Long> t, Long entityDimId) {
		// The key joins the year, period and org IDs, so 11, 22 and 33 give "11_22_33". A lock
		// message is cached, but a null result is not stored by ConcurrentHashMap.computeIfAbsent,
		// so unlocked triples are evaluated again on each call.
		return singleCheckResultCache.computeIfAbsent(t.p1+"_"+t.p2+"_"+t.p3, f -> {
			// Membership is tested in each ID set separately, not per exact triple, so a triple
			// whose three IDs each appeared in other combinations counts as collected.
			if(checkResult == null || !isCollectedCrossDims(t)) {
				//未采集到当前组合时，按当前组合重新查询锁定数据
				checkResult = DataLockServiceHelper.getLockData(getDataLockDto(t, entityDimId));
			}
			return checkResult.check(t.p1, t.p2, t.p3) ? getLockMessage() : null;	
		});
	}
	
	private Map<String, Long> entityDimMap = null;
	/**
	 * 获取实体维度
	 * @return
	 */
	private Map<String, Long> getEntityDimMap() {
		if(entityDimMap ==  null) {
			// A complete check takes the area's entity dimensions; otherwise every Entity-type
			// dimension of the business domain in the cached model is used, keyed by number.
			if(isCompleteCheck()) {
				entityDimMap = queryInfo.getAreaContext().getEntityDimMap();
			} else {
				entityDimMap = new HashMap<>(16);
				EpbsModelCacheHelper.get(getModelId()).getBizModelDomainById(context.getBizDomainId())
					.getDimensionBeans(DimTypeEnum.Entity).forEach(d -> {
						entityDimMap.put(d.getNumber(), d.getId());
					});
			}
		}
		return entityDimMap;
	}

	/**
	 * 年、期间、实体交叉维度是否采集
	 * @param t
	 * @return
	 */
	private boolean isCollectedCrossDims(Tuple<Long, Long, Long> t) {
		return yearIds.contains(t.p1) && periodIds.contains(t.p2) && orgIds.contains(t.p3);
	}
	private DataLockDto getDataLockDto(Tuple<Long, Long, Long> t, Long entityDimId) {
		DataLockDto dto = getDataLockDto();
		//加入当前单元格所在维度
		addToDTO(dto, t, entityDimId);
		return dto;
	}
	private DataLockDto getDataLockDto() {
		return new DataLockDto(Long.valueOf(getModelId()), Long.valueOf(context.getBizDomainId()));
	}

	private DataLockDto collectFromCrossDims(DataLockDto dto) {
		if(dto != null) {
			String yearDimNum = context.getYearDimNum();
			String periodDimNum = context.getPeriodDimNum();
			// Entity dimensions form the outer loop, so each cross combination is read once per
			// entity dimension; combinations missing any of the three IDs are dropped.
			getEntityDimMap().forEach((entityDimNum,entityDimId) -> {
				queryInfo.iterateCrossDims(context.getCommonDimMemMap(), comb -> {
					Tuple<Long, Long, Long> t;
					if((t = getYearPeriodOrgId(comb, yearDimNum, periodDimNum, entityDimNum)) != null) {
						yearIds.add(t.p1);
						periodIds.add(t.p2);
						orgIds.add(t.p3);
						allOrgIdMap.computeIfAbsent(entityDimId, k -> new HashSet<>(16)).add(t.p3);
					}
				});
			});
			//放入dto
			dto.setFyIds(yearIds);
			dto.setPeriodIds(periodIds);
			//allOrgIdMap拼装
			for (Map.Entry<Long, Set<Long>> entry : allOrgIdMap.entrySet()) {
				dto.addOrgIds(entry.getKey(), entry.getValue());
			}
		}
		return dto;
	}


	/**
	 * 获取年、期间、实体维度成员ID
	 * @param comb
	 * @param yearDimNum
	 * @param periodDimNum
	 * @param mainDimNum
	 * @return 
	 */
	private Tuple<Long, Long, Long> getYearPeriodOrgId(Map<String, SimpleDimMember> comb,
			String yearDimNum, String periodDimNum, String mainDimNum) {
		if(comb == null || yearDimNum == null || periodDimNum == null || mainDimNum == null) {
			return null;
		}
		Map<String, SimpleDimMember> pageDimMap = getPageDimMap();
		Long yearId = getMemId(yearDimNum, comb,pageDimMap);
		Long periodId = getMemId(periodDimNum, comb,pageDimMap);
		Long orgId = getMemId(mainDimNum, comb,pageDimMap);
		// Returns null unless all three IDs pass IDUtils.isNotNull, so partial combinations never
		// reach a lock query.
		if(IDUtils.isNotNull(yearId) && IDUtils.isNotNull(periodId) && IDUtils.isNotNull(orgId)) {
			return Tuple.create(yearId, periodId, orgId);
		}
		return null;
	}
	private Long getMemId(String dimNumber,Map<String, SimpleDimMember> crossDimMap,Map<String, SimpleDimMember> pageDimMap) {
		// A key present in the cell map is used even if its value is null, giving null without
		// falling back to the page map.
		return crossDimMap.containsKey(dimNumber) ? getMemId(crossDimMap.get(dimNumber)) : getMemId(pageDimMap.get(dimNumber));
	}

	Boolean recordDimsInCommonPage = null;
	/**
	 * 记录维度三个维度是否在公共页面
	 * @return
	 */
	private boolean recordDimsInCommonPage() {
		// Computed once and cached; true only when the main, year and period dimension numbers are
		// all keys of the common dimension map.
		if(recordDimsInCommonPage == null) {
			recordDimsInCommonPage = context.getCommonDimMemMap().containsKey(context.getMainDimNum()) &&
					context.getCommonDimMemMap().containsKey(context.getYearDimNum()) &&
					context.getCommonDimMemMap().containsKey(context.getPeriodDimNum());
		}
		return recordDimsInCommonPage;
	}

	private Long getMemId(SimpleDimMember member) {
		return  member == null ? null : Long.valueOf(member.getId());
	}
	private Long recordMainDimId = null;
	protected Long getRecordMainDimId() {
		if(recordMainDimId == null && context.getMainDimMember()!=null) {
			recordMainDimId = getModelCache().getDimension(context.getMainDimMember().getDimNum()).getId();
		}
		return recordMainDimId;
	}
	private boolean addToDTO(DataLockDto dto, Tuple<Long, Long, Long> t,Long mainDimId) {
		if(dto == null || t == null || !IDUtils.isNotNull(t.p1) || !IDUtils.isNotNull(t.p2)|| !IDUtils.isNotNull(t.p3)) {
			return false;
		}
		yearIds.add(t.p1);
		periodIds.add(t.p2);
		orgIds.add(t.p3);
		if(dto.getFyIds() == null) {
			dto.setFyIds(yearIds);
		} else {
			dto.getFyIds().addAll(yearIds);//dto中的id是引用 yearIds
		}
		if(dto.getPeriodIds() == null) {
			dto.setPeriodIds(periodIds);
		} else {
			dto.getPeriodIds().addAll(periodIds);//dto中的id是引用 periodIds
		}
		// The org ID is filed under the given dimension ID, or under the record's main dimension
		// ID when that ID is missing.
		Long _mainDimId = IDUtils.isNotNull(mainDimId) ? mainDimId : getRecordMainDimId();
		allOrgIdMap.computeIfAbsent(_mainDimId, k -> new HashSet<>(16)).add(t.p3);
		// Every entity dimension gathered so far is re-added, so the DTO also carries orgs from
		// earlier calls.
		allOrgIdMap.forEach((k,v) -> dto.addOrgIds(k, v));
		return true;
	}

	private String getLockMessage() {
		return ResManager.loadKDString("当前数据状态为已锁定，不允许修改。", 
				"DataLockControl_1", "epm-emr-business");
	}

	/**
	 * 采集行数据的年、期间、实体并查询锁定数据
	 * @param rowDataMap
	 */
	public final void  collectAndGetLockData(Collection<Map<String, SimpleDimMember>> rowDataMap) {
		if(CollectionUtils.isNotEmpty(rowDataMap)) {
			DataLockDto dto = getDataLockDto();
			getEntityDimMap().forEach((entityDimNum,entityDimId) -> {
				rowDataMap.forEach(comb -> {
					addToDTO(dto,
							getYearPeriodOrgId(comb, context.getYearDimNum(), context.getPeriodDimNum(), entityDimNum), 
							entityDimId);
				});
			});
			checkResult = DataLockServiceHelper.getLockData(dto);
		}
	}

}
