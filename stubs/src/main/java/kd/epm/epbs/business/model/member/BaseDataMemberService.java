// Stand-in for the host platform: keeps a dimension's members in step with the base data it is linked to: emr_dimension.basedataid
// names a row of epbs_basedataset whose "entity" field is the base-data entity; its rows (number, name, parent
// as the parent row's id) are imported into the view as members (added or updated by number).
package kd.epm.epbs.business.model.member;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.context.SaveMemberContext;
import kd.epm.epbs.business.model.view.handler.MemberExcelImportHandler;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;

public class BaseDataMemberService {
    protected MemberExcelImportHandler getMemberExcelImportHandler(EpbsModelCache modelCache, long dimId, long viewId) {
        return new MemberExcelImportHandler(new SaveMemberContext(modelCache, dimId, viewId));
    }

    public ValidResult<String> syncBaseDataMember(long modelId, long dimId, long viewId) {
        DynamicObject dim = QueryServiceHelper.queryOne("emr_dimension", "id,model,basedataid",
                new QFilter[] {new QFilter("id", "=", dimId)});
        EpbsModelCache mc = EpbsModelCacheHelper.get(modelId);
        if (viewId == 0L && mc.getDefaultView(dimId) != null) {
            viewId = mc.getDefaultView(dimId).getId();
        }
        return dim == null ? new ValidResult<String>() : syncBaseDataMember(mc, dim, viewId);
    }

    public ValidResult<String> syncBaseDataMember(EpbsModelCache modelCache, DynamicObject dimRow, Long viewId) {
        DynamicObject set = QueryServiceHelper.queryOne("epbs_basedataset", "id,entity",
                new QFilter[] {new QFilter("id", "=", dimRow.getLong("basedataid"))});
        WorkBookData data = new WorkBookData();
        if (set != null) {
            Map<Long, String> numbers = new HashMap<>();
            List<DynamicObject> rows = new ArrayList<>(QueryServiceHelper.query(set.getString("entity"),
                    "id,number,name,parent", new QFilter[0]));
            for (DynamicObject r : rows) {
                numbers.put(r.getLong("id"), r.getString("number"));
            }
            List<Map<String, Object>> fields = new ArrayList<>();
            for (DynamicObject r : rows) {
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("number", r.getString("number"));
                f.put("name", r.getString("name"));
                f.put("parent.number", numbers.get(r.getLong("parent")));
                fields.add(f);
            }
            data.setFieldDataList(fields);
        }
        getMemberExcelImportHandler(modelCache, dimRow.getLong("id"), viewId).execute(data);
        return data.getValidResult();
    }
}
