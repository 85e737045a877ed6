/*
 * Turns an index query into a keyword query on one target field; setKeyWordsQueryBy overwrites the
 * constructor's QUERY_INDEX type.
 */
package cn.syveto.search.core.query.request;

import cn.syveto.search.core.SearchBase;

/**
 * Keyword query on one field.
 */
public class KeyWordRequest extends QueryRequest {

    public KeyWordRequest(SearchBase sbase, OrderBy sort, SumType sumType) {
        super(sbase, sort, sumType);
    }

    public void setKeyWordsQueryBy(String fieldname) {
        setTargetField(fieldname);
        header.type = QUERY_KEYWORD;
    }
}
