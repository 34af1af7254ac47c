// Stand-in for the host platform: an Excel import: reads the rows into records (transDataList, which reports row errors) and saves
// them when no row failed; otherwise the errors per Excel row are recorded, as the import page shows them.
package kd.epm.epbs.business.model.impor;

import java.util.LinkedHashMap;
import java.util.List;

import kd.epm.epbs.business.model.view.bean.vo.WorkBookData;
import kd.epm.epbs.business.model.view.valid.ValidResult;
import kd.epm.epbs.common.model.cache.EpbsModelCache;
import kd.epm.epbs.common.model.cache.EpbsModelCacheHelper;
import stubhost.Host;

public abstract class ExcelImportHandler<C extends ImportContext<T>, T> {
    private final C context;

    public ExcelImportHandler(C context) {
        this.context = context;
    }

    public C getContext() {
        return context;
    }

    protected Long getModelId() {
        return null;
    }

    protected EpbsModelCache getModelCache() {
        Long modelId = getModelId();
        return modelId == null ? null : EpbsModelCacheHelper.get(modelId);
    }

    protected abstract List<T> transDataList(WorkBookData workBookData, ValidResult<String> workValid);

    public abstract void save(List<T> data);

    public void execute(WorkBookData workBookData) {
        ValidResult<String> valid = workBookData.getValidResult();
        List<T> data = transDataList(workBookData, valid);
        if (valid.isOk() && data != null && !data.isEmpty()) {
            save(data);
        } else if (!valid.isOk()) {
            Host.record("importErrors", new LinkedHashMap<>(valid.getValidResultMap()));
        }
    }
}
