// Stand-in for the host platform: a cube save: the dimensions of each row, its measures, and fixed dimensions.
package kd.bos.olap.dataSources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SaveCommandInfo extends CommandInfo {

    private List<String> dimensions = new ArrayList<>();
    private List<String> measures = new ArrayList<>();
    private final List<FixedDimension> fixedDimensions = new ArrayList<>();

    public List<String> getDimensions() {
        return dimensions;
    }

    public void setDimensions(List<String> dimensions) {
        this.dimensions = new ArrayList<>(dimensions);
    }

    public void setDimensions(String[] dimensions) {
        setDimensions(Arrays.asList(dimensions));
    }

    public void addDimensions(String[] dims) {
        dimensions.addAll(Arrays.asList(dims));
    }

    public List<String> getMeasures() {
        return measures;
    }

    public void setMeasures(List<String> measures) {
        this.measures = new ArrayList<>(measures);
    }

    public void setMeasures(String[] measures) {
        setMeasures(Arrays.asList(measures));
    }

    /** Adds {dimension, member}. */
    public void addfixedDimension(String[] dimAndMember) {
        fixedDimensions.add(new FixedDimension(dimAndMember[0], dimAndMember[1]));
    }

    public List<FixedDimension> getFixedDimensions() {
        return fixedDimensions;
    }

    @Override
    public String toString() {
        return "{dimensions:" + dimensions + ", measures:" + measures + ", fixed:" + fixedDimensions + "}";
    }
}
