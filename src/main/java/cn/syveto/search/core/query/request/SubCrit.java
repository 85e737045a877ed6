/*
 * Adds combinators and encoders to the postfix list. combine joins two trees by concatenating
 * their records and appending the op. toByteBuffer writes the records as ints and words.
 * toStringBuffer replays them on a stack to print infix.
 */
package cn.syveto.search.core.query.request;

import cn.syveto.search.common.ByteBuff;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A criteria tree. Each record is written as an int: a word record is the field sn, then the int
 * length and bytes of the word in the request's charset; any other record is the op code.
 */
public class SubCrit extends Criteria {

    static final String[] OP_NAMES = { " AND ", " OR ", " AND NOT ", " OR NOT " };

    public SubCrit(BaseRequest req) {
        super(req);
    }

    public int critCount() {
        return crits.size();
    }

    public boolean isEmpty() {
        return crits.isEmpty();
    }

    /**
     * Gives the tree "this op bt"; with an empty bt, this; with an empty this, bt, or for a NOT op
     * "NOT bt", written as "(bt OR NOT bt) AND NOT bt".
     */
    private SubCrit combine(SubCrit bt, int op) {
        if (bt.isEmpty()) {
            return this;
        }
        if (isEmpty()) {
            // The empty cases return an existing tree itself rather than a copy, so later changes
            // to that tree show through.
            return op == BaseRequest.AND_NOT_OP || op == BaseRequest.OR_NOT_OP ? bt.orNot(bt).andNot(bt) : bt;
        }
        // Both sides are copied into a new tree and neither this nor bt changes: [ti:apple] or
        // [ti:plum] gives [ti:apple, ti:plum, OR].
        SubCrit relt = new SubCrit(req);
        relt.crits.addAll(crits);
        relt.crits.addAll(bt.crits);
        relt.crits.add(op);
        return relt;
    }

    public SubCrit mergeAnd(SubCrit bt) {
        return combine(bt, BaseRequest.AND_OP);
    }

    public SubCrit or(SubCrit bt) {
        return combine(bt, BaseRequest.OR_OP);
    }

    public SubCrit andNot(SubCrit bt) {
        return combine(bt, BaseRequest.AND_NOT_OP);
    }

    public SubCrit orNot(SubCrit bt) {
        return combine(bt, BaseRequest.OR_NOT_OP);
    }

    public void toByteBuffer(ByteBuff buf) {
        for (Object c : crits) {
            if (c instanceof Integer) {
                // An op record is a single int with no length, unlike a word record.
                buf.append(((Integer) c).intValue());
            } else {
                Word w = (Word) c;
                byte[] bs = req.str2bytes.convert(w.word);
                buf.append(w.field.getSn()).append(bs.length).append(bs);
            }
        }
    }

    public void toByteArrayForCache(ByteBuff buf) {
        toByteBuffer(buf);
    }

    /**
     * Appends the infix form, e.g. (ti:apple AND NOT ti:pear).
     */
    public void toStringBuffer(StringBuffer strb) {
        Deque<String> stack = new ArrayDeque<String>();
        for (Object c : crits) {
            if (c instanceof Integer) {
                // The right operand is on top, so it is popped first; code c picks OP_NAMES[-c -
                // 1], so [ti:apple, ti:pie, c = -3] prints (ti:apple AND NOT ti:pie).
                String right = stack.pop();
                stack.push("(" + stack.pop() + OP_NAMES[-((Integer) c) - 1] + right + ")");
            } else {
                Word w = (Word) c;
                stack.push(w.field.getName() + ":" + w.word);
            }
        }
        // An empty tree prints nothing.
        if (!stack.isEmpty()) {
            strb.append(stack.pop());
        }
    }
}
