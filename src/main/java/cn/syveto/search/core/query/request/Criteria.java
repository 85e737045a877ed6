/*
 * Builds an AND-only list of conditions in postfix order, from field names checked against the
 * request's fields.
 */
package cn.syveto.search.core.query.request;

import cn.syveto.search.core.db.FieldInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The conditions of a request, held as postfix records: a Word, or an Integer that is one of
 * BaseRequest's *_OP.
 */
public class Criteria extends CritHelper {

    List<Object> crits = new ArrayList<Object>();

    public Criteria(BaseRequest req) {
        super(req);
    }

    /**
     * ANDs "this text field holds this word" into the conditions.
     */
    public Criteria andWord(String fieldname, String word) {
        FieldInfo info = req.getFieldInfo(fieldname);
        if (null == info) {
            throw new IllegalArgumentException("there is no field named: " + fieldname);
        }
        crits.add(new Word(info, word));
        // No operator follows the first word; each later word is followed by AND, so andWord(ti,
        // pear).andWord(au, tom) leaves [ti:pear, au:tom, AND].
        if (crits.size() > 1) {
            crits.add(BaseRequest.AND_OP);
        }
        return this;
    }

    /**
     * A word paired with its resolved field, which gives the sn for encoding and the name for
     * printing.
     */
    static class Word {
        FieldInfo field;
        String word;

        Word(FieldInfo field, String word) {
            this.field = field;
            this.word = word;
        }
    }
}
