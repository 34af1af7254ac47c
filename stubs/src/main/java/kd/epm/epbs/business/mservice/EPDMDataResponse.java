// Stand-in for the host platform: the result of a data micro-service call (code 200 = success, data, pager).
package kd.epm.epbs.business.mservice;

import java.io.Serializable;
import java.util.Map;

public class EPDMDataResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code;
    private String message;
    private T data;
    private Pager pager;
    private Map<String, Object> customParam;

    public EPDMDataResponse() {
        this(200, "SUCCESS");
    }

    public EPDMDataResponse(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public EPDMDataResponse(int code, String message, T data) {
        this(code, message);
        this.data = data;
    }

    public boolean isSuccess() {
        return code == 200;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public void setCustomParam(Map<String, Object> customParam) {
        this.customParam = customParam;
    }

    public Pager getPager() {
        return pager;
    }

    public void setPager(Pager pager) {
        this.pager = pager;
    }

    @Override
    public String toString() {
        return "{code:" + code + ", message:" + message + ", pager:" + pager + "}";
    }

    /** Paging of a result: page is 1-based, size the page size, last the number of pages, total the row count. */
    public static class Pager implements Serializable {

        private static final long serialVersionUID = 1L;

        private int page = 1;
        private int size;
        private int last;
        private int total;

        public Pager() {
        }

        public Pager(int page, int size, int total) {
            this.page = page;
            this.size = size;
            this.total = total;
            this.last = size <= 0 ? (total > 0 ? 1 : 0) : (total + size - 1) / size;
        }

        public int getPage() {
            return page;
        }

        public void setPage(int page) {
            this.page = page;
        }

        public int getCurrPage() {
            return page;
        }

        public void setCurrPage(int page) {
            this.page = page;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }

        public int getPageSize() {
            return size;
        }

        public void setPageSize(int size) {
            this.size = size;
        }

        public int getLast() {
            return last;
        }

        public void setLast(int last) {
            this.last = last;
        }

        public int getMaxPage() {
            return last;
        }

        public int getTotal() {
            return total;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        @Override
        public String toString() {
            return "{page:" + page + ", size:" + size + ", last:" + last + ", total:" + total + "}";
        }
    }
}
