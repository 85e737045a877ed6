/*
 * Turns a sampling request into a cluster query by filling the cluster slots of its header.
 */
package cn.syveto.search.core.query.request;

import cn.syveto.search.core.SearchBase;

/**
 * Clusters the matched documents by the words of one field.
 */
public class ClusterRequest extends SamplingRequest {

    public ClusterRequest(SearchBase sbase) {
        super(sbase);
    }

    public ClusterRequest(SearchBase sbase, OrderBy sort) {
        super(sbase, sort);
    }

    public void setClusterBy(String fieldname, double distance, int maxloop, int minwordnum,
                             int clusterMaxDocInGroup, int maxgroup, int mxWordPerDoc, int wordTotalMaxLimit) {
        setTargetField(fieldname);
        // The arguments are copied without checks; clusterMaxDocInGroup lands in maxDocInGroup and
        // mxWordPerDoc in maxWordPerDoc, and distance is later written as the raw bits of the
        // double.
        header.type = QUERY_CLUSTER;
        header.distance = distance;
        header.maxloop = maxloop;
        header.minwordnum = minwordnum;
        header.maxDocInGroup = clusterMaxDocInGroup;
        header.maxgroup = maxgroup;
        header.maxWordPerDoc = mxWordPerDoc;
        header.wordTotalMaxLimit = wordTotalMaxLimit;
    }
}
