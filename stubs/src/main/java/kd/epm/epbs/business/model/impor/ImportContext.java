// Stand-in for the host platform: what an Excel import handler reads: the template (head columns), the rows read so far, limits.
package kd.epm.epbs.business.model.impor;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.epbs.business.model.view.context.MemberOperEnum;
import kd.epm.epbs.common.fileImport.entity.Header;
import kd.epm.epbs.common.fileImport.entity.ImportEntity;
import kd.epm.epbs.common.util.UserUtils;

public class ImportContext<T> implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<T> excelDataList = new ArrayList<>();
    private MemberOperEnum operationType = MemberOperEnum.ADD_AND_UPDATE;

    public ImportContext() {
    }

    /** The rows the handler has read. */
    public List<T> getExcelDataList() {
        return excelDataList;
    }

    public int getLimit() {
        return 50000;
    }

    public int getHeaderRowIndex() {
        return 0;
    }

    public Long getUserId() {
        return UserUtils.getUserId();
    }

    public MemberOperEnum getOperationType() {
        return operationType;
    }

    public void setOperationType(MemberOperEnum operationType) {
        this.operationType = operationType;
    }

    public String getTemplateName() {
        return "import";
    }

    protected Map<String, Header> getDefaultHeaderData() {
        return new LinkedHashMap<>();
    }

    public Map<String, Header> getHeaderData() {
        return getDefaultHeaderData();
    }

    protected ImportEntity createTemplateData(boolean isImport) {
        ImportEntity e = new ImportEntity();
        e.setTemplateName(getTemplateName());
        e.setSheetHeaderMap(getHeaderData());
        return e;
    }

    public ImportEntity getTemplateData(boolean isImport) {
        return createTemplateData(isImport);
    }
}
