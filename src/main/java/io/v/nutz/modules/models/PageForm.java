/*
 * Holds paging and search values as a plain bean. Page number and page size have defaults, and the
 * two search strings stay null until set.
 */
package io.v.nutz.modules.models;

/**
 * <p>分页与查询参数，取自请求</p>
 */
public class PageForm {
    /**
     * Defaults used when the request supplies no value: page 1, 10 rows per page.
     */
    private int pageNumber = 1;
    private int pageSize = 10;
    private String searchName;
    private String searchKeyword;

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public String getSearchName() {
        return searchName;
    }

    public void setSearchName(String searchName) {
        this.searchName = searchName;
    }

    public String getSearchKeyword() {
        return searchKeyword;
    }

    public void setSearchKeyword(String searchKeyword) {
        this.searchKeyword = searchKeyword;
    }
}
