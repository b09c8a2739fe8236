/*
 * Fixed after construction: the constructor sets all four fields once, accepts nulls, and only
 * getters expose them. FastEvent pairs one of these with each content it carries.
 */
package com.alipay.bumonitor.sdk.dsg;

/**
 * Where a value comes from: its source, project, table and column.
 */
public class ContentMeta {
    private DataFrom dataFrom;
    private String   project;
    private String   table;
    private String   column;

    public ContentMeta(DataFrom dataFrom, String project, String table, String column) {
        this.dataFrom = dataFrom;
        this.project = project;
        this.table = table;
        this.column = column;
    }

    public DataFrom getDataFrom() {
        return dataFrom;
    }

    public String getProject() {
        return project;
    }

    public String getTable() {
        return table;
    }

    public String getColumn() {
        return column;
    }
}
