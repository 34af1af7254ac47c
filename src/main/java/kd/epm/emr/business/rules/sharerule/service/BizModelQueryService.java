/*
 * Reads business-model data through the model query helper. queryDataSet returns the DataSet for
 * the main request. When both a reference request and a join field map are set, it returns the
 * inner join of the two instead, keeping only the main set's fields. queryData copies that DataSet
 * into an in-memory CommonRowInput, using the streaming query unless debug is on. queryDataSet
 * overrides the interface default, so it queries directly instead of routing through queryData.
 */
package kd.epm.emr.business.rules.sharerule.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.exception.KDBizException;
import kd.epm.emr.business.rules.utils.RuleUtil;
import kd.epm.emr.business.serviceHelper.EmrModelQueryServiceHelper;
import kd.epm.emr.business.serviceHelper.model.EmrModelRequest;
import kd.epm.epbs.business.mservice.BizDataModelResponse;
import kd.epm.epbs.business.rules.support.dataset.CommonRowInput;

public class BizModelQueryService implements DataQueryService {

    private final EmrModelRequest request;
    /**
     * Join keys mapping left-side field names to right-side field names; used only together with
     * refRequest.
     */
    private Map<String, String> leftJoinRightFieldMap;
    private EmrModelRequest refRequest;
    /**
     * When true, queryData uses the non-streaming query.
     */
    private boolean isDebug;

    public BizModelQueryService(EmrModelRequest request) {
        this.request = request;
    }

    public BizModelQueryService(EmrModelRequest request, boolean isDebug) {
        this.request = request;
        this.isDebug = isDebug;
    }

    public BizModelQueryService(EmrModelRequest request, EmrModelRequest refRequest, Map<String, String> leftJoinRightFieldMap, boolean isDebug) {
        this.request = request;
        this.refRequest = refRequest;
        this.leftJoinRightFieldMap = leftJoinRightFieldMap;
        this.isDebug = isDebug;
    }

    @Override
    public Input queryData() {
        // An AbstractRow hands back its values array directly; any other row is copied cell by
        // cell by index.
        Function<Row, Object[]> function = row -> {
            if (row instanceof AbstractRow) {
                return ((AbstractRow) row).values();
            }
            int size = row.size();
            Object[] values = new Object[size];
            for (int i = 0; i < size; i++) {
                values[i] = row.get(i);
            }
            return values;
        };
        // All rows and the row meta are taken before try-with-resources closes the DataSet, so the
        // returned input holds only copied arrays.
        try (DataSet dataSet = queryDataSet(!isDebug)) {
            List<Object[]> rows = new ArrayList<>();
            dataSet.iterator().forEachRemaining(row -> {
                Object[] values = function.apply(row);
                rows.add(values);
            });
            return new CommonRowInput(rows, dataSet.getRowMeta());
        }
    }

    @Override
    public DataSet queryDataSet(boolean isStream) {
        // The join needs both a reference request and join keys; if either is missing, only the
        // main request is queried.
        if (!Objects.isNull(refRequest) && !Objects.isNull(leftJoinRightFieldMap)) {
            DataSet dataSet = queryDataSet(isStream, this.request);
            DataSet refDataSet = queryDataSet(isStream, this.refRequest);
            // An inner join drops main rows with no match in the reference set, and the empty
            // array selects no reference fields into the output.
            return RuleUtil.Join(dataSet, refDataSet, leftJoinRightFieldMap, JoinType.INNER, dataSet.getRowMeta().getFieldNames(), new String[0]);
        }
        return queryDataSet(isStream, this.request);
    }

    /**
     * Picks the streaming or plain query by the flag; an unsuccessful response becomes a
     * KDBizException carrying its message.
     */
    private DataSet queryDataSet(boolean isStream, EmrModelRequest emrModelRequest) {
        BizDataModelResponse response;
        if (isStream) {
            response = EmrModelQueryServiceHelper.queryStream(emrModelRequest);
        }else {
            response = EmrModelQueryServiceHelper.query(emrModelRequest);
        }
        if (response.isSuccess()) {
            return (DataSet) response.getData();
        }else {
            throw new KDBizException(response.getMessage());
        }
    }
}
