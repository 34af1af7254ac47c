/*
 * Maps numeric business-status codes to the access-check classes that handle them, and builds a
 * fresh check instance for each requested code. A static registry pairs StatusCodeEnum constants
 * with implementation classes. getBizStatusAccess resolves each code to an enum constant, looks up
 * its class and calls its (EmrBizStatusContext, QueryParmInfo) constructor reflectively, so all
 * instances share the same context and query parameters. getAccessService takes the codes from the
 * query parameters themselves. StatusCodeEnum also gives each code a display color.
 */
package kd.epm.emr.business.bizstatus.helper;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;
import kd.epm.emr.business.bizstatus.access.BizmodelStatusControl;
import kd.epm.emr.business.bizstatus.access.DataAreaUsageControl;
import kd.epm.emr.business.bizstatus.access.DataLockControl;
import kd.epm.emr.business.bizstatus.access.IBizStatusAccess;
import kd.epm.emr.business.bizstatus.access.InputDimMemberControl;
import kd.epm.emr.business.bizstatus.access.MemberSelfControl;
import kd.epm.emr.business.bizstatus.access.NoPermControl;
import kd.epm.emr.business.bizstatus.access.ReadOnlyPermControl;
import kd.epm.emr.business.bizstatus.access.ReportRecordDimMemPermControl;
import kd.epm.emr.business.bizstatus.access.ReportSchemeControl;
import kd.epm.emr.business.bizstatus.access.ReportSchemeReadControl;
import kd.epm.emr.business.bizstatus.access.ReportStatusControl;
import kd.epm.emr.business.bizstatus.access.ReportTemplateReadControl;
import kd.epm.emr.business.bizstatus.access.TemplateCellLockControl;
import kd.epm.emr.business.bizstatus.access.adjust.AdjustBizModelControl;
import kd.epm.emr.business.bizstatus.access.adjust.AdjustMemberSelfControl;
import kd.epm.emr.business.bizstatus.model.EmrBizStatusContext;
import kd.epm.emr.business.bizstatus.model.QueryParmInfo;

public class BizStatusAccessFactory {


    /**
     * Filled once in the static block below. Of the 17 enum constants, 15 are registered;
     * CELLCONDITIONCONTROL and TEMPLATEUSAGECONTROL are not, so requesting code 1 or 2 ends in a
     * KDBizException.
     */
    private static Map<StatusCodeEnum, Class<? extends IBizStatusAccess>> register = new ConcurrentHashMap<>();

    static {
        // Every registered class must expose a public constructor taking (EmrBizStatusContext,
        // QueryParmInfo), because getBizStatusAccess looks it up with getConstructor.
        register.put(StatusCodeEnum.NOPERMCONTROL, NoPermControl.class);
        register.put(StatusCodeEnum.READONLYPERMCONTROL, ReadOnlyPermControl.class);
        register.put(StatusCodeEnum.DATAAREAUSAGECONTROL, DataAreaUsageControl.class);
        register.put(StatusCodeEnum.TEMPLATECELLCONTROL, TemplateCellLockControl.class);
        register.put(StatusCodeEnum.REPORTSTATUSCONTROL, ReportStatusControl.class);
        register.put(StatusCodeEnum.REPORTSCHEMECONTROL, ReportSchemeControl.class);
        register.put(StatusCodeEnum.REPORTTEMPLATEREADCONTROL, ReportTemplateReadControl.class);
        register.put(StatusCodeEnum.REPORTSCHEMEREADCONTROL, ReportSchemeReadControl.class);
        register.put(StatusCodeEnum.BIZMODELSTATUSCONTROL, BizmodelStatusControl.class);
        register.put(StatusCodeEnum.MEMBERSELFCONTROL, MemberSelfControl.class);
        register.put(StatusCodeEnum.REPORTRECORDDIMMEMPERM, ReportRecordDimMemPermControl.class);
        register.put(StatusCodeEnum.ADJUSTBIZMODELCONTROL, AdjustBizModelControl.class);
        register.put(StatusCodeEnum.ADJUSTMEMBERSELFCONTROL, AdjustMemberSelfControl.class);
        register.put(StatusCodeEnum.DATALOCKCONTROL, DataLockControl.class);
        register.put(StatusCodeEnum.INPUTDIMMEMBERCONTROL, InputDimMemberControl.class);
    }


    public static List<IBizStatusAccess> getAccessService(EmrBizStatusContext ctx, QueryParmInfo queryParmInfo) {
        // 按查询类型获取
        return getBizStatusAccess(ctx, queryParmInfo, queryParmInfo.getBizStatusQueryTypes());
    }

    /**
     * Returns one new instance per code, in the order of codes, so a repeated code yields repeated
     * instances and per-instance state such as cached tips is not shared between calls. A null
     * codes list fails with a NullPointerException.
     */
    public static List<IBizStatusAccess> getBizStatusAccess(EmrBizStatusContext ctx, QueryParmInfo queryParmInfo, List<Integer> codes) {
        List<IBizStatusAccess> list = new ArrayList<>(16);
        codes.forEach(s -> {
            // Codes with no enum constant, such as 99, are skipped silently: the return only
            // leaves this lambda, and the loop goes on with the next code.
            StatusCodeEnum statusCodeEnum = StatusCodeEnum.getEnumByCode(s);
            if (statusCodeEnum == null) {
                return;
            }
            Class<? extends IBizStatusAccess> clazz = register.get(statusCodeEnum);
            // A known code without a registered class is an error rather than a skip. This
            // exception is thrown outside the try, so it reaches the caller unchanged.
            if (clazz == null) {
                throw new KDBizException(String.format("status code %d relation class is not register.", s));
            }
            try {
                // (上下文, 查询参数) 构造函数
                Constructor<? extends IBizStatusAccess> cons = clazz.getConstructor(EmrBizStatusContext.class, QueryParmInfo.class);
                list.add(cons.newInstance(ctx, queryParmInfo));
            } catch (Exception ignore) {
                throw new KDBizException(String.format("status code %d relation class create failed: %s", s, ignore));
            }
        });
        return list;
    }


    /**
     * Each constant pairs the numeric code used in query parameters with a hex color string. The
     * two adjustment codes, 13 and 14, use a different color from all the others.
     */
    public enum StatusCodeEnum {
        // 0 无权限
        // 1 单元格条件控制
        // 2 模板使用状态检查
        // 3 报表方案控制
        // 4 报表状态控制
        // 5 报表方案是否可读
        // 6 报表模板是否可读
        // 7 报表记录维度成员权限
        // 8 业务模型状态控制
        // 9 数据区域使用控制
        // 10 只读权限
        // 11 成员自控
        // 12 模板单元格控制
        // 13 调整表业务模型控制
        // 14 调整表成员自控
        // 15 数据锁定检查
        // 16 维度成员输入检查

        NOPERMCONTROL(0, "#C5D9F1"),

        CELLCONDITIONCONTROL(1, "#C5D9F1"),

        TEMPLATEUSAGECONTROL(2, "#C5D9F1"),

        REPORTSCHEMECONTROL(3, "#C5D9F1"),

        REPORTSTATUSCONTROL(4, "#C5D9F1"),

        REPORTSCHEMEREADCONTROL(5, "#C5D9F1"),

        REPORTTEMPLATEREADCONTROL(6, "#C5D9F1"),

        REPORTRECORDDIMMEMPERM(7, "#C5D9F1"),

        BIZMODELSTATUSCONTROL(8, "#C5D9F1"),

        DATAAREAUSAGECONTROL(9, "#C5D9F1"),

        READONLYPERMCONTROL(10, "#C5D9F1"),

        MEMBERSELFCONTROL(11, "#C5D9F1"),
        TEMPLATECELLCONTROL(12, "#C5D9F1"),

        ADJUSTBIZMODELCONTROL(13, "#E5E5E5"),
        ADJUSTMEMBERSELFCONTROL(14, "#E5E5E5"),

        DATALOCKCONTROL(15, "#C5D9F1"),

        INPUTDIMMEMBERCONTROL(16, "#C5D9F1");

        private int code;

        private String color;


        StatusCodeEnum(int i, String color) {
            code = i;
            this.color = color;
        }

        public int getCode() {
            return this.code;
        }

        public String getColor() {
            return this.color;
        }

        /**
         * Scans all constants in turn and returns null for a code that no constant has, which
         * getBizStatusAccess treats as a skip.
         */
        public static StatusCodeEnum getEnumByCode(int i) {
            for (StatusCodeEnum s : StatusCodeEnum.values()) {
                if (s.getCode() == i) {
                    return s;
                }
            }
            return null;
        }
    }

    /**
     * Compares the raw code against NOPERMCONTROL's code, 0, without looking up the enum.
     */
    public static boolean isNoPermControl(int code) {
        return StatusCodeEnum.NOPERMCONTROL.getCode() == code;
    }

    /**
     * Makes the same comparison against MEMBERSELFCONTROL's code, 11.
     */
    public static boolean isMemberSelfControl(int code) {
        return StatusCodeEnum.MEMBERSELFCONTROL.getCode() == code;
    }
}
