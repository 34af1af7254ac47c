// Stand-in for the host platform: the members of one cube cell, in the order of the cell set's dimensions.
package kd.bos.olap.common;

import java.util.Arrays;

public class MembersKey {

    private final String[] keys;

    public MembersKey(String[] keys) {
        this.keys = keys.clone();
    }

    public String getKey(int index) {
        return keys[index];
    }

    public int size() {
        return keys.length;
    }

    public String[] toArray() {
        return keys.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MembersKey && Arrays.equals(keys, ((MembersKey) o).keys);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(keys);
    }

    @Override
    public String toString() {
        return String.join("|", keys);
    }
}
