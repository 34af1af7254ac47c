/*
 * Holds the locked cell ranges of one relation-list data area and answers whether a given cell is
 * locked. All range lists come from the area setting when the service is constructed. The
 * fixed-lock row and column sets are built lazily on first use. isLock combines the float, fixed,
 * metric-filter and block-float checks, and stops at the first one that matches.
 */
package kd.epm.emr.business.report.service;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.epm.emr.business.template.areasetting.IDataAreaSetting;
import kd.epm.emr.common.template.Tuple;
import kd.epm.epbs.common.util.RangeModel;

/**
 * 关系列表锁定的行列信息缓存服务
 */
public class RelationAreaLockService {

    private IDataAreaSetting dsa;

    /**
     * Ranges in k supply locked row bounds and ranges in v supply locked column bounds, as
     * getLockFixRC reads them.
     */
    private Tuple<List<RangeModel>, List<RangeModel>> lockFixRM;
    private List<RangeModel> floatLockRMs;
    private List<RangeModel> floatLockRanges;

    private List<RangeModel> metricHasFilterRMs;
    private Set<Integer> lockRows;
    private Set<Integer> lockCols;

    private List<RangeModel> blockFloatRMs;

    public RelationAreaLockService(IDataAreaSetting dsa) {
        this.dsa = dsa;
        this.floatLockRanges = new ArrayList<>(16);
        this.metricHasFilterRMs = new ArrayList<>(16);
        // Both lists are created before these calls and passed into them; their getters return
        // those same list objects.
        this.lockFixRM = dsa.getLockFixRC(this.metricHasFilterRMs);
        this.floatLockRMs = dsa.getLockFloatRC4Report(this.floatLockRanges);
        this.blockFloatRMs = dsa.getBlockFloatRMs();
    }
    public IDataAreaSetting getDsa() {
        return dsa;
    }

    public Tuple<List<RangeModel>, List<RangeModel>> getLockFixRM() {
        return lockFixRM;
    }

    public List<RangeModel> getFloatLockRMs() {
        return floatLockRMs;
    }

    /**
     * Only the start and end row or column of each range is collected, not the rows or columns
     * between them; a range over rows 3 to 6 locks rows {3, 6}. Each set is built once, on the
     * first call for that axis.
     */
    public Set<Integer> getLockFixRC(boolean isRow) {
        if (isRow && lockRows == null) {
            this.lockRows = new HashSet<>(16);
            getLockFixRM().k.forEach(rangeModel-> {
                lockRows.add(rangeModel.getY_start());
                lockRows.add(rangeModel.getY_end());
            });
        } else if (!isRow && lockCols == null) {
            this.lockCols = new HashSet<>(16);
            getLockFixRM().v.forEach(rangeModel-> {
                lockCols.add(rangeModel.getX_start());
                lockCols.add(rangeModel.getX_end());
            });
        }
        return isRow ? lockRows : lockCols;
    }

    public boolean isLock (int row, int col) {
        // isInFloatLockRange is not part of this check.
        return isInFloatLock(row, col) || isInFixLock(row, col) || isInMetricHasFilter(row, col) || isInBlockFloat(row, col);
    }

    public boolean isInFloatLock (int row, int col) {
        return getFloatLockRMs().stream().anyMatch(rm->rm.checkIsInArea(row, col));
    }

    public boolean isInFixLock (int row, int col) {
        return getLockFixRC(true).contains(row) || getLockFixRC(false).contains(col);
    }

    public boolean isInMetricHasFilter (int row, int col) {
        return getMetricHasFilterRMs().stream().anyMatch(rm->rm.checkIsInArea(row, col));
    }

    public List<RangeModel> getFloatLockRanges() {
        return floatLockRanges;
    }

    public List<RangeModel> getMetricHasFilterRMs() {
        return metricHasFilterRMs;
    }

    public List<RangeModel> getBlockFloatRMs() {
        return blockFloatRMs;
    }

    public boolean isInFloatLockRange (int row, int col) {
        return getFloatLockRanges().stream().anyMatch(rm->rm.checkIsInArea(row, col));
    }

    public boolean isInBlockFloat (int row, int col) {
        return getBlockFloatRMs().stream().anyMatch(rm->rm.checkIsInArea(row, col));
    }
}
