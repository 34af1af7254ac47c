package kd.epm.emr.business.rules.articulationcheck.service;

import kd.epm.emr.business.rules.articulationcheck.enums.CheckResultenum;
import kd.epm.epbs.business.formula.calculate.CalculateService;

/**
 * 勾稽检查接口
 */
public interface ArticulationCheckService {

    /**
     *  勾稽检查需要保存两个结构：
     * 1、勾稽检查结果 checkResult ：对于上报数，保存检查对象、一个，检查项目可以是多个。对于公式数，则每个对象对应一条公式
     * 2、勾稽检查结果表体  checkDetail：保存明细，下钻打开时，主要的信息都从明细中获取
     * 3、上方过滤条件会同时对两个结果表产生作用。
     * @param ctx ctx
     * @return 枚举
     */
    CheckResultenum check(CalculateService ctx);

}
