/*
 * Chooses how results are sorted by writing an OrderBy ordinal into header.orderby. Field sorts
 * first check that the field is int or int64, then store its first two name bytes in orderbyfn.
 * Formula sorting stores the formula text, which BaseRequest's serializers later append.
 */
package cn.syveto.search.core.query.request;

import cn.syveto.search.core.SearchBase;
import cn.syveto.search.core.db.FieldInfo;

/**
 * 可排序的 查询请求
 */
public class OrderableRequest extends BaseRequest {

    public OrderableRequest(SearchBase base) {
        super(base);
    }

    /**
     * The base no-argument constructor creates no header, so this instance has none either.
     */
    protected OrderableRequest() {
        super();
    }


    public void setOrderByTime() {
        header.orderby = (byte) OrderBy.time.ordinal();
    }

    public void setOrderByRela() {
        header.orderby = (byte) OrderBy.rela.ordinal();
    }

    public void setOrderByRamdom() throws Exception {
        header.orderby = (byte) OrderBy.random.ordinal();
    }

    public void setOrderByTimeAse() {
        header.orderby = (byte) OrderBy.time_asc.ordinal();
    }

    // 按 fieldname 字段值倒序排序，字段须为 int 类型
    public void setOrderByFieldDesc(String fieldname) {
        FieldInfo info = sbase.getSchema().find(fieldname);
        if (null == info) {
            throw new IllegalArgumentException("there is no field named: " + fieldname);
        }

        if (!(info.isIntField() || info.isInt64Field())) {
            throw new IllegalArgumentException("orderByField operate must be with a int field."
                    + fieldname);
        }

        // Only the first two bytes of the name are kept.
        insertStringTo(header.orderbyfn, 0, fieldname, 2);
        header.orderby = (byte) OrderBy.field_desc.ordinal();

    }

    // 按 fieldname 字段值正序排序，字段须为 int 类型
    public void setOrderByFieldAsc(String fieldname) {
        FieldInfo info = sbase.getSchema().find(fieldname);
        if (null == info) {
            throw new IllegalArgumentException("there is no field named: " + fieldname);
        }

        if (!(info.isIntField() || info.isInt64Field())) {
            throw new IllegalArgumentException("orderByField operate must be with a int field."
                    + fieldname);
        }

        insertStringTo(header.orderbyfn, 0, fieldname, 2);
        header.orderby = (byte) OrderBy.field_asc.ordinal();
    }

    /**
     * The formula is not checked here; a null or empty one makes serialization throw "heat
     * function undefined".
     */
    public void setOrderByFormula(String formula) {
        header.orderby = (byte) OrderBy.formula.ordinal();
        header.formula = formula;
    }

    public OrderBy getOrderBy() {
        // Maps the stored byte back by ordinal, so it depends on the OrderBy declaration order.
        return OrderBy.values()[header.orderby];
    }

    public String getFormula() {
        return header.formula;
    }
}
