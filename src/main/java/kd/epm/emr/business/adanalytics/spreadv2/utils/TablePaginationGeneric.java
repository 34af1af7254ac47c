/*
 * Pages through the Cartesian product of several lists without building the whole product. Each
 * combination has a flat index in which the last list varies fastest, and strides derived from the
 * list sizes turn a flat index into one position per list. A page is produced by decoding the
 * indices from pageIndex*pageSize up to the page end. calculateTotalCombinations supplies the
 * product size, or -1 on int overflow, for both paging and PageInfo, and the iterator decodes its
 * start index the same way before stepping like an odometer. Instances hold no fields, so one
 * instance can serve many calls.
 */
package kd.epm.emr.business.adanalytics.spreadv2.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class TablePaginationGeneric<T> {


    /**
     * 高效获取指定页的笛卡尔积数据段
     * 使用矩阵索引转换算法，无需全量加载
     *
     * @param data 原始数据集合，每个子集合代表一个维度
     * @param pageSize 每页大小（需为正整数）
     * @param pageIndex 目标页码（从0开始）
     * @return 指定页的笛卡尔积组合列表，参数非法或超出范围时返回空列表
     */
    public List<List<T>> getCartesianProductPage(List<List<T>> data, int pageSize, int pageIndex) {
        // 参数校验：确保输入有效性
        if (data == null || data.isEmpty() || pageSize <= 0 || pageIndex < 0) {
            return new ArrayList<>();
        }


        // 检查所有维度是否为空 (增加防御性检查，避免 data.get(i).size() 异常)
        for (List<T> list : data) {
            if (list == null || list.isEmpty()) {
                return new ArrayList<>(); // 只要有一个维度为空，总笛卡尔积就为空
            }
        }


        // 计算总组合数（包含溢出检测）
        int totalCombinations = calculateTotalCombinations(data);
        // -1 means the product exceeds Integer.MAX_VALUE, so no page is produced.
        if (totalCombinations <= 0) {
            return new ArrayList<>();
        }

        // 计算页数范围（向上取整）
        int totalPages = (int) (((long) totalCombinations + pageSize - 1) / pageSize);
        if (pageIndex >= totalPages) {
            return new ArrayList<>();
        }

        // 生成指定页数据（矩阵索引转换算法）
        // 使用 Math.min 确保endIndex不会超出totalCombinations，适用于最后一页
        int startIndex = pageIndex * pageSize;
        int endIndex = (int) Math.min((long) startIndex + pageSize, totalCombinations);

        return generateRange(data, startIndex, endIndex);
    }

    /**
     * 计算笛卡尔积总组合数
     * 注意：当返回 -1 时表示组合数已超出 Integer.MAX_VALUE
     *
     * @param data 原始数据集合
     * @return 总组合数，-1 表示溢出
     */
    public int calculateTotalCombinations(List<List<T>> data) {
        int total = 1;

        for (List<T> list : data) {
            int size = list.size();
            
            // 溢出检查：防止乘法结果超出 int 范围
            if (size > 0 && total > Integer.MAX_VALUE / size) {
                return -1;  // 明确返回 -1 表示溢出
            }
            total *= size;
        }
        
        return total;
    }


    /**
     * 生成指定索引范围的组合
     *
     * @param data 原始数据集合
     * @param startIndex 起始索引（包含）
     * @param endIndex 结束索引（不包含）
     * @return 指定范围的组合列表
     * @throws ArithmeticException 当索引计算发生溢出时抛出
     */
    private List<List<T>> generateRange(List<List<T>> data, int startIndex, int endIndex) {
        // 使用初始容量优化内存分配
        List<List<T>> result = new ArrayList<>(endIndex - startIndex);
        // Callers pass at least one list and no empty list, so the divisions in the stride loop
        // never divide by zero.
        int n = data.size();

        // 预计算每个维度的大小
        int[] sizes = new int[n];
        for (int i = 0; i < n; i++) {
            sizes[i] = data.get(i).size();
        }

        // 预计算步长（优化多维索引转换）
        // strides[i] 表示第i维索引增加1时，原集合增加的总长度。
        // strides[n-1] = 1
        // strides[i] = strides[i+1] * sizes[i+1]
        int[] strides = new int[n];
        // For sizes [2, 3] the strides are [3, 1], so stepping the first list moves the flat index
        // by 3.
        strides[n - 1] = 1;
        for (int i = n - 2; i >= 0; i--) {
            // 溢出检查：防止步长计算超出 int 范围
            if (strides[i + 1] > Integer.MAX_VALUE / sizes[i + 1]) {
                throw new ArithmeticException("OVER Integer.MAX_VALUE");
            }
            strides[i] = strides[i + 1] * sizes[i + 1];
        }


        // 循环生成每个组合元素
        // currentIndex 从 startIndex 到 endIndex-1，表示原始扁平化集合（拉直后）中的绝对索引。
        for (int currentIndex = startIndex; currentIndex < endIndex; currentIndex++) {
            // 使用优化后的多索引转换方法，将扁平索引转回多维分量索引
            int[] indices = convertToMultiIndex(currentIndex, strides, sizes, n);

            // 从原始数据中按计算出的索引取出元素，构成一个笛卡尔积组合
            List<T> combination = new ArrayList<>(n);
            // Element i of each combination always comes from data.get(i), so combinations keep
            // the order of the input lists.
            for (int i = 0; i < n; i++) {
                combination.add(data.get(i).get(indices[i]));
            }
            result.add(combination);
        }

        return result;
    }

    /**
     * 将线性索引转换为多维索引（优化版）
     * 原理：与多进制数和对应的权重（步长）相乘，逐维剥离权重。
     *
     * @param linearIndex 线性索引 (0 到 totalCombinations-1)
     * @param strides 每个维度的步长（从第0维到第n-1维）
     * @param sizes 每个维度的实际大小
     * @param n 集合个数（维度数）
     * @return 多维索引数组 (e.g., [a2, b1, c0])
     */
    private int[] convertToMultiIndex(int linearIndex, int[] strides, int[] sizes, int n) {
        int[] indices = new int[n];
        int remaining = linearIndex;

        // 逐个维度计算索引，从权重最高的维度（第0维）开始
        for (int i = 0; i < n; i++) {
            // 因为 stride 已经包含了后续维度所有组合的乘积，直接使用除法和取余
            if (strides[i] > 0) {
                // Dimensions are peeled from most to least significant; with strides [3, 1], index
                // 4 gives 4/3 = 1 remainder 1, then 1/1 = 1, so the positions are [1, 1].
                indices[i] = remaining / strides[i];
                remaining %= strides[i];
            } else {
                // A stride is the product of the later sizes, so it is 0 only when a later list is
                // empty; this dimension then gets position 0.
                indices[i] = 0; // 防止 stride 为 0 时的异常
            }

            
            // 保证索引不超过该维度大小，作为安全校验
            if (indices[i] >= sizes[i]) {
                // 越界时将索引截断到该维度的最大值，以维持程序流程。
                indices[i] = sizes[i] - 1;
            }
            
        }

        return indices;
    }

    /**
     * 获取分页信息的静态工厂方法
     */
    public static <T> PageInfo<T> getPageInfo(List<List<T>> data, int pageSize) {
        // A fresh instance is used because calculatePageInfo is an instance method; the instance
        // carries no state.
        return new TablePaginationGeneric<T>().calculatePageInfo(data, pageSize);
    }

    /**
     * 计算分页信息
     */
    protected PageInfo<T> calculatePageInfo(List<List<T>> data, int pageSize) {
        // Null or empty input, or a non-positive pageSize, reports zero items and zero pages
        // without overflow, and data is kept as given, even when null.
        if (data == null || data.isEmpty() || pageSize <= 0) {
            return new PageInfo<>(0, 0, false, data);
        }

        // 检查所有维度是否为空
        for (List<T> list : data) {
            if (list == null || list.isEmpty()) {
                // 空数据集的总数为 0，总页数为 0
                return new PageInfo<>(0, 0, false, data);
            }
        }

        int totalCombinations = calculateTotalCombinations(data);
        
        // total_combinations 为 -1 时表示溢出，此时总页数为 0
        boolean overflow = totalCombinations < 0;
        // On overflow totalItems stays -1 and totalPages stays 0, so callers must check isOverflow
        // rather than rely on the counts.
        int totalPages = 0;
        
        if (!overflow && totalCombinations > 0) {
            // 向上取整：(总数 + 每页大小 - 1) / 每页大小
            totalPages = (int) (((long) totalCombinations + pageSize - 1) / pageSize);
        }

        return new PageInfo<>(
                totalCombinations,
                totalPages,
                overflow,
                data
        );
    }


    /**
     * 从指定索引开始的迭代器
     */
    public Iterator<List<T>> getIteratorFromIndex(List<List<T>> data, int startIndex) {
        return new Iterator<List<T>>() {
            // 每个Iterator实例拥有自己的状态副本
            private final int n = data.size();
            // Sizes and strides are captured when the iterator is created; later size changes to
            // the lists are not reflected in them.
            private final int[] sizes = data.stream().mapToInt(List::size).toArray();
            private final int[] strides;
            // Holds the current position in each list; next advances it after its first call.
            private int[] currentIndices;
            // Stays false until the first next, which lets next return the start combination
            // itself and lets hasNext report it when every position is already at its last
            // element.
            private boolean started = false;

            {
                // 预计算步长
                strides = new int[n];
                // 防止空数组错误
                if (n > 0) {
                    strides[n - 1] = 1;
                    for (int i = n - 2; i >= 0; i--) {
                        // 溢出检查
                        if (sizes[i + 1] > 0 && strides[i + 1] > Integer.MAX_VALUE / sizes[i + 1]) {
                            throw new ArithmeticException("Calc Overflow");
                        }
                        strides[i] = strides[i + 1] * sizes[i + 1];
                    }
                }

                // 初始化索引
                currentIndices = convertToMultiIndex(startIndex, strides, sizes, n);
            }

            @Override
            public boolean hasNext() {
                // 任一维度为空时没有元素
                for (int size : sizes) {
                    // An empty list means there are no combinations, so nothing is produced, not
                    // even before the first next.
                    if (size <= 0) {
                        return false;
                    }
                }
                // 检查当前索引是否还在范围内
                for (int i = 0; i < n; i++) {
                    // Any position below its maximum means at least one more odometer step
                    // remains.
                    if (currentIndices[i] < sizes[i] - 1) {
                        return true;
                    }
                }
                // 所有索引都到达最大值：已经开始迭代则说明最后一个元素已被返回，
                // 尚未开始时起始组合本身即为下一个元素（空数据集或任一维度为空时没有元素）
                if (started || n == 0) {
                    // With every position at its maximum, the only element left is the start
                    // combination itself, and only if next has not been called yet.
                    return false;
                }
                for (int size : sizes) {
                    if (size <= 0) {
                        return false;
                    }
                }
                return allIndicesAtMax();
            }
            
            // 辅助方法，判断所有索引是否都在最大值
            private boolean allIndicesAtMax() {
                for(int i = 0; i < n; i++) {
                    if (currentIndices[i] != sizes[i] - 1) {
                        return false;
                    }
                }
                return true;
            }

            @Override
            public List<T> next() {
                // The first call returns the decoded start combination unchanged.
                if (!started) {
                    // 第一次调用 next，返回 startIndex 处的结果，不更新索引
                    started = true;
                    return buildCombination(currentIndices);
                }

                // 查找下一个有效组合（更新最低位）
                for (int i = n - 1; i >= 0; i--) {
                    // Finds the rightmost position that can still grow, increments it and resets
                    // every position to its right; with sizes [2, 3], positions [0, 2] become [1,
                    // 0].
                    if (currentIndices[i] < sizes[i] - 1) {
                        currentIndices[i]++;
                        // 更新后续维度（进位/重置）
                        for (int j = i + 1; j < n; j++) {
                            currentIndices[j] = 0;
                        }
                        return buildCombination(currentIndices);
                    }
                }

                // Reached when every position is at its maximum after the first call.
                throw new NoSuchElementException("NOT MORE ELEMENT");
            }

            private List<T> buildCombination(int[] indices) {
                // 构建当前索引组合的结果
                List<T> combination = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    combination.add(data.get(i).get(indices[i]));
                }
                return combination;
            }
        };
    }

    /**
     * 分页信息容器类
     */
    public static class PageInfo<T> {
        /**
         * The product size, or -1 when the count overflowed int.
         */
        private final int totalItems;
        private final int totalPages;
        private final boolean overflow;
        /**
         * The same list reference that was passed to calculatePageInfo, including null.
         */
        private final List<List<T>> originalData;

        public PageInfo(int totalItems, int totalPages, boolean overflow, List<List<T>> originalData) {
            this.totalItems = totalItems;
            this.totalPages = totalPages;
            this.overflow = overflow;
            this.originalData = originalData;
        }

        public int getTotalItems() {
            return totalItems;
        }

        public int getTotalPages() {
            return totalPages;
        }

        public boolean isOverflow() {
            return overflow;
        }

        public List<List<T>> getOriginalData() {
            return originalData;
        }
    }
}
