// Stand-in for the host platform: hands a collection to the consumer in batches of at most batchSize elements.
package kd.epm.epbs.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;

public class BatchProcessHelper {
    public static <T> void batchConsume(Collection<T> data, int batchSize, Consumer<List<T>> consumer) {
        if (data == null || data.isEmpty()) {
            return;
        }
        int size = Math.max(1, batchSize);
        List<T> batch = new ArrayList<>(Math.min(size, data.size()));
        for (T t : data) {
            batch.add(t);
            if (batch.size() == size) {
                consumer.accept(batch);
                batch = new ArrayList<>(size);
            }
        }
        if (!batch.isEmpty()) {
            consumer.accept(batch);
        }
    }
}
