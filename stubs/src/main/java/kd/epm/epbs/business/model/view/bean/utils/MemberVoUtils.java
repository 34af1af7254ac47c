// Stand-in for the host platform: turns import rows into members and members into rows of the dimension's member entity.
// Enum-like cells come as "(code)"; "parent.number" names the parent (an existing member of the view or a
// row imported before); "defcurrency" is a currency member number.
package kd.epm.epbs.business.model.view.bean.utils;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.epm.epbs.business.model.view.bean.vo.MemberExcelVO;
import kd.epm.epbs.business.model.view.context.SaveMemberContext;
import kd.epm.epbs.common.model.bean.DimensionBean;
import kd.epm.epbs.common.model.bean.MemberBean;
import kd.epm.epbs.common.model.cache.EpbsMemberCacheHelper;

public class MemberVoUtils {
    private static final String[] PLAIN = {"name", "shortname", "description", "drcrdirect", "aggoprt", "storagetype",
        "datatype", "startmonth", "startday", "endmonth", "endday", "isinnerorg"};
    private final SaveMemberContext context;

    public MemberVoUtils(SaveMemberContext context) {
        this.context = context;
    }

    protected SaveMemberContext getContext() {
        return context;
    }

    public MemberExcelVO createExcelVo() {
        return new MemberExcelVO();
    }

    /** The member entity fields an import reads. */
    public String getFields() {
        return "id,number,name,parent,view,dimension,model,dseq,aggoprt,storagetype,datatype,shortname,description,"
                + "currency,drcrdirect,refmember";
    }

    /** The member of a row; null for an empty row. */
    public MemberExcelVO toMember(int index, Map<String, Object> rowData) {
        Object number = rowData.get("number");
        if (number == null || number.toString().trim().isEmpty()) {
            return null;
        }
        MemberExcelVO vo = createExcelVo();
        vo.setIndex(index);
        for (Map.Entry<String, Object> e : rowData.entrySet()) {
            Object v = e.getValue();
            String s = v == null ? null : v.toString().trim();
            if (s != null && s.startsWith("(") && s.endsWith(")")) {
                s = s.substring(1, s.length() - 1);
            }
            vo.getValues().put(e.getKey(), s);
        }
        return vo;
    }

    /** The member row for the member: the row already known by number (updated) or a new one. */
    public DynamicObject toMemberObject(MemberExcelVO vo, Map<Object, DynamicObject> updateObjects) {
        DimensionBean dim = context.getDimension();
        String entity = dim.getMemberTreemodel();
        boolean share = "1".equals(vo.get("reftype"));
        String key = share ? vo.getNumber() + "|" + vo.getParentNumber() : vo.getNumber();
        DynamicObject dy = updateObjects.get(key);
        if (dy == null) {
            dy = BusinessDataServiceHelper.newDynamicObject(entity);
            dy.set("id", DB.genGlobalLongId());
            dy.set("number", vo.getNumber());
            dy.set("model", context.getModel().getId());
            dy.set("dimension", dim.getId());
            dy.set("view", context.getViewId());
            dy.set("dseq", updateObjects.size() + 1);
            dy.set("storagetype", "1");
            dy.set("aggoprt", "+");
            updateObjects.put(key, dy);
        }
        for (String f : PLAIN) {
            if (vo.get(f) != null) {
                dy.set(f, vo.get(f));
            }
        }
        String parent = vo.getParentNumber();
        if (parent != null && !parent.isEmpty()) {
            dy.set("parent", idOf(parent, updateObjects, "parent"));
        }
        String currency = vo.get("defcurrency");
        if (currency != null && !currency.isEmpty() && context.getModelCache().getCurrencyDimension() != null) {
            MemberBean cur = EpbsMemberCacheHelper.get(context.getModel().getId(),
                    context.getModelCache().getCurrencyDimension().getId()).getMemberOnlyForNotHasViewDim(currency);
            if (cur == null) {
                throw new KDBizException("currency " + currency + " does not exist");
            }
            dy.set("currency", cur.getId());
        }
        if (share) {
            dy.set("refmember", idOf(vo.getNumber(), null, "shared member"));
        }
        return dy;
    }

    /** The id of the member with that number in the view: one imported in this run, or an existing one. */
    private long idOf(String number, Map<Object, DynamicObject> updateObjects, String what) {
        DynamicObject row = updateObjects == null ? null : updateObjects.get(number);
        if (row != null) {
            return row.getLong("id");
        }
        MemberBean m = EpbsMemberCacheHelper.get(context.getModel().getId(), context.getDimensionId())
                .getMember(context.getViewId(), number);
        if (m == null || m.isShare()) {
            throw new KDBizException(what + " " + number + " does not exist");
        }
        return m.getId();
    }
}
