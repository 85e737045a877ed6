/*
 * Reuses the word cloud setter for the target field and word limits, then overwrites the type with
 * QUERY_WAM, so the order of the two steps decides the query type.
 */
package cn.syveto.search.core.query.request;

import cn.syveto.search.core.SearchBase;

/**
 * WAM query: the word settings of a word cloud, with its own query type.
 */
public class WamRequest extends WordCloudRequest {

    public WamRequest(SearchBase sbase) {
        super(sbase);
    }

    public WamRequest(SearchBase sbase, OrderBy sort) {
        super(sbase, sort);
    }

    public void setWAMBy(String fieldname, int maxWord, int maxKeyWordsUsedPerDoc) {
        setWordCloudBy(fieldname, maxWord, maxKeyWordsUsedPerDoc);
        header.type = QUERY_WAM;
    }
}
