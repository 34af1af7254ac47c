package kd.epm.emr.business.rules.sharerule.service;

import java.util.List;
import java.util.Map;

/**
 * 分配规则执行引擎接口定义
 */
public interface ShareRuleEngine {

    /**
     * 执行分配
     */
    Map<Long,List<String>> share() ;
}
