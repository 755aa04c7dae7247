/*
 * Holds one page of query results with the total row count, the page size and the zero-based page
 * index. Values are fixed at construction, and dataList is kept as passed.
 */
package com.privelix.db.page;

import java.util.List;

/**
 * 分页数据
 *
 */
public class PageList<T> {

    //总条数
    private int fullListSize;
    //当前页数据
    private List<T> dataList;
    //页大小
    private int pageSize;
    //页码(从零开始)
    private int pageIndex;

    public PageList(int fullListSize, List<T> dataList, int pageSize, int pageIndex) {
        this.fullListSize = fullListSize;
        this.dataList = dataList;
        this.pageSize = pageSize;
        this.pageIndex = pageIndex;
    }

    public int getFullListSize() {
        return fullListSize;
    }

    public List<T> getDataList() {
        return dataList;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getPageIndex() {
        return pageIndex;
    }
}
