/*
 * Declares the one save operation for a data set together with its trace parameter. It also has a
 * static helper that cuts an element iterator into lists of a fixed size, so callers can handle
 * rows batch by batch.
 */
package kd.epm.emr.business.rules.sharerule.service;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kd.bos.algo.DataSet;
import kd.epm.epbs.business.datatrace.model.TraceInfoParam;

/**
 * 数据保存服务: writes a data set into a business model.
 */
public interface DataSaveService {

    void saveData(DataSet dataSet, TraceInfoParam traceInfoParam);

    /**
     * Splits the elements into consecutive lists of at most size elements (the last one may be
     * shorter). Each list is a new list, so lists taken earlier stay valid.
     */
    static <T> Iterator<List<T>> batch(Iterator<T> iterator, int size) {
        // Checked before any element is read. With size 0, next() would consume nothing and return
        // empty lists forever while hasNext() stayed true.
        if (size <= 0) {
            throw new IllegalArgumentException("batch size must be positive: " + size);
        }
        return new Iterator<List<T>>() {
            @Override
            public boolean hasNext() {
                // There is no look-ahead buffer, so a batch exists exactly when the source has one
                // more element. Because of this, next() never returns an empty list.
                return iterator.hasNext();
            }

            @Override
            public List<T> next() {
                if (!iterator.hasNext()) {
                    throw new NoSuchElementException();
                }
                // The starting capacity is capped at 1024. A size of 100000 therefore does not
                // allocate a huge array before any row arrives; the list grows as needed.
                List<T> list = new ArrayList<>(Math.min(size, 1024));
                // Example: five elements with size 2 give [a,b], then [c,d], then [e].
                while (list.size() < size && iterator.hasNext()) {
                    list.add(iterator.next());
                }
                return list;
            }
        };
    }
}
