// Stand-in for the host platform: a cube calculation: member filters, assignments and the measure they compute.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.List;

public class ComputingCommandInfo extends CommandInfo {

    private List<DimensionFilterItem> filter = new ArrayList<>();
    private final List<FelLambdaExpressionItem> expressionItems = new ArrayList<>();
    private String mainMeaName;

    public List<DimensionFilterItem> getFilter() {
        return filter;
    }

    public void setFilter(List<DimensionFilterItem> filter) {
        this.filter = filter;
    }

    public List<FelLambdaExpressionItem> getExpressionItems() {
        return expressionItems;
    }

    public String getMainMeaName() {
        return mainMeaName;
    }

    public void setMainMeaName(String mainMeaName) {
        this.mainMeaName = mainMeaName;
    }

    @Override
    public String toString() {
        return "{filter:" + filter + ", expressions:" + expressionItems + ", measure:" + mainMeaName + "}";
    }
}
