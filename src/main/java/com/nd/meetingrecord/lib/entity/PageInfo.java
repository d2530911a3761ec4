/*
 * Carries SQL ORDER BY text, sort direction and paging values for a list query.
 */
package com.nd.meetingrecord.lib.entity;

public class PageInfo {

    /**
     * 排序方式
     */
    public String order;
    /**
     * 分页开始
     */
    public int offset;
    /**
     * 分页条数
     */
    public int limit;
    /**
     * 排序方式 DESC/ASC
     */
    public String sort_by;

    public PageInfo(int type, int start, int end) {
        // Example: PageInfo(1, 0, 20) orders by the year-month of begin_time, descending, skipping
        // 0 rows and taking 20. Any other type orders by modify_time.
        if (type == 1) {
            this.order = "  order by strftime(\"%Y-%m\", begin_time) ";
        } else {
            this.order = " order by strftime(\"%Y-%m\",modify_time) ";
        }
        this.sort_by = " desc ";
        this.offset = start;
        this.limit = end;
    }
}
