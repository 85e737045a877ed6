/*
 * Holds one search request as a CritHeader plus a tree of SubCrit criteria, bound to a SearchBase
 * whose schema and charset it reads. Callers build the tree with createCriteria or the
 * and/or/andNot/orNot combinators, and adjust header fields through setters. They then serialize
 * with toByteBuff or toByteArrayForCache. Both serializers first store the criterion count and
 * formula length on the header, then write the header, then the tree, then the NUL-terminated
 * formula when ordering is by formula. Subclasses set the query type and their own header fields.
 */
package cn.syveto.search.core.query.request;

import cn.syveto.search.common.ByteBuff;
import cn.syveto.search.common.util.charset.String2Bytes;
import cn.syveto.search.core.Constants;
import cn.syveto.search.core.SearchBase;
import cn.syveto.search.core.SearchClient;
import cn.syveto.search.core.db.FieldInfo;
import cn.syveto.search.core.util.DocValueHelper;

public class BaseRequest {
    SearchBase sbase;
    protected CritHeader header;
    String charset;
    String2Bytes str2bytes;

    public static final int QUERY_INDEX = 0;
    public static final int QUERY_GROUP = 1;
    public static final int QUERY_DISTINCT_INDEX = 2;
    public static final int QUERY_CUBE = 3;
    public static final int QUERY_KEYWORD = 4;
    public static final int QUERY_WORDCLOUD = 5;
    public static final int QUERY_WAM = 6;
    public static final int QUERY_CLUSTER = 7;
    public static final int UNITED_QUERY = 8;
    public static final int QUERY_DISTINCT4CTRL = 9;
    public static final int AND_OP = -1;
    public static final int OR_OP = -2;
    public static final int AND_NOT_OP = -3;
    public static final int OR_NOT_OP = -4;

    protected DocValueHelper docValueHelper;
    /**
     * Leaves sbase, charset, str2bytes and header null; only the value helper is created.
     */
    protected BaseRequest() {
        docValueHelper = new DocValueHelper();
    }

    public BaseRequest(SearchBase sbase) {
        // A missing schema is rejected up front because field lookups through getSchema() depend
        // on it.
        if(null==sbase.getSchema()){
            throw new RuntimeException("the System FieldInofs is null. please check the is full db exist?");
        }
        this.sbase = sbase;
        this.charset = sbase.getCharset();
        this.str2bytes = String2Bytes.getInstance(charset);

        docValueHelper = new DocValueHelper();
        this.header = new CritHeader(this, 0);
    }

    public SearchBase getSearchBase() {
        return this.sbase;
    }

    public CritHeader getHeader() {
        return this.header;
    }
    /**
     * The ordinals of these constants are what go into header.orderby and are read back by index,
     * so declaration order fixes the stored values: field_desc is 5 and field_asc is 6.
     */
    public enum OrderBy {
        time,  // 按时间排序（新的在前）;
        rela, // 按相关度排序;weight 的值越大，相关性越好
        random,
        copies,
        time_asc,   //按时间排序（旧的在前）;
        field_desc, // 按 orderbyfield 字段值倒序排序 0x05
        field_asc,  // 按 orderbyfield 字段值正序排序 0x06
        formula
    }

    public enum SumType {
        none,
        count,
        estimate
    }

    public int getQueryType() {
        return header.type;
    }

    @Override
    public String toString() {
        // Output is the header text, " where ", then the criteria tree when one exists.
        StringBuffer strb = new StringBuffer();
        strb.append(header.toString());
        strb.append(" where ");
        if (root != null) {
            root.toStringBuffer(strb);
        }
        return strb.toString();
    }

    public byte[] toByteArrayForCache() throws Exception {
        byte[] hf = null;
        // Formula ordering needs a non-empty formula. heatFuncLen counts its bytes plus the
        // closing NUL, so "a+b" gives 4; any other ordering stores 0.
        if (header.orderby == OrderBy.formula.ordinal()) {
            if (header.formula == null || header.formula.length() == 0) {
                throw new Exception("heat function undefined");
            }
            hf = header.formula.getBytes();
            header.heatFuncLen = (short) (hf.length + 1);
        } else {
            header.heatFuncLen = 0;
        }

        // At most 1000 criteria are allowed, and the count is put on the header before the header
        // is written.
        int subCritNum = root.critCount();
        if (subCritNum > 1000) {
            throw new Exception("too many subCrit");
        }
        header.subCritNum = (short) subCritNum;
        // Layout is the header, then the tree in its cache form, then the formula bytes and a NUL.
        ByteBuff buf = new ByteBuff();
        header.toByteBuffer(buf);
        root.toByteArrayForCache(buf);
        if (hf != null) {
            buf.append(hf);
            buf.append((byte) '\0');
        }
        return buf.getBytes();
    }

    /**
     * Same checks and layout as toByteArrayForCache, but the tree is written with toByteBuffer and
     * the buffer itself is returned.
     */
    public ByteBuff toByteBuff() throws Exception {
        ByteBuff buf = new ByteBuff(1024);
        byte[] hf = null;

        int subCritNum = root.critCount();
        if (subCritNum > 1000) {
            throw new Exception("too many subCrit");
        }
        header.subCritNum = (short) subCritNum;

        if (header.orderby == OrderBy.formula.ordinal()) {
            if (header.formula == null || header.formula.length() == 0) {
                throw new Exception("heat function undefined");
            }
            hf = header.formula.getBytes();
            header.heatFuncLen = (short) (hf.length + 1);
        } else {
            header.heatFuncLen = 0;
        }

        header.toByteBuffer(buf);
        root.toByteBuffer(buf);
        if (hf != null) {
            buf.append(hf);
            buf.append((byte) '\0');
        }
        return buf;
    }

    /**
     * Top of the criteria tree; it stays null until a combinator or createCriteria sets it.
     */
    SubCrit root = null;

    /**
     * Unlike and, this also replaces a root that exists but is empty, so an empty tree is never
     * merged with bt.
     */
    public void mergeAnd(SubCrit bt) {
        if (root == null || root.isEmpty()) {
            root = bt;
        } else {
            root = root.mergeAnd(bt);
        }
    }

    /**
     * The first call adopts bt as the root; later calls replace the root with root.mergeAnd(bt).
     */
    public void and(SubCrit bt) {
        if (root == null) {
            root = bt;
        } else {
            root = root.mergeAnd(bt);
        }
    }

    public void or(SubCrit bt) {
        if (root == null) {
            root = bt;
        } else {
            root = root.or(bt);
        }
    }

    /**
     * With no root yet, the root becomes NOT bt.
     */
    public void andNot(SubCrit bt) {
        if (root == null) {
            root = createSubCrit().andNot(bt);
        } else {
            root = root.andNot(bt);
        }
    }

    public void orNot(SubCrit bt) {
        // As in andNot, a fresh empty SubCrit is the left operand when no root exists yet.
        if (root == null) {
            root = createSubCrit().orNot(bt);
        } else {
            root = root.orNot(bt);
        }
    }


    public FieldInfo getFieldInfo(String fieldname){
        return sbase.getSchema().find(fieldname);
    }


    /**
     * The name is checked before the header changes, so a rejected name leaves the header as it
     * was.
     */
    public void useTable(String table_name) throws Exception {
        SearchClient.check_table_name(table_name);
        header.setTableName(table_name);
    }

    /**
     * whether only the char index is used
     */
    public void setOnlyUseCharIndex(boolean onlyUseCharIndex) {
        header.onlyUseCharIndex = (byte) (onlyUseCharIndex ? 1 : 0);
    }

    /**
     * Copies exactly strlen bytes of v, encoded with the platform default charset, into ftv from
     * begin. v must encode to at least strlen bytes, and longer names are cut, so "price" with
     * strlen 2 keeps only "pr".
     */
    protected void insertStringTo(byte[] ftv, int begin, String v, int strlen) {
        byte[] bb = v.getBytes();
        for (int i = 0; i < strlen; i++) {
            ftv[begin + i] = bb[i];
        }
    }

    /**
     * Creates the root lazily and returns the same tree on later calls, so criteria added through
     * it belong to this request.
     */
    public Criteria createCriteria() {
        if (root == null) {
            root = new SubCrit(this);
        }
        return root;
    }


    /**
     * The subtree is bound to this request but stays detached until it is passed to a combinator.
     */
    public SubCrit createSubCrit() {
        return new SubCrit(this);
    }

    public CritHeader getCritHeader() {
        return header;
    }

    public String getQueryTypeName() {
        int qt = getQueryType();
        // Codes outside the Constants.QueryType table give "UNKOWN TYPE(n)" instead of an index
        // error.
        if (qt >= 0 && qt < Constants.QueryType.length) {
            return Constants.QueryType[qt];
        }
        return "UNKOWN TYPE(" + qt + ")";
    }

    public void setFocusOn(int host_sn) {
        // Only the low ten bits of host_sn are kept and 1024 is added, so the value lies in
        // 1024..2047; host_sn 5 becomes 1029 and 1030 stays 1030.
        header.focusOn = (short) (1024 + (host_sn & 0x3FF));
    }

    /**
     * set the threshold for the duplicate rows
     */
    public void setSimhashThreshold(byte threshold) {
        header.simhash_threshold = threshold;
    }
}
