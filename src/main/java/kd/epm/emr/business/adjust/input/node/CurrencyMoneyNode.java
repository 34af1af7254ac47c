/*
 * Holds one amount record for an adjustment input: debit, credit and total amounts plus a currency
 * id and an account id. Callers read amounts back with nulls turned into zero or raw.
 * isDebitDirect resolves the account's debit/credit direction, and clear() resets every field so
 * one instance can be reused.
 */
package kd.epm.emr.business.adjust.input.node;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.epm.emr.business.adjust.provider.AdjustMainDimProvider;
import kd.epm.epbs.common.cache.EpbsThreadCache;
import kd.epm.epbs.common.enums.model.DimTypeEnum;
import kd.epm.epbs.common.enums.model.DrCRDirectEnum;
import kd.epm.epbs.common.model.bean.AccountBaseMemberBean;
import kd.epm.epbs.common.model.bean.IBizModelDim;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epdm.business.di.util.CollectionUtil;

public class CurrencyMoneyNode {

	//BigDecimal 核算值
	private BigDecimal debit;
	private BigDecimal credit;
	private BigDecimal summoney;
	
	//维度 币别（自定义币别）， 账户
	private Long currencyId;
	private Long accId;
	
	/**
	 * Created lazily by the first addErrorMsg, so it stays null for a node that never reported an
	 * error.
	 */
	private List<String> errorMsgList;
	
	public void setSummoney(BigDecimal summoney) {
		this.summoney = summoney;
	}

	public void setCurrencyId(Long currencyId) {
		this.currencyId = currencyId;
	}

	public void setAccId(long accId) {
		this.accId = accId;
	}
	
	public void setDebit(BigDecimal debit) {
		this.debit = debit;
	}

	public void setCredit(BigDecimal credit) {
		this.credit = credit;
	}

	/**
	 * The plain getters turn an unset amount into zero; the getReal variants return the raw field
	 * so a caller can tell unset from zero.
	 */
	public BigDecimal getSummoney() {
		return summoney==null?BigDecimal.ZERO:summoney;
	}
	
	public BigDecimal getDebit() {
		return debit==null?BigDecimal.ZERO:debit;
	}

	public BigDecimal getCredit() {
		return credit==null?BigDecimal.ZERO:credit;
	}

	public BigDecimal getRealDebit() {
		return debit;
	}

	public BigDecimal getRealCredit() {
		return credit;
	}
	
	public BigDecimal getRealSummoney() {
		return summoney;
	}

	public Long getAccId() {
		return accId;
	}

	public Long getCurrencyId() {
		return currencyId;
	}
	
	/**
	 * Uses only the first Account-type dimension and returns true when there is none or the
	 * account member is not found; otherwise the result is true only when the member's direction
	 * equals BORROW_PLUS_lOAN_MINUS.
	 */
	public boolean isDebitDirect(Long modelId,long bizModelId) {
		List<IBizModelDim> dimList = AdjustMainDimProvider.getDimByDimType(modelId,bizModelId, DimTypeEnum.Account);
		IBizModelDim accDim = CollectionUtil.isEmpty(dimList)?null:dimList.get(0);
		
		if(accDim==null) {
			//无科目维度时认为是借方
			return true;
		}
		
		MemberBean memberBean = EpbsThreadCache.findMemberBeanById(modelId, accDim.getNumber(), this.getAccId());
		return memberBean==null?true:DrCRDirectEnum.BORROW_PLUS_lOAN_MINUS.getIndex().equals(((AccountBaseMemberBean) memberBean.getBaseMemberBean()).getDrcrDirect());
	}

	public void addErrorMsg(String msg) {
		if(errorMsgList==null) {
			errorMsgList = new ArrayList<>(4);
		}
		errorMsgList.add(msg);
	}
	
	/**
	 * Null if no message was ever added, but an empty string after clear() because the emptied
	 * list is kept; messages "a" and "b" give "a;b".
	 */
	public String getErrorMsg() {
		if(errorMsgList==null) return null;
		return String.join(";", errorMsgList);
	}

	public void clear() {
		
		
		this.currencyId = null;
		this.summoney = null;
		this.accId = null;
		
		this.debit = null;
		this.credit = null;
		
		if(errorMsgList!=null) {
			errorMsgList.clear();
		}

	}
	
}
