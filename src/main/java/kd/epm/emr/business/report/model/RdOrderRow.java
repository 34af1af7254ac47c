/*
 * Wraps one Row with a list of values used to order it.
 */
package kd.epm.emr.business.report.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;

/**
 *  维度排序后行
 *
 */
public class RdOrderRow {

    private List<Object> orderValues;

    private Row row;

    public RdOrderRow(Row row) {
        this.row = row;
    }

    /**
     * The list is created on first add, so getOrderValues returns null until addOrderValue or
     * setOrderValues is called. Values keep the order in which they were added.
     */
    public void addOrderValue(Object v){
        if(orderValues == null){
            orderValues = new ArrayList<>(16);
        }
        orderValues.add(v);
    }

    public List<Object> getOrderValues() {
        return orderValues;
    }

    public void setOrderValues(List<Object> orderValues) {
        this.orderValues = orderValues;
    }

    public Row getRow() {
        return row;
    }

    public void setRow(Row row) {
        this.row = row;
    }
}
