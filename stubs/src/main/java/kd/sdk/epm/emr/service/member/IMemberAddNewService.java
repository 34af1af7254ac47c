// Stand-in for the host platform: the SDK service that adds or updates members.
package kd.sdk.epm.emr.service.member;

import java.util.List;

import kd.sdk.epm.emr.service.member.bean.MemberAddNewParameter;
import kd.sdk.epm.emr.service.member.bean.MemberResult;
import kd.sdk.epm.service.EpmResult;

public interface IMemberAddNewService {
    EpmResult<List<MemberResult>> execute(MemberAddNewParameter parameter);
}
