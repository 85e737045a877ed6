/*
 * Checks how the request classes build criteria, orderings, group and cube settings and united
 * requests, and how AsynInfo parses replies. Requests are built on the shared client from
 * PrismFixture, whose schema must contain the fields ti, au, ca, hi, sz, fl, dt, ud and ot. Most
 * checks compare toString text, or read the bytes of toByteBuff and toByteArrayForCache as
 * little-endian at fixed offsets. Failures go through fails, which checks both the exception class
 * and a fragment of its message, so changing an error text breaks these tests.
 */
package cn.syveto.search.core.query.request;

import cn.syveto.search.common.ByteBuff;
import cn.syveto.search.core.ISearchException;
import cn.syveto.search.core.SearchBase;
import cn.syveto.search.core.query.request.BaseRequest.OrderBy;
import cn.syveto.search.core.query.response.AsynInfo;
import cn.syveto.search.core.query.response.UnitedResponse;
import cn.syveto.search.prism.PrismFixture;
import org.junit.Before;
import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;

public class RequestTest {

    /**
     * Set before each test, although PrismFixture.client() hands back the same instance every
     * time.
     */
    SearchBase c;

    @Before
    public void client() throws Exception {
        c = PrismFixture.client();
    }

    /**
     * Like Runnable, but may throw checked exceptions, so throwing setters can be passed as
     * lambdas or method references.
     */
    interface Call {
        void run() throws Exception;
    }

    /** The call fails with an exception of this kind whose message holds msg. */
    static void fails(Class<? extends Exception> kind, String msg, Call call) {
        try {
            call.run();
            // fail throws AssertionError, an Error that the catch of Exception below does not
            // take, so a call that doesn't throw ends the test.
            fail("no exception: " + msg);
        } catch (Exception e) {
            // Passing e.toString() as the message shows the actual exception when the check fails;
            // an empty msg accepts any non-null message.
            assertTrue(e.toString(), kind.isInstance(e) && e.getMessage().contains(msg));
        }
    }

    /**
     * Wraps bytes for absolute little-endian reads; the getShort and getInt offsets below depend
     * on that byte order.
     */
    static ByteBuffer le(byte[] b) {
        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void buildsCriteria() throws Exception {
        final SamplingRequest r = new SamplingRequest(c);
        r.createCriteria().andWord("ti", "apple").andWord("au", "tom");
        SubCrit news = r.createSubCrit();
        news.andWord("ca", "news");
        r.or(news);
        SubCrit pie = r.createSubCrit();
        pie.andWord("ti", "pie");
        r.andNot(pie);
        SubCrit jam = r.createSubCrit();
        jam.andWord("ti", "jam");
        r.orNot(jam);
        r.mergeAnd(r.createSubCrit());
        // Each call wraps the whole tree built so far: the first criteria ANDs its two words, then
        // or, andNot and orNot each add one operator over it. mergeAnd with an empty sub-criteria
        // leaves the text unchanged.
        assertEquals("QUERY_INDEX order by time where ((((ti:apple AND au:tom) OR ca:news) AND NOT ti:pie)"
                + " OR NOT ti:jam)", r.toString());
        // 9 is the 5 word records (apple, tom, news, pie, jam) plus the 4 operators (AND, OR, AND
        // NOT, OR NOT).
        assertEquals(9, r.root.critCount());

        SamplingRequest e = new SamplingRequest(c);
        e.createCriteria();
        e.mergeAnd(pie);
        e.and(news);
        // On an empty criteria, mergeAnd takes the sub-criteria as it is, and and() then joins
        // news to it.
        assertEquals("(ti:pie AND ca:news)", e.toString().split(" where ")[1]);
        SamplingRequest n = new SamplingRequest(c);
        n.createCriteria();
        n.andNot(pie);
        // andNot on an empty criteria first puts (ti:pie OR NOT ti:pie), which holds for every
        // document, so the whole query means just NOT ti:pie. PrismClientTest relies on this for
        // query 5.
        assertEquals("((ti:pie OR NOT ti:pie) AND NOT ti:pie)", n.toString().split(" where ")[1]);

        // The field name is checked when the word is added, not when the request is serialized.
        fails(IllegalArgumentException.class, "there is no field named: zz", () -> r.createCriteria().andWord("zz", "a"));
    }

    @Test
    public void ordersAndCarriesSettings() throws Exception {
        final SamplingRequest r = new SamplingRequest(c, OrderBy.rela);
        r.createCriteria().andWord("ti", "a");
        r.setOrderByFieldDesc("sz");
        assertEquals(OrderBy.field_desc, r.getOrderBy());
        r.setOrderByFieldAsc("hi");
        assertEquals("QUERY_INDEX order by field_asc(hi) where ti:a", r.toString());
        // Field orders need an existing int field: au fails on its type, zz on its name.
        fails(IllegalArgumentException.class, "must be with a int field", () -> r.setOrderByFieldDesc("au"));
        fails(IllegalArgumentException.class, "no field named", () -> r.setOrderByFieldAsc("zz"));

        // The setter accepts an empty formula; the error appears only when either serialized form
        // is built.
        r.setOrderByFormula("");
        fails(Exception.class, "heat function undefined", r::toByteBuff);
        fails(Exception.class, "heat function undefined", r::toByteArrayForCache);
        r.setOrderByFormula("a+b");
        byte[] b = r.toByteBuff().getBytes();
        // With a+b, the short at offset 8 is 4, the length of "a+b" plus its trailing zero byte,
        // and those 4 bytes end the body.
        assertEquals(4, le(b).getShort(8));
        assertEquals("a+b\0", new String(b, b.length - 4, 4));
        assertArrayEquals(b, r.toByteArrayForCache());

        r.setOrderByTimeAse();
        r.setAskNum(30);
        r.useTable("t_1");
        r.setFocusOn(1029 + 1024);
        r.setSimhashThreshold((byte) 3);
        r.setOnlyUseCharIndex(true);
        // The order kind is read at byte 1 and the ask count at offset 24. The table name's
        // length, 3 for t_1, is the short at 126, right after the fixed part of the header.
        ByteBuffer h = le(r.toByteArrayForCache());
        assertEquals(OrderBy.time_asc.ordinal(), h.get(1));
        assertEquals(1, h.get(3));
        assertEquals(3, h.get(4));
        assertEquals(1029, h.getShort(14));
        assertEquals(30, h.getInt(24));
        assertEquals(3, h.getShort(126));
        assertTrue(r.toString().endsWith(" from t_1 where ti:a"));
        // Table names are checked by useTable; a space is refused with ISearchException.
        fails(ISearchException.class, "table name", () -> r.useTable("t 1"));
    }

    @Test
    public void groups() throws Exception {
        final GroupRequest g = new GroupRequest(c);
        assertTrue(g.setGroupBy("hi"));
        assertEquals(BaseRequest.QUERY_GROUP, g.getQueryType());
        // Grouping on a field alone leaves the step at 1.
        assertEquals(1, g.header.groupStep);
        g.setGroupBy("au");
        assertEquals("au", g.getTargetFieldInHeader());
        g.setGroupBy("fl", 0, 2);
        assertEquals(2, g.header.groupStep);
        // Millisecond arguments are stored in seconds: 86400000 becomes begin 86400, and 3600000
        // becomes step 3600.
        g.setGroupBy("dt", 86400000L, 3600000L);
        assertEquals(86400, g.header.groupBegin);
        assertEquals(3600, g.header.groupStep);
        g.setGroupBy("ud", 4102444800000L, 1000L); // 2100-01-01 keeps its low 32 bits
        assertEquals((int) 4102444800L, g.header.groupBegin);
        // The same begin on dt is refused, so the range rule differs between dt and ud.
        fails(IllegalArgumentException.class, "", () -> g.setGroupBy("dt", 4102444800000L, 1000L));
        fails(Exception.class, "step value cannot be 0", () -> g.setGroupBy("hi", 0, 0));
        fails(Exception.class, "step value cannot be 0", () -> g.setGroupBy("sz", 0L, 0L));
        fails(IllegalArgumentException.class, "text field", () -> g.setGroupBy("ti"));
        // The int and long overloads accept different fields: au is refused by the int form, hi by
        // the long form, and ti by both.
        fails(IllegalArgumentException.class, "int or bit", () -> g.setGroupBy("au", 0, 1));
        fails(IllegalArgumentException.class, "int or bit", () -> g.setGroupBy("hi", 0L, 1L));

        g.setSumFields4Group("hi,sz");
        assertEquals(2, g.header.retfnum);
        // Two fields give retfnum 2 and fill the first four bytes of retfields.
        assertArrayEquals(new byte[] { 3, 1, 4, 2 }, Arrays.copyOf(g.header.retfields, 4));
        fails(IllegalArgumentException.class, "(au) is not a Int", () -> g.setSumFields4Group(Arrays.asList("hi", "au")));
        // A refused list still leaves retfnum at 1, because hi was taken before au failed, so the
        // header is changed in part.
        assertEquals(1, g.header.retfnum);
        // More than 20 fields are refused, whether given as a list or as a comma string.
        fails(Exception.class, "less or equal 20", () -> g.setSumFields4Group(Collections.nCopies(21, "hi")));
        fails(Exception.class, "less or equal 20", () -> g.setSumFields4Group(String.join(",", Collections.nCopies(21, "hi"))));
        final GroupRequest low = new GroupRequest(PrismFixture.client(120));
        // A client whose server reports version 120 gets a Verx138 error from both overloads.
        fails(Exception.class, "Verx138", () -> low.setSumFields4Group("hi"));
        fails(Exception.class, "Verx138", () -> low.setSumFields4Group(Arrays.asList("hi")));
    }

    @Test
    public void cubes() throws Exception {
        final CubeRequest q = new CubeRequest(c);
        assertTrue(q.setCubeBy("hi", "au"));
        assertEquals(BaseRequest.QUERY_CUBE, q.getQueryType());
        assertEquals(1, q.header.groupStep);
        q.setCubeBy("au", "ca", 5);
        // The form with a count argument sets the step to 0.
        assertEquals(0, q.header.groupStep);
        q.setCubeBy("sz", 10L, 5L, "fl");
        assertEquals(10, q.header.groupBegin);
        q.setCubeBy("dt", 60000L, 60000L, "hi");
        // 60000 ms becomes begin 60, the same milliseconds-to-seconds rule as in groups.
        assertEquals(60, q.header.groupBegin);
        q.setCubeBy("fl", 0, 1, "ot");
        assertEquals("fl", q.getTargetFieldInHeader());
        fails(IllegalArgumentException.class, "cube first field", () -> q.setCubeBy("ti", "au"));
        fails(IllegalArgumentException.class, "cube second field", () -> q.setCubeBy("au", "ti"));
        // Each field is checked by its position and the message names the failing one; sz may not
        // be paired with itself.
        fails(IllegalArgumentException.class, "cube second field", () -> q.setCubeBy("sz", 0L, 1L, "sz"));
        fails(IllegalArgumentException.class, "cube first field", () -> q.setCubeBy("hi", 0L, 1L, "au"));
        fails(Exception.class, "step value cannot be 0", () -> q.setCubeBy("hi", 0, 0, "au"));
        fails(Exception.class, "step value cannot be 0", () -> q.setCubeBy("sz", 0L, 0L, "au"));

        q.setSumFields4Cube("sz");
        assertEquals(1, q.header.retfnum);
        fails(IllegalArgumentException.class, "not a Int type", () -> q.setSumFields4Cube("au"));
        final CubeRequest mid = new CubeRequest(PrismFixture.client(140));
        // At version 140 the string form is refused with Verx150 while the list form succeeds; at
        // 120 the list form is refused with Verx138.
        fails(Exception.class, "Verx150", () -> mid.setSumFields4Cube("hi"));
        mid.setSumFields4Cube(Arrays.asList("hi"));
        final CubeRequest low = new CubeRequest(PrismFixture.client(120));
        fails(Exception.class, "Verx138", () -> low.setSumFields4Cube(Arrays.asList("hi")));
    }

    @Test
    public void unites() throws Exception {
        final UnitedRequest u = new UnitedRequest(c);
        u.createCriteria().andWord("ti", "apple");
        // Criteria alone are not enough: a united request needs at least one sub-request before it
        // can be serialized.
        fails(Exception.class, "no any Execor defined", u::toByteBuff);
        UnitedRequest.Query q = u.createQuery().setStart(10).setAskNum(20);
        assertTrue(q.addReltField("hi"));
        assertTrue(q.addReltField("01ti"));
        assertFalse(q.addReltField("03ti"));
        // 01ti is accepted and 03ti returns false without throwing, while 02hi throws with a "not
        // article" message.
        fails(IllegalArgumentException.class, "not article", () -> q.addReltField("02hi"));
        final UnitedRequest.Cluster cl = u.createCluster();
        final UnitedRequest.Group g = u.createGroup();
        final UnitedRequest.Cube cu = u.createCube();
        final UnitedRequest.Distinct d = u.createDistinct();
        final UnitedRequest.WAM w = u.createWAM(OrderBy.rela);
        final UnitedRequest.WordCloud wc = u.createWordCloud();
        final UnitedRequest.KeyWord k = u.createKeyWord(OrderBy.time);
        List<Call> setups = Arrays.<Call>asList(() -> cl.setClusterBy("ti"), () -> g.setGroupBy("hi"),
                () -> cu.setCubeBy("hi", "au"), () -> d.setDistinctBy("au", 3, false), () -> w.setWAMBy("ti", 10),
                () -> wc.setWordCloudBy("ti", 15), () -> k.setKeyWordsQueryBy("ti"));
        String[] names = { "setClusterBy", "setGroupBy", "setCubeBy", "setDisinctBy", "setWAMBy", "setWordCloudBy",
                "setKeyWordsQueryBy" };
        // Each verify names the first sub-request still unset, and running its setter moves the
        // error on to the next one. The names therefore follow the creation order, and each must
        // appear in the message exactly as written.
        for (int i = 0; i < names.length; i++) {
            fails(ISearchException.class, names[i], u::verify);
            setups.get(i).run();
        }
        u.verify();
        fails(IllegalArgumentException.class, "no field named", () -> cl.setClusterBy("zz"));

        int len = u.toByteBuff().getBytes().length;
        assertEquals(8, le(u.toByteBuff().getBytes()).getShort(12));
        // 9 blocks of 128 bytes (the outer request plus its 8 sub-requests) and 13 more; the short
        // at 12 equals the 8 sub-requests.
        assertEquals(9 * 128 + 13, len);
        assertEquals(len, u.toByteArrayForCache().length);
        u.useTable("t1");
        assertTrue(u.toString().startsWith("United(QUERY_INDEX order by time , QUERY_CLUSTER(ti) order by time"));
        assertTrue(u.toString().endsWith(") from t1 where ti:apple"));
        k.setOrderByFormula("a+b").setOrderByFieldDesc("sz");
        byte[] b = u.toByteBuff().getBytes();
        // The outer request keeps its time order at byte 1, while the last 128-byte block, the
        // keyword request, ends up field_desc because the last setter wins. The field name starts
        // 20 bytes into that block.
        assertEquals(OrderBy.time.ordinal(), b[1]);
        assertEquals(OrderBy.field_desc.ordinal(), b[b.length - 128 + 1]);
        assertEquals("sz", new String(b, b.length - 128 + 20, 2));
        // getRequest gives the request the united body is built from, so an empty formula set
        // there makes the whole body fail.
        k.getRequest().setOrderByFormula("");
        fails(Exception.class, "heat function undefined", u::toByteBuff);

        UnitedRequest r = new UnitedRequest(c);
        r.createDistinct(OrderBy.random).setDistinctBy("au");
        // A distinct sub-request ordered random is refused by verify.
        fails(ISearchException.class, "random sorter", r::verify);
    }

    @Test
    public void parsesAsynInfo() throws Exception {
        AsynInfo a = new AsynInfo();
        // Ints: run code 0, status 3 (read back as finish) and run id 42, with no united part
        // after them.
        a.bytes2Me(new ByteBuff().append(0).append(3).append(42).getBytes());
        assertTrue(a.isRunOK());
        assertEquals(AsynInfo.QueryStatus.finish, a.getQueryStatus());
        assertEquals(42, a.getRunID());
        assertNull(a.getUnitedResponse());
        // Code 1, status 2, run id 7, then 2 results: one of 3 bytes and one empty. isRunOK is
        // false, yet the results are parsed, and index 2 is past them and gives null.
        a.bytes2Me(new ByteBuff().append(1).append(2).append(7).append(2).append(3).append(new byte[] { 1, 2, 3 })
                .append(0).getBytes());
        assertFalse(a.isRunOK());
        UnitedResponse ur = a.getUnitedResponse();
        assertArrayEquals(new byte[] { 1, 2, 3 }, ur.getResult(0));
        assertEquals(0, ur.getResult(1).length);
        assertNull(ur.getResult(2));
        // A reply with status 6 makes bytes2Me throw ArrayIndexOutOfBoundsException.
        fails(ArrayIndexOutOfBoundsException.class, "", () -> a.bytes2Me(new ByteBuff().append(0).append(6).append(1).getBytes()));
    }
}
