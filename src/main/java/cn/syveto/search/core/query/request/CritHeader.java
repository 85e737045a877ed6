/*
 * Holds every fixed setting of a request and writes it as one fixed 126-byte block followed by the
 * table name. Request classes set its package fields directly. One header serves every query type,
 * and each type fills only its own slots. The charset comes from the request when there is one and
 * is used only for the table name. toString gives a short readable summary built from the type
 * name, the target and order fields and the table.
 */
package cn.syveto.search.core.query.request;

import cn.syveto.search.common.ByteBuff;
import cn.syveto.search.core.Constants;

import java.nio.charset.Charset;

/**
 * The header written before a request's criteria. toByteBuffer writes, little-endian:
 * <pre>
 * offset  0  byte  type, orderby, sumtype, onlyUseCharIndex, simhash_threshold, group_type,
 *                  cube_type, retfnum
 *         8  short heatFuncLen, subCritNum, execorNum, focusOn, maxKeyWords
 *        18  byte[2] targetfn, orderbyfn, cube2fn
 *        24  int   schlen, start, cube2f_max
 *        36  long  groupBegin, groupStep
 *        52  byte[40] return fields: 20 pairs of (sn, type)
 *        92  int   maxDocInGroup; byte useLastDate, returnOtherSequ
 *        98  long  distance (the bits of the double); int maxloop, minwordnum, maxgroup,
 *                  maxWordPerDoc, wordTotalMaxLimit
 *       126  short length of the table name, then the name in the request's charset
 * </pre>
 * The criteria records follow the header, then heatFuncLen bytes of formula.
 */
public class CritHeader {

    /** the most return fields, as many as the sum setters allow */
    public static final int MAX_RET_FIELDS = 20;

    String charset;

    /**
     * Index into Constants.QueryType; toString fails for a type outside 0 to 9.
     */
    byte type;
    byte orderby;
    byte sumtype;
    byte onlyUseCharIndex;
    byte simhash_threshold;
    byte group_type;
    byte cube_type;
    /**
     * Counts the (sn, type) pairs used in retfields; addRetField keeps it at 20 or below.
     */
    byte retfnum;

    short heatFuncLen;
    short subCritNum;
    short execorNum;
    short focusOn;
    public short maxKeyWords;

    /**
     * Two raw bytes each; a first byte of 0 means unset, and toString prints them as two
     * characters in the default charset.
     */
    byte[] targetfn = new byte[2];
    byte[] orderbyfn = new byte[2];
    byte[] cube2fn = new byte[2];

    int schlen;
    int start;
    int cube2f_max;

    long groupBegin;
    long groupStep;

    /**
     * Always written in full as 40 bytes; pairs past retfnum stay zero.
     */
    byte[] retfields = new byte[MAX_RET_FIELDS * 2];

    // distinct and cluster settings
    int maxDocInGroup;
    byte useLastDate;
    byte returnOtherSequ;

    // cluster, WAM and word cloud settings
    double distance;
    int maxloop;
    int minwordnum;
    int maxgroup;
    int maxWordPerDoc;
    int wordTotalMaxLimit;

    String tableName;

    String formula;

    /**
     * req may be null; the charset is then the JVM default.
     */
    public CritHeader(BaseRequest req, int type, int schlen) {
        // Given a request, the header follows that request's charset for the table name.
        this.charset = req == null ? Charset.defaultCharset().name() : req.charset;
        this.type = (byte) type;
        this.schlen = schlen;
    }

    public CritHeader(BaseRequest req, int type) {
        this(req, type, 0);
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    /**
     * Returns false when the list is full.
     */
    public boolean addRetField(byte sn, byte type) {
        if (retfnum >= MAX_RET_FIELDS) {
            return false;
        }
        // Pair k sits at bytes 2k and 2k + 1, so the third call fills bytes 4 and 5.
        retfields[retfnum * 2] = sn;
        retfields[retfnum * 2 + 1] = type;
        retfnum++;
        return true;
    }

    public void toByteBuffer(ByteBuff buf) {
        buf.append(type).append(orderby).append(sumtype).append(onlyUseCharIndex).append(simhash_threshold)
                .append(group_type).append(cube_type).append(retfnum);
        // Offsets: the 8 single bytes end at 8, the 5 shorts at 18, the three 2-byte names at 24,
        // the three ints at 36 and the two longs at 52.
        buf.append(heatFuncLen).append(subCritNum).append(execorNum).append(focusOn).append(maxKeyWords);
        buf.append(targetfn).append(orderbyfn).append(cube2fn);
        buf.append(schlen).append(start).append(cube2f_max);
        buf.append(groupBegin).append(groupStep);
        buf.append(retfields);
        // The 40 return-field bytes end at 92; one int and two bytes end at 98; the double's long
        // and five ints end at 126.
        buf.append(maxDocInGroup).append(useLastDate).append(returnOtherSequ);
        buf.append(Double.doubleToLongBits(distance)).append(maxloop).append(minwordnum).append(maxgroup)
                .append(maxWordPerDoc).append(wordTotalMaxLimit);
        byte[] tn = tableName == null ? new byte[0] : tableName.getBytes(Charset.forName(charset));
        // A null table name writes a zero length and no bytes.
        buf.append((short) tn.length).append(tn);
    }

    /**
     * e.g. "QUERY_GROUP(ab) order by field_desc(no) from t1"
     */
    @Override
    public String toString() {
        StringBuffer strb = new StringBuffer(Constants.QueryType[type]);
        if (targetfn[0] != 0) {
            strb.append('(').append(new String(targetfn, 0, 2)).append(')');
        }
        // orderby is used as an OrderBy ordinal.
        strb.append(" order by ").append(BaseRequest.OrderBy.values()[orderby]);
        if (orderbyfn[0] != 0) {
            strb.append('(').append(new String(orderbyfn, 0, 2)).append(')');
        }
        if (tableName != null && tableName.length() > 0) {
            strb.append(" from ").append(tableName);
        }
        return strb.toString();
    }
}
