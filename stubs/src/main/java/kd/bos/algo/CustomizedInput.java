// Stand-in for the host platform: an input that hands out its rows as Object[] with their columns.
package kd.bos.algo;

import java.util.Iterator;

public interface CustomizedInput extends Input, AutoCloseable {

    Iterator<Object[]> createIterator();

    RowMeta getRowMeta();

    @Override
    void close();
}
