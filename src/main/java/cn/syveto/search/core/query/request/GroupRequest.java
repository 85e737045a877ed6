/*
 * Turns a BaseRequest into a group query. setGroupBy validates the field, sets the query type to
 * QUERY_GROUP and group_type to 1, and copies the field name's first two bytes into targetfn. For
 * numeric fields it also stores a bucket begin and step. The one-argument form sends int and bit
 * fields to the int overload and int64 fields to the long one, each with begin 0 and step 1; the
 * long overload converts int32 time fields through docValueHelper before re-dispatching. The
 * sum-field setters fill the header's return-field list.
 */
package cn.syveto.search.core.query.request;

import cn.syveto.search.core.SearchBase;
import cn.syveto.search.core.db.FieldInfo;

import java.util.List;

public class GroupRequest extends BaseRequest {

    public GroupRequest(SearchBase base) {
        super(base);
    }

    public boolean setGroupBy(String fieldname) throws Exception {
        FieldInfo info = sbase.getSchema().find(fieldname);
        if (null == info) {
            throw new IllegalArgumentException("there is no field named: "
                    + fieldname);
        }
        // Int and bit fields get int literals and int64 fields get long literals, so each lands in
        // the overload that accepts its type.
        if (info.isIntField() || info.isBitField()) {
            return setGroupBy(fieldname, 0, 1);
        } else if (info.isInt64Field()) {
            return setGroupBy(fieldname, 0L, 1L);
        } else if (info.isVarcharField() || info.isIntField() || info.isBitField() || info.isInt64Field()
                || info.isCateField() || info.getType() == 16) {
            // Only varchar, category or type-16 fields reach this branch. No begin or step is
            // written, so values from an earlier call stay in the header.
            header.type = QUERY_GROUP;
            header.group_type = 1;
            insertStringTo(header.targetfn, 0, fieldname, 2);
            return true;
        } else {
            throw new IllegalArgumentException("the operate must be compared text field."
                    + fieldname);
        }
    }

    public boolean setGroupBy(String fieldname, long begin, long step)
            throws Exception {
        FieldInfo info = sbase.getSchema().find(fieldname);
        if (null == info) {
            throw new IllegalArgumentException("there is no field named: "
                    + fieldname);
        }

        // Int32 time fields are converted using the field's sign flag and re-enter the int
        // overload, which checks the field type again.
        if (info.isInt32TimeField()) {
            return setGroupBy(fieldname, docValueHelper.timeToInt32(begin, info.isUnsign()),
                    docValueHelper.timeToInt32(step, info.isUnsign()));
        } else if (!info.isInt64Field()) {
            throw new IllegalArgumentException("the group field must be int or bit field."
                    + fieldname);
        }
        // A zero step is rejected before any header field changes, so a failed call leaves earlier
        // settings intact.
        if (step == 0) {
            throw new Exception("the step value cannot be 0");
        }
        header.type = QUERY_GROUP;
        header.group_type = 1;
        insertStringTo(header.targetfn, 0, fieldname, 2);
        header.groupBegin = begin;
        header.groupStep = step;
        return true;
    }

    public boolean setGroupBy(String fieldname, int begin, int step)
            throws Exception {
        FieldInfo info = sbase.getSchema().find(fieldname);
        if (null == info) {
            throw new IllegalArgumentException("there is no field named: "
                    + fieldname);
        }
        // Int64 fields are refused here; they go through the long overload.
        if (!(info.isIntField() || info.isBitField())) {
            throw new IllegalArgumentException("the group field must be int or bit field."
                    + fieldname);
        }
        if (step == 0) {
            throw new Exception("the step value cannot be 0");
        }
        header.type = QUERY_GROUP;
        header.group_type = 1;
        insertStringTo(header.targetfn, 0, fieldname, 2);
        header.groupBegin = begin;
        header.groupStep = step;
        return true;
    }

    /**
     * @param fieldNames "sn1,sn2,sn3"
     * @throws Exception
     */
    public void setSumFields4Group(String fieldNames) throws Exception {
        // Names are split on commas without trimming, and the version remainder must be at least
        // 138, so 1138 passes.
        if (fieldNames == null || fieldNames.length() == 0) return;
        if (this.sbase.feedinfo.version % 1000 < 138)
            throw new Exception("The version of isearch is low, please update to Verx138 at least.");
        //判断是否符合规范！
        String[] fs = fieldNames.split(",");
        if (fs.length > CritHeader.MAX_RET_FIELDS)
            throw new Exception("The number of field to sum should less or equal 20.");

        // Resetting the count makes each call replace earlier sum fields; a bad name throws with
        // the fields before it already added.
        header.retfnum = 0;
        for (String fn : fs) {
            FieldInfo info = this.sbase.getSchema().find(fn);
            if (null == info) {
                throw new IllegalArgumentException("there is no field named: " + fn);
            }
            if (!(info.isIntField() || info.isInt64Field())) {
                throw new IllegalArgumentException("the field(" + fn + ") is not a Int type.");
            }
            header.addRetField((byte) info.getSn(), (byte) info.getType());
        }
    }

    /**
     * @param fieldNames 字段名称列表
     * @throws Exception
     */
    public void setSumFields4Group(List<String> fieldNames) throws Exception {
        // List form of the same rules, with names used as given.
        if (fieldNames == null || fieldNames.size() == 0) return;
        if (this.sbase.feedinfo.version % 1000 < 138)
            throw new Exception("The version of isearch is low, please update to Verx138 at least.");
        //判断是否符合规范！
        if (fieldNames.size() > CritHeader.MAX_RET_FIELDS)
            throw new Exception("The number of field to sum should less or equal 20.");

        header.retfnum = 0;
        for (String fn : fieldNames) {
            FieldInfo info = this.sbase.getSchema().find(fn);
            if (null == info) {
                throw new IllegalArgumentException("there is no field named: " + fn);
            }
            if (!(info.isIntField() || info.isInt64Field())) {
                throw new IllegalArgumentException("the field(" + fn + ") is not a Int type.");
            }
            header.addRetField((byte) info.getSn(), (byte) info.getType());
        }
    }

    /**
     * Decodes the two stored bytes with the platform default charset.
     */
    public String getTargetFieldInHeader() {
        return new String(header.targetfn, 0, 2);
    }

    public void setAskNum(int askNum) {
        header.schlen = askNum;
    }

    public int getAskNum() {
        return header.schlen;
    }
}
