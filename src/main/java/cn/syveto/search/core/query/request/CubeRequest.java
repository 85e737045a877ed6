/*
 * Turns a BaseRequest into a cube query. Each setCubeBy variant validates two schema fields and
 * then sets the query type to QUERY_CUBE, with group_type and cube_type set to 1. It also writes
 * the first two name bytes of each field into targetfn and cube2fn, plus the bucket begin and step
 * and cube2f_max. The short overloads funnel into the five-argument int or long versions, and an
 * int32 time field given long values is converted by docValueHelper before reaching the int
 * version. The sum-field setters fill the header's return-field list, and since all state sits in
 * the shared header, the last setter called wins.
 */
package cn.syveto.search.core.query.request;

import cn.syveto.search.core.SearchBase;
import cn.syveto.search.core.db.FieldInfo;

import java.util.List;

public class CubeRequest extends BaseRequest {

    public CubeRequest(SearchBase base) {
        super(base);
    }

    /**
     * Names are split on commas without trimming, so "a, b" looks up "a" and " b". A null or empty
     * string leaves earlier sum fields untouched.
     */
    public void setSumFields4Cube(String fieldNames) throws Exception {
        if (fieldNames == null || fieldNames.length() == 0) return;
        // The last three digits of the feed version must be at least 150, so 2151 passes and 2149
        // fails.
        if (this.sbase.feedinfo.version % 1000 < 150)
            throw new Exception("The version of isearch is low, please update to Verx150 at least.");
        //判断是否符合规范！
        String[] fs = fieldNames.split(",");
        if (fs.length > CritHeader.MAX_RET_FIELDS)
            throw new Exception("The number of field to sum should less or equal 20.");

        // The count is reset before filling, so each call replaces earlier sum fields. A name that
        // fails the lookup or the int check throws after the fields before it were already added.
        header.retfnum = 0;
        for (String fn : fs) {
            FieldInfo info = this.sbase.getSchema().find(fn);
            if (null == info) {
                throw new IllegalArgumentException("there is no field named: " + fn);
            }
            if (!(info.isIntField() || info.isInt64Field())) {
                throw new IllegalArgumentException("the field(" + fn + ") is not a Int type");
            }
            header.addRetField((byte) info.getSn(), (byte) info.getType());
        }
    }

    /**
     * Same rules as the string form, but the names are used as given and the version remainder
     * need only be at least 138.
     */
    public void setSumFields4Cube(List<String> fieldNames) throws Exception {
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
     * 如果 field1name 是 int tinyint timefield 可以使用这个方法
     */
    public boolean setCubeBy(String field1name, String field2name)
            throws Exception {
        // Delegates with a cube2f_max of 0.
        return setCubeBy(field1name, field2name, 0);
    }

    /**
     * 如果 field1name 是 int tinyint timefield 可以使用这个方法
     */
    public boolean setCubeBy(String field1name, String field2name,
                             int cube2f_max) throws Exception {
        // 因为  这里只是为了转成0-1，所以设置0,1 
        FieldInfo info1 = sbase.getSchema().find(field1name);
        if (null == info1) {
            throw new IllegalArgumentException("there is no field named: " + field1name);
        }
        if (info1.isIntField() || info1.isInt64Field() || info1.isBitField()) {
            // Int, int64 and bit first fields go to the int overload with begin 0 and step 1.
            return setCubeBy(field1name, 0, 1, field2name, cube2f_max);
        } else if (info1.isVarcharField() || info1.isIntField() || info1.isBitField() || info1.isInt64Field()
                || info1.isCateField() || info1.getType() == 16) {
            // Reached only for varchar, category or type-16 first fields, since int, int64 and bit
            // were handled above; these are stored with begin and step both 0.
            FieldInfo info2 = sbase.getSchema().find(field2name);
            if (null == info2) {
                throw new IllegalArgumentException("there is no field named: " + field2name);
            }
            // The second field may be varchar, int, bit, category or type 16; int64 is not
            // accepted.
            if (info2.isVarcharField() || info2.isIntField() || info2.isBitField()
                    || info2.isCateField() || info2.getType() == 16) {
                header.type = QUERY_CUBE;
                header.group_type = 1;
                insertStringTo(header.targetfn, 0, field1name, 2);
                header.groupBegin = 0;
                header.groupStep = 0;
                header.cube_type = 1;
                header.cube2f_max = cube2f_max;
                insertStringTo(header.cube2fn, 0, field2name, 2);
                return true;
            } else {
                throw new IllegalArgumentException(
                        "this field can not be defined for cube second field."
                                + field2name);
            }
        } else {
            throw new IllegalArgumentException("this field can not be defined for cube first field."
                    + field1name);
        }

    }

    /**
     * Returns the limit stored by the last setCubeBy call, which is 0 when a short overload was
     * used.
     */
    public int getCube2f_max() {
        return header.cube2f_max;
    }

    /**
     * 如果 field1name 是 longlong timefield 可以用这个方法
     */
    public boolean setCubeBy(String field1name, long begin, long step,
                             String field2name) throws Exception {
        return setCubeBy(field1name, begin, step, field2name, 0);
    }

    /**
     * 如果 field1name 是 tinyint timefield
     */
    public boolean setCubeBy(String field1name, int begin, int step,
                             String field2name) throws Exception {
        return setCubeBy(field1name, begin, step, field2name, 0);
    }

    public boolean setCubeBy(String field1name, long begin, long step,
                             String field2name, int cube2f_max) throws Exception {
        FieldInfo info = sbase.getSchema().find(field1name);
        if (null == info) {
            throw new IllegalArgumentException("there is no field named: " + field1name);
        }
        // Int32 time fields have begin and step converted by docValueHelper.timeToInt32 using the
        // field's sign flag, then re-enter the int overload. Other fields that are not int64 are
        // rejected.
        if (info.isInt32TimeField()) {
            return setCubeBy(field1name, docValueHelper.timeToInt32(begin, info.isUnsign()),
                    docValueHelper.timeToInt32(step, info.isUnsign()), field2name, cube2f_max);
        } else if (!info.isInt64Field()) {
            throw new IllegalArgumentException("this field can not be defined for cube first field."
                    + field1name);
        }

        // A zero step is rejected before the second field is looked up.
        if (step == 0) {
            throw new Exception("the step value cannot be 0");
        }
        FieldInfo info2 = sbase.getSchema().find(field2name);
        if (null == info2) {
            throw new IllegalArgumentException("there is no field named: " + field2name);
        }
        if (info2.isVarcharField() || info2.isIntField() || info2.isBitField() || info2.isCateField()
                || info2.getType() == 16) {
            header.type = QUERY_CUBE;
            header.group_type = 1;
            insertStringTo(header.targetfn, 0, field1name, 2);
            // Begin and step are kept at full long width here.
            header.groupBegin = begin;
            header.groupStep = step;
            header.cube_type = 1;
            header.cube2f_max = cube2f_max;
            insertStringTo(header.cube2fn, 0, field2name, 2);
            return true;
        } else {
            throw new IllegalArgumentException(
                    "this field can not be defined for cube second field."
                            + field2name);
        }
    }

    public boolean setCubeBy(String field1name, int begin, int step,
                             String field2name, int cube2f_max) throws Exception {
        FieldInfo info = sbase.getSchema().find(field1name);
        if (null == info) {
            throw new IllegalArgumentException("there is no field named: " + field1name);
        }
        // Int, int64 and bit first fields are accepted, so setCubeBy(f1, f2, max) lands in this
        // branch with begin 0 and step 1.
        if (info.isIntField() || info.isInt64Field() || info.isBitField()) {
            if (step == 0) {
                throw new Exception("the step value cannot be 0");
            }
            FieldInfo info2 = sbase.getSchema().find(field2name);
            if (null == info2) {
                throw new IllegalArgumentException("there is no field named: " + field2name);
            }
            if (info2.isVarcharField() || info2.isIntField() || info2.isBitField() || info2.isCateField()
                    || info2.getType() == 16) {
                header.type = QUERY_CUBE;
                header.group_type = 1;
                // Only the first two bytes of each name are stored; a name shorter than two bytes
                // makes the copy throw.
                insertStringTo(header.targetfn, 0, field1name, 2);
                header.groupBegin = begin;
                header.groupStep = step;
                header.cube_type = 1;
                header.cube2f_max = cube2f_max;
                insertStringTo(header.cube2fn, 0, field2name, 2);
                return true;
            } else {
                throw new IllegalArgumentException(
                        "this field can not be defined for cube second field."
                                + field2name);
            }
        } else {
            throw new IllegalArgumentException("this field can not be defined for cube first field."
                    + field1name);
        }
    }

    /**
     * Decodes the two stored name bytes with the platform default charset.
     */
    public String getTargetFieldInHeader() {
        return new String(header.targetfn, 0, 2);
    }

    /**
     * The ask count is kept in header.schlen.
     */
    public void setAskNum(int askNum) {
        header.schlen = askNum;
    }

    public int getAskNum() {
        return header.schlen;
    }
}
