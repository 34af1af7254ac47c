// Stand-in for the host platform: dimension member permissions: which members of a dimension fall in the context's permission set.
package kd.epm.epbs.business.permission.data.service;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.epm.epbs.business.permission.data.context.PermContext;

public interface IDimPermService {
    boolean check(PermContext<?> ctx, String dimNumber, Long memberId);

    Set<Long> getMembIds(PermContext<?> ctx, String dimNumber, Collection<Long> memberIds);

    Set<Long> getAllMembIds(PermContext<?> ctx, String dimNumber);

    Set<String> getMembNums(PermContext<?> ctx, String dimNumber, Collection<String> memberNumbers);

    Set<String> getAllMembNums(PermContext<?> ctx, String dimNumber);

    Set<String> getPermControlDims(PermContext<?> ctx);

    QFilter getQFitler(PermContext<?> ctx, String dimNumber, String field, List<?> extraIds);
}
