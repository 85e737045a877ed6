/*
 * Builds a distinct index query, defaulting to time order with count sums, and sets its per-group
 * limits.
 */
package cn.syveto.search.core.query.request;

import cn.syveto.search.core.SearchBase;

/**
 * Index query that keeps at most maxDocInGroup documents per value of one field.
 */
public class DistinctRequest extends QueryRequest {

    public DistinctRequest(SearchBase sbase) {
        this(sbase, OrderBy.time);
    }

    public DistinctRequest(SearchBase sbase, OrderBy sort) {
        super(sbase, sort, SumType.count);
    }

    public void setDistinctBy(String fieldname, int maxDocInGroup, boolean useLastDateAsGroupDate,
                              boolean returnOtherSequ) {
        setTargetField(fieldname);
        header.type = QUERY_DISTINCT_INDEX;
        // Each flag is stored as a byte of 1 or 0; the type is assigned after setTargetField,
        // which leaves QUERY_DISTINCT_INDEX in the header.
        header.maxDocInGroup = maxDocInGroup;
        header.useLastDate = (byte) (useLastDateAsGroupDate ? 1 : 0);
        header.returnOtherSequ = (byte) (returnOtherSequ ? 1 : 0);
    }
}
