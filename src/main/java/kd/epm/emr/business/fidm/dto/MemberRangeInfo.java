/*
 * Wraps a list of members as one range. The no-argument constructor leaves the list null, so
 * readers must check for null before iterating it.
 */
package kd.epm.emr.business.fidm.dto;

import java.io.Serializable;
import java.util.List;

public class MemberRangeInfo implements Serializable {
	
	private static final long serialVersionUID = 4519038148989512739L;
	
	private List<MemberDisplayInfo> member;
	
	public MemberRangeInfo() {
		
	}
	
	public MemberRangeInfo(List<MemberDisplayInfo> member) {
		this.member = member;
	}

	public List<MemberDisplayInfo> getMember() {
		return member;
	}

	public void setMember(List<MemberDisplayInfo> member) {
		this.member = member;
	}
	
}
