/*
 * Builds query filters on data model references for tasks. Business model or domain ids go through
 * queryDmDataModelIds, which reads enabled emr_bizmodel rows and collects their data model ids.
 * getDmTaskQueryFilter maps those ids to main resource ids and matches them against a task's
 * source or target model. getDmTaskFilterByDomainId is the single-domain entry point.
 */
package kd.epm.emr.business.etl;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.datamodel.DataModelHelper;
import kd.epm.epbs.common.util.CollectionUtils;
import kd.epm.epbs.common.util.IDUtils;
import kd.epm.epbs.common.util.LongUtil;
import kd.epm.epbs.common.util.MapUtils;
import kd.epm.epbs.common.util.QFBuilder;

/**
 * 分摊管理帮助类
 */
public class EmrEtlHelper {

    /**
     * The type string picks the emr_bizmodel column the ids are matched against: "1" model, "2"
     * businessdomainid, "3" id; any other type, or empty input, yields an empty set without
     * querying.
     */
    public static Set<Long> queryDmDataModelIds(Collection<Long> nodeIds, String type) {

        if (CollectionUtils.isEmpty(nodeIds)) {
            return new HashSet<>(1);
        }

        // Every lookup is limited to rows whose enable field is "1", whichever column the ids are
        // matched on.
        QFBuilder qfBuilder = new QFBuilder("enable", "=", "1");

        if ("1".equals(type)) {
            qfBuilder.add("model", "in", nodeIds);
        } else if ("2".equals(type)) {
            qfBuilder.add("businessdomainid", "in", nodeIds);
        } else if ("3".equals(type)) {
            qfBuilder.add("id", "in", nodeIds);
        } else {
            // 业务模型类型未知
            return new HashSet<>(1);
        }

        // Rows whose datamodelid fails IDUtils.isNotNull are dropped, and the set removes
        // duplicates when several business models share one data model.
        return QueryServiceHelper.query("emr_bizmodel", "id,datamodelid", qfBuilder.toArray()).stream()
                .map(item -> item.getLong("datamodelid"))
                .filter(IDUtils::isNotNull)
                .collect(Collectors.toSet());
    }


    /**
     * 根据任务领域id查询对应的数据模型条件
     *
     * @param objIds       主键id
     * @param isTaskPerfix 是否给任务字段添加前缀task.
     * @return 筛选项
     */
    public static QFilter getDmTaskQueryFilter(Collection<Long> objIds, String type, boolean isTaskPerfix) {

        // If the ids are empty, if no data model is found, or if no main resource id is found,
        // control falls through to the filter below.
        if (CollectionUtils.isNotEmpty(objIds)) {

            Set<Long> dmDataModelIds = queryDmDataModelIds(objIds, type);

            if (CollectionUtils.isNotEmpty(dmDataModelIds)) {
                // 查询数据模型对应的主资源id
                Map<Long, Long> dataModelResMainIdMap = DataModelHelper.getDataModelResMainIdMap(dmDataModelIds);

                if (MapUtils.isNotEmpty(dataModelResMainIdMap)) {
                    // With the prefix, e.g. isTaskPerfix true gives "task.datamodesrc.id", so the
                    // filter can be applied to a query where task is a joined field.
                    String taskPerfix = isTaskPerfix ? "task." : "";

                    // A task matches when either its source or its target data model is among the
                    // main resource ids, e.g. values {10, 11} give "datamodesrc.id in (10,11) or
                    // datamodetar.id in (10,11)".
                    return new QFilter(taskPerfix + "datamodesrc.id", "in", dataModelResMainIdMap.values()).or(new QFilter(taskPerfix + "datamodetar.id", "in", dataModelResMainIdMap.values()));
                }
            }
        }

        // 无匹配数据模型时返回不命中任何记录的条件
        return new QFilter("id", "=", 0L);
    }

    /**
     * Wraps one domain id, converted with LongUtil.toLong, in a list and queries by business
     * domain, which is type "2".
     */
    public static QFilter getDmTaskFilterByDomainId(Object domainId, boolean isTaskPerfix) {

        return getDmTaskQueryFilter(Lists.newArrayList(LongUtil.toLong(domainId)), "2", isTaskPerfix);
    }

}
