package kd.epm.emr.common.spread.domain.view.builder.dynamic.event;

/** Something placed on a sheet range that follows row/column inserts and deletes. */
public interface IAdjustRange {

    void adjustRange(AdjustRangeEvent event, boolean isFromReport);
}
