/*
 * Orderable request that asks for counted totals. Both constructors set sumtype to SumType.count,
 * the second also presets the sort order, and the ask count is kept in header.schlen.
 */
package cn.syveto.search.core.query.request;

import cn.syveto.search.core.SearchBase;
import cn.syveto.search.core.db.FieldInfo;

public class SamplingRequest extends OrderableRequest {

    public SamplingRequest(SearchBase base) {
        super(base);
        // Both constructors make counting the default total type.
        header.sumtype = (byte) SumType.count.ordinal();
    }

    public SamplingRequest(SearchBase sbase, OrderBy sort) {
        super(sbase);
        header.orderby = (byte) sort.ordinal();
        header.sumtype = (byte) SumType.count.ordinal();
    }

    public void setAskNum(int askNum) {
        header.schlen = askNum;
    }

    public int getAskNum() {
        return header.schlen;
    }

    /**
     * Writes the first two bytes of the field's name into the header's target field.
     */
    protected void setTargetField(String fieldname) {
        // Looks the field up in the schema, so an unknown name fails before the header is touched.
        FieldInfo info = getFieldInfo(fieldname);
        if (null == info) {
            throw new IllegalArgumentException("there is no field named: " + fieldname);
        }
        insertStringTo(header.targetfn, 0, fieldname, 2);
    }
}
