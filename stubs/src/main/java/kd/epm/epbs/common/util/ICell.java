// Stand-in for the host platform: a cell position (0-based row and column).
package kd.epm.epbs.common.util;

public interface ICell {
    int getRow();

    int getCol();
}
