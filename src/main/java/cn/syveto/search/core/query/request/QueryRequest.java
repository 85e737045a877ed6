/*
 * Starts every index query as QUERY_INDEX with the sum type stored as its enum ordinal; subclasses
 * replace the type later, and setStart fills the int at header offset 28.
 */
package cn.syveto.search.core.query.request;

import cn.syveto.search.core.SearchBase;

/**
 * Index query: the matched documents from start on.
 */
public class QueryRequest extends SamplingRequest {

    public QueryRequest(SearchBase sbase, OrderBy sort, SumType sumType) {
        super(sbase, sort);
        header.type = QUERY_INDEX;
        header.sumtype = (byte) sumType.ordinal();
    }

    public void setStart(int start) {
        header.start = start;
    }
}
