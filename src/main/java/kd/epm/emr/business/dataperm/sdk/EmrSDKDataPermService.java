/*
 * Applies dimension data-permission changes sent through the SDK to one data role. assignRecords
 * resolves the role id, then creates a fresh DataPermSaveService and a fresh error map. For each
 * category with entity number "epbs_model" it hands the removal config to unAssignSingleDim and
 * then the addition config to assignSingleDim. Both helpers stage their changes on the shared
 * dataPermSaveService and report problems into the shared infoMap, so they rely on assignRecords
 * having set those fields first. If any problem was recorded, nothing is saved and the messages
 * are returned instead.
 */
package kd.epm.emr.business.dataperm.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.StringJoiner;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.epm.emr.common.model.cache.EmrMemberCache;
import kd.epm.emr.common.model.cache.EmrMemberCacheHelper;
import kd.epm.emr.common.model.cache.EmrModelCache;
import kd.epm.emr.common.model.cache.EmrModelCacheHelper;
import kd.epm.epbs.business.permission.data.DataPermRoleHelper;
import kd.epm.epbs.business.permission.service.sdk.DataPermSaveService;
import kd.epm.epbs.common.cache.permset.bean.SinglePermDimItem;
import kd.epm.epbs.common.enums.AuthTypeEnum;
import kd.epm.epbs.common.enums.AuthTypeTabEnum;
import kd.epm.epbs.common.enums.MultiLangEnumBridge;
import kd.epm.epbs.common.enums.OperationTypeEnum;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.util.OperationLogUtil;
import kd.sdk.epm.emr.perm.bean.DimDataPerm;
import kd.sdk.epm.epbs.dataperm.bean.AbstractDataPerm;
import kd.sdk.epm.epbs.dataperm.bean.DataPermCategory;
import kd.sdk.epm.epbs.dataperm.service.IDataPermService;
import kd.sdk.epm.service.EpmResult;

/**
 * 权限SDK接口
 */
public class EmrSDKDataPermService implements IDataPermService {

	private final static Log log = LogFactory.getLog(EmrSDKDataPermService.class);
	/**
	 * Replaced on every assignRecords call with one bound to the resolved role id; the helper
	 * methods only stage deletions and new rows on it, and nothing is persisted until save() is
	 * called.
	 */
	DataPermSaveService dataPermSaveService;
	/**
	 * Error messages grouped by key: the dimension number for a dimension without authorization
	 * control, or "2" for members that were not found. Any entry here blocks the save.
	 */
	Map<String, Collection<String>> infoMap = new HashMap<>(16);

	/**
	 * Creates the list the first time a key is seen and appends after that, so two dimensions that
	 * both have missing members end up as two messages in the one list under "2".
	 */
	private void addErrorInfo(String type, String info) {
		infoMap.computeIfAbsent(type, k -> new ArrayList<>(10)).add(info); // NOSONAR
	}

	@Override
	public EpmResult assignRecords(String roleNumber, List<? extends DataPermCategory> records) {
		return DataPermRoleHelper.execute(roleNumber, (roleId) -> {
			try {
				dataPermSaveService = new DataPermSaveService(roleId);
				// Reset on each call so that errors left from an earlier call on this instance do
				// not block this one.
				infoMap = new HashMap<>(16);
				for (DataPermCategory category : records) {
					if ("epbs_model".equals(category.getEntityNumber())) {
						EmrModelCache emrModelCache = EmrModelCacheHelper.get(category.getNumber());
						category.getRmTreeConfig().forEach((authkey, permrows) -> {// 取消授权

							// An authkey is split on '&': s[0] must parse as an int tab index and
							// s[1] is the dimension number. A non-numeric prefix throws
							// NumberFormatException, which the catch below turns into a 500
							// result.
							String[] s = authkey.split("&");
							int index = Integer.parseInt(s[0]);
							AuthTypeTabEnum tabEnum = AuthTypeTabEnum.getByIndex(index);
							// Only single-dimension tabs are handled; entries for any other tab
							// index are skipped silently.
							if (tabEnum == AuthTypeTabEnum.SINGLE_DIM) {
								unAssignSingleDim(emrModelCache, s[1], permrows);
							}
						});
						// Additions are processed after all removals for the same category.
						category.getAddTreeConfig().forEach((authkey, permrows) -> {
							String[] s = authkey.split("&");
							int index = Integer.parseInt(s[0]);
							AuthTypeTabEnum tabEnum = AuthTypeTabEnum.getByIndex(index);
							if (tabEnum == AuthTypeTabEnum.SINGLE_DIM) {
								assignSingleDim(emrModelCache, s[1], permrows);
							}
						});
					}
				}
				// Problems still return code 200, with the message lists as the payload, and
				// save() is skipped, so every change staged in this call is dropped. Callers must
				// check the payload and not just the code.
				if (infoMap.size() > 0) {
					return new EpmResult(200, infoMap.values());
				} else {
					dataPermSaveService.save();
					OperationLogUtil.writeLog("epbs_dataperm_assign", OperationTypeEnum.ASSIGN,
							new MultiLangEnumBridge("角色编码“%s”，SDK接口分配权限记录成功。", "EmrSDKDataPermService_1", "epm-emr-business",
									roleNumber));
				}
			} catch (Exception e) {
				// Any exception, including a failed cast or parse, is logged with the role number
				// and returned as 500 with the exception message.
				log.error(String.format("数据角色编码%s权限分配异常：", roleNumber), e);
				return new EpmResult(500, e.getMessage());
			}
			// Reached only after save() and the operation log have succeeded.
			return new EpmResult(200);
		});
	}

	/**
	 * 取消授权
	 *
	 * @param emrModelCache 缓存对象
	 * @param dimNumber     维度编码
	 * @param rows          数据
	 */
	public void unAssignSingleDim(EmrModelCache emrModelCache, String dimNumber, Collection<? extends AbstractDataPerm> rows) {
		// A null result means this dimension is not under authorization-setting control, so the
		// error is keyed by the dimension number and none of its rows are processed.
		SinglePermDimItem singlePermDimItem = emrModelCache.getAuthSet().hitSingleDim(dimNumber);
		if (singlePermDimItem == null) {
			addErrorInfo(dimNumber, String.format(ResManager.loadKDString("编码“%s”未进行授权设置控制。", "EmrSDKDataPermService_2", "epm-emr-business"), dimNumber));
			return;
		}
		StringJoiner info = new StringJoiner(",");
		// Unchecked cast: every row must really be a DimDataPerm, otherwise a ClassCastException
		// surfaces as a 500 result.
		for (DimDataPerm row : (Collection<DimDataPerm>) rows) {
			String number = row.getNumber();
			String viewNumber = row.getViewNumber();
			EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(emrModelCache.getModel().getId(), dimNumber);
			MemberBean member = emrMemberCache.getMember(viewNumber, number);
			if (member != null) {
				Long treeId = dataPermSaveService.getOrGenTreeId(0L, emrModelCache.getModel().getId(),
						"epbs_model");
				// A shared member is resolved to the id of the member it references, so removing a
				// share affects the same permission entries as removing its base member.
				Long memberId = member.isShare() ? member.getRefMemberId() : member.getId();
				List<DynamicObject> recordPermRows = dataPermSaveService.getRecordPermRows(treeId, singlePermDimItem.getGroupSetId(), AuthTypeEnum.DIM);
				if (recordPermRows != null) {
					// The callback returns the id of the record to delete, or null to keep it. A
					// record matches when any of its entries has this member id and a scope equal
					// to the row's range.
					dataPermSaveService.deleteRecord(treeId, singlePermDimItem.getGroupSetId(), AuthTypeEnum.DIM, record -> {
						for (DynamicObject entry : record.getDynamicObjectCollection("entryentity")) {
							// memberId is unboxed here, so this is a numeric comparison and not a
							// reference comparison.
							if (entry.getLong("memberid") == memberId) { //只提出加载服务器上的权限数据与传过来的记录一致的部分
								if (entry.getInt("scope") == row.getRange()) { //数据授权范围是唯一值
									return record.getLong("id");
								}
							}
						}
						return null;
					});
				}
			} else {
				// Unknown member numbers are collected and reported once per dimension; for
				// example, missing "A" and "B" become "A,B" in a single message.
				info.add(number);
			}
		}
		if (info.length() > 0) {
			addErrorInfo("2", String.format(ResManager.loadKDString("维度编码“%1$s”的成员“%2$s”不存在。", "EmrSDKDataPermService_3", "epm-emr-business"), dimNumber, info.toString()));
		}
	}

	/**
	 * 分配维度权限项
	 *
	 * @param emrModelCache 缓存对象
	 * @param dimNumber     维度编码
	 * @param rows          分配数据
	 */
	public void assignSingleDim(EmrModelCache emrModelCache, String dimNumber, Collection<? extends AbstractDataPerm> rows) {
		// Same control check as in unAssignSingleDim; an uncontrolled dimension is reported and
		// skipped.
		SinglePermDimItem singlePermDimItem = emrModelCache.getAuthSet().hitSingleDim(dimNumber);
		if (singlePermDimItem == null) {
			addErrorInfo(dimNumber, String.format(ResManager.loadKDString("编码“%s”未进行授权设置控制。", "EmrSDKDataPermService_2", "epm-emr-business"), dimNumber));
			return;
		}
		StringJoiner info = new StringJoiner(",");
		for (DimDataPerm row : (Collection<DimDataPerm>) rows) {
			String number = row.getNumber();
			String viewNumber = row.getViewNumber();
			int permVal = row.getPermVal();
			int range = row.getRange();
			EmrMemberCache emrMemberCache = EmrMemberCacheHelper.get(emrModelCache.getModel().getId(), dimNumber);
			MemberBean member = emrMemberCache.getMember(viewNumber, number);
			if (member != null) {
				Long treeId = dataPermSaveService.getOrGenTreeId(0L, emrModelCache.getModel().getId(),
						"epbs_model");
				Long memberId = member.isShare() ? member.getRefMemberId() : member.getId();
				String memberTreemodel = emrMemberCache.getDimTypeBean().getMemberTreemodel();
				// Looks for an existing record on this tree and group set whose entries include
				// the same member and scope.
				List<DynamicObject> recordPermRows = dataPermSaveService.getRecordPermRows(treeId, singlePermDimItem.getGroupSetId(), AuthTypeEnum.DIM);
				DynamicObject rs = null;
				if (recordPermRows != null) {
					for (DynamicObject record : recordPermRows) {
						Optional<DynamicObject> first = record.getDynamicObjectCollection("entryentity").stream().filter(entry -> memberId.equals(entry.getLong("memberid"))
								&& entry.getInt("scope") == row.getRange()).findFirst();

						if (first.isPresent()) {
							// The first matching record gets the new permval in place, so
							// re-assigning the same member and range changes the permission value
							// instead of adding a duplicate.
							record.set("permval", permVal);
							rs = record;
							break;
						}
					}
				}
				// When no match is found, a new record is added with the permission value, plus
				// one entry holding the member id, number, tree model and range.
				if (rs == null) {
					rs = dataPermSaveService.addRow(treeId, singlePermDimItem.getGroupSetId(), permVal);
					DataPermSaveService.genRecordEntryEntity(rs, memberId, number, memberTreemodel, range);
				}
			} else {
				info.add(number);
			}
		}
		if (info.length() > 0) {
			addErrorInfo("2", String.format(ResManager.loadKDString("维度编码“%1$s”的成员“%2$s”不存在。", "EmrSDKDataPermService_3", "epm-emr-business"), dimNumber, info.toString()));
		}
	}

}
