/*
 * Base class for spreadsheet-backed adjustment validators. setCheckData stores the head model and
 * sheet manager from the pair, and validate runs the beforeValidate hook and then the subclass's
 * dealValidate. Subclasses walk rows through iterator, which reads the effective row list from an
 * AreaPositionManger built lazily over the stored sheet manager. Every message goes to the
 * AdjustInformationCollector given at construction: errors go through collectErrorMsg and warnings
 * through collectMsg. isSuccess reads that collector's state, which can include messages from
 * other validators built with the same collector. setCheckData, and setCtx for subclasses that
 * read _ctx(), must run before validate.
 */
package kd.epm.emr.business.adjust.validator.spread;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.validate.ErrorLevel;
import kd.epm.emr.business.adjust.model.AreaPositionManger;
import kd.epm.emr.business.adjust.model.context.AdjustOperationContext;
import kd.epm.emr.business.adjust.validator.AbstractValidator;
import kd.epm.emr.business.adjust.validator.IValidator;
import kd.epm.emr.business.template.ISheetManager;
import kd.epm.emr.common.adjust.model.AdjustInformationCollector;
import kd.epm.emr.common.adjust.model.Colmun;
import kd.epm.emr.common.adjust.model.entity.SpreadDynaEntityObject;
import kd.epm.emr.common.spread.sheet.Cell;
import kd.epm.epbs.common.log.EpbsLogFactory;
import kd.epm.epbs.common.log.WatchLogger;
import kd.epm.epbs.common.util.Pair;

import org.apache.commons.lang.BooleanUtils;

public abstract  class AbstractSpreadValidator<R extends SpreadDynaEntityObject>    implements IValidator<Pair<R, ISheetManager>> {
    public static final WatchLogger LOG = EpbsLogFactory.getWatchLogInstance(AbstractValidator.class);
    private final String itemKey;
    /**
     * Holds whatever setCtx last stored; _ctx() returns null until setCtx is called.
     */
    private AdjustOperationContext _ctx;
    private boolean isOnlyWarning = false;
    private final AdjustInformationCollector informationCollector;
    private AreaPositionManger areaPositionManger;
    private R headModel;
    private ISheetManager sheet;

    public AbstractSpreadValidator(AdjustInformationCollector informationCollector, String itemKey) {
        this.informationCollector = informationCollector;
        this.itemKey = itemKey;
    }

    @Override
    public void setCheckData(Pair<R, ISheetManager> checkData) {
        // p1 is the head model and p2 the sheet manager; both getters return exactly these
        // references.
        this.headModel = checkData.p1;
        this.sheet = checkData.p2;
    }

    /**
     * 校验操作的实现
     */
    @Override
    public void validate() {
        beforeValidate();
        dealValidate();
    }

    protected void beforeValidate() {
    }

    protected abstract void dealValidate();

    /**
     * Hands each effective row number to the consumer in the order the position manager lists
     * them.
     */
    protected void iterator(Consumer<Integer> adjConsumer) {
        for (int row : getEffectRows()) {
            adjConsumer.accept(row);
        }
    }

    public List<Integer> getEffectRows() {
        return getAreaPositionManger().getEffectiveRowList();
    }

    public AreaPositionManger getAreaPositionManger() {
        // Built on first use from the sheet manager present at that moment, then cached for every
        // later call.
        if (this.areaPositionManger == null) {
            this.areaPositionManger = new AreaPositionManger(getSpreadManger());
        }
        return this.areaPositionManger;
    }

    private AdjustInformationCollector getInformationCollector() {
        return informationCollector;
    }

    public R getHeadModel() {
        return headModel;
    }

    public ISheetManager getSpreadManger() {
        return sheet;
    }

    // 添加校验提示消息
    protected void addWarningMessage(int row, String content) {
        addMessage(row, content, ErrorLevel.Warning);
    }

    protected void addErrorMessage(int row, String content) {
        addMessage(row, content, ErrorLevel.Error);
    }


    private void addMessage(int row, String content, ErrorLevel errorLevel) {
        // Only ErrorLevel.Error reaches collectErrorMsg; Warning, and any other level, is recorded
        // through collectMsg.
        if (ErrorLevel.Error.equals(errorLevel)) {
            this.getInformationCollector().collectErrorMsg(row, content);
        } else {
            this.getInformationCollector().collectMsg(row, content);
        }
    }

    /**
     * Defaults to the runtime class name; the subclasses here override it with a fixed simple
     * name.
     */
    protected String getValidatorKey() {
        return this.getClass().getName();
    }

    protected boolean isSuccess() {
        return getInformationCollector().isSuccess();
    }

    @Override
    public void setCtx(AdjustOperationContext ctx) {
        _ctx = ctx;
    }

    public AdjustOperationContext _ctx() {
        return _ctx;
    }

    @Override
    public void setOnlyWarning(Boolean isOnlyWarning) {
        // Auto-unboxing means a null Boolean argument throws NullPointerException here.
        this.isOnlyWarning = isOnlyWarning;
    }

    @Override
    public Boolean isOnlyWarning() {
        return this.isOnlyWarning;
    }


    protected boolean isLinkRow(Integer row) {
        // The cell is read without being created. The result is true only when that cell exists
        // and its "islink" user object is Boolean.TRUE; a missing cell or a null flag gives false.
        Colmun grpColmun = this.getAreaPositionManger().getColmunBySign("groupnum");
        Cell grpCell = this.getSpreadManger().getSheet().getCellNotAdd(row, grpColmun.getCol());
        return grpCell != null && BooleanUtils.isTrue((Boolean) grpCell.getUserObject("islink"));
    }

    public String getItemKey() {
        return this.itemKey;
    }

}
