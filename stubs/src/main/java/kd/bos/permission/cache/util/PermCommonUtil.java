// Stand-in for the host platform: turns data rules / filter conditions into QFilters.
package kd.bos.permission.cache.util;

import org.apache.commons.lang3.StringUtils;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.DataRuleResult;
import kd.bos.permission.api.DataRuleSingleResult;

public class PermCommonUtil {

    /** All rules joined with AND; null when no rule has a condition. */
    public static QFilter convertDataRuleResultToQFilter(DataRuleResult result, long userId, String appId, String entityNum) {
        QFilter all = null;
        for (DataRuleSingleResult single : result.getSingleResultList()) {
            if (StringUtils.isBlank(single.getFilterJson())) {
                continue;
            }
            FilterCondition fc = JSON.parseObject(single.getFilterJson(), FilterCondition.class);
            QFilter f = getQFilterFromFilterCondition(EntityMetadataCache.getDataEntityType(entityNum), fc);
            if (f != null) {
                all = all == null ? f : all.and(f);
            }
        }
        return all;
    }

    public static QFilter getQFilterFromFilterCondition(MainEntityType entityType, FilterCondition fc) {
        if (fc == null) {
            return null;
        }
        FilterBuilder builder = new FilterBuilder(entityType, fc);
        builder.buildFilter(false);
        return builder.getQFilter();
    }
}
