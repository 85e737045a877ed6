/*
 * Turns a sampling request into a word cloud query on one field.
 */
package cn.syveto.search.core.query.request;

import cn.syveto.search.core.SearchBase;

/**
 * Word cloud of one field over the matched documents.
 */
public class WordCloudRequest extends SamplingRequest {

    public WordCloudRequest(SearchBase sbase) {
        super(sbase);
    }

    public WordCloudRequest(SearchBase sbase, OrderBy sort) {
        super(sbase, sort);
    }

    public void setWordCloudBy(String fieldname, int maxWord, int maxKeyWordsUsedPerDoc) {
        setTargetField(fieldname);
        header.type = QUERY_WORDCLOUD;
        // maxWord is narrowed to a short and keeps only its low 16 bits, so 40000 is stored as
        // -25536.
        header.maxKeyWords = (short) maxWord;
        header.maxWordPerDoc = maxKeyWordsUsedPerDoc;
    }
}
