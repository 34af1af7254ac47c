// Stand-in for the host platform: imports member rows into a dimension view: checks each row (number, parent, add-only), turns
// the rows into member rows (new or updated by number) and saves them; the model cache is dropped afterwards.
package kd.epm.epbs.business.model.view.handler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.epm.epbs.business.model.view.bean.utils.MemberVoUtils;
import kd.epm.epbs.business.model.view.bean.vo.IMemberVO;
import kd.epm.epbs.business.model.view.bean.vo.MemberExcelVO;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.business.model.view.context.SaveMemberContext;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class MemberExcelImportHandler {
    private final SaveMemberContext context;

    public MemberExcelImportHandler(SaveMemberContext context) {
        this.context = context;
    }

    public SaveMemberContext getContext() {
        return context;
    }

    public long getDimensionId() {
        return context.getDimensionId();
    }

    /** Reads the rows, reports row errors in the sheet's ValidResult, and saves when there are none. */
    public void execute(WorkBookData workBookData) {
        ValidResult<String> valid = workBookData.getValidResult();
        MemberVoUtils utils = context.getVoUtils();
        List<IMemberVO> members = new ArrayList<>();
        List<Map<Integer, String>> rows = workBookData.getRows();
        for (int i = 0; i < rows.size(); i++) {
            int sheetRow = i + context.getHeaderRowIndex() + 2;
            Map<String, Object> rowData = new LinkedHashMap<>();
            for (Map.Entry<String, Integer> h : workBookData.getHeadIndexMap().entrySet()) {
                rowData.put(h.getKey(), rows.get(i).get(h.getValue()));
            }
            try {
                MemberExcelVO vo = utils.toMember(sheetRow, rowData);
                if (vo == null) {
                    valid.appendValidResult(sheetRow, "the number is empty");
                } else {
                    members.add(vo);
                }
            } catch (RuntimeException e) {
                valid.appendValidResult(sheetRow, e.getMessage());
            }
        }
        if (valid.isOk()) {
            try {
                save(members);
            } catch (RowException e) {
                valid.appendValidResult(e.row, e.getMessage());
            }
        }
    }

    /** Writes the members into the dimension's member entity. */
    public void save(List<IMemberVO> members) {
        String entity = context.getDimension().getMemberTreemodel();
        Map<Object, DynamicObject> known = new LinkedHashMap<>();
        for (DynamicObject dy : BusinessDataServiceHelper.load(entity, context.getVoUtils().getFields(),
                new QFilter[] {new QFilter("dimension", "=", context.getDimensionId()),
                    new QFilter("view", "=", context.getViewId())})) {
            known.put(dy.getLong("refmember") == 0L ? dy.getString("number") : dy.getString("number") + "|", dy);
        }
        Map<Object, DynamicObject> changed = new LinkedHashMap<>();
        for (IMemberVO m : members) {
            MemberExcelVO vo = (MemberExcelVO) m;
            if (context.getOperationType() == MemberOperEnum.ADD && known.containsKey(vo.getNumber())) {
                throw new RowException(vo.getIndex(), "member " + vo.getNumber() + " already exists");
            }
            try {
                DynamicObject dy = context.getVoUtils().toMemberObject(vo, known);
                changed.put(dy.getLong("id"), dy);
            } catch (RuntimeException e) {
                throw new RowException(vo.getIndex(), e.getMessage());
            }
        }
        SaveServiceHelper.save(changed.values().toArray(new DynamicObject[0]));
        EpbsModelCacheHelper.invalidateModelKeyById(context.getModel().getId());
    }

    /** A row that cannot be saved. */
    private static class RowException extends RuntimeException {
        private static final long serialVersionUID = 1L;
        private final int row;

        RowException(int row, String msg) {
            super(msg);
            this.row = row;
        }
    }
}
