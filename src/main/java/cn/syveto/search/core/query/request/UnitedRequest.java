/*
 * Bundles several sub-requests, called executors, that share one criteria tree and one outer
 * header, and serializes them together. Each createX factory builds an inner executor, appends it
 * to the executor list and returns it so the caller can chain its setters. For every kind except
 * Query and X4Parse, the matching setXBy call has to follow before verify passes. toByteBuff
 * writes the outer header, then the criteria tree, then any outer formula, then each executor's
 * header and formula in creation order. The inherited header, root and sbase are shared by all
 * executors.
 */
package cn.syveto.search.core.query.request;

import cn.syveto.search.common.ByteBuff;
import cn.syveto.search.core.ISearchException;
import cn.syveto.search.core.SearchBase;
import cn.syveto.search.core.db.FieldInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 完整功能查询：查询、分组统计、详情、全局统计 .etc
 * */
public class UnitedRequest extends BaseRequest {

	/**
	 * UNITED_QUERY marks this header as a united request.
	 */
	public UnitedRequest(SearchBase ss) {
		super(ss);
		// The type is assigned after super(ss), on the inherited header, so the outer header of
		// every united request carries UNITED_QUERY.
		header.type = UNITED_QUERY;
	}
	
	/**
	 * Creation order here is the order in which executors are serialized and the index used by the
	 * two getters below.
	 */
	List<Execor<?>> exes = new ArrayList<Execor<?>>();
	
	/**
	 * An index at or beyond the list size gives null. For example, with two executors i=2 gives
	 * null, while a negative index reaches ArrayList.get and throws IndexOutOfBoundsException.
	 */
	public CritHeader getExecorCritHeader(int i) {
		if (exes.size() <= i) return null;
		return exes.get(i).requ.getCritHeader();
	}
	/**
	 * Same bounds rule as getExecorCritHeader: an index of size or more gives null, and a negative
	 * one throws.
	 */
	public BaseRequest getRequestOfExecor(int i) {
		if (exes.size() <= i) return null;
		return exes.get(i).getRequest();
	}
	
	/**
	 * Being a non-static inner class, each executor reads sbase from its enclosing request, and
	 * every subclass constructor must assign requ. Order setters overwrite the same orderby byte,
	 * so the last one called wins, and each returns this for chaining.
	 */
	public abstract class Execor<T extends BaseRequest> {
		T requ;
		public abstract void verify()  throws Exception;
		public Execor<T> setOrderByTime() {
			// The order goes into this executor's own header.
			requ.header.orderby = (byte)(OrderBy.time.ordinal());
			return this;
		}
		
		public Execor<T> setOrderByRela() {
			requ.header.orderby = (byte)(OrderBy.rela.ordinal());
			return this;
		}
		
		public Execor<T> setOrderByRamdom() {
			requ.header.orderby = (byte)(OrderBy.random.ordinal());
			return this;
		}
		
		public Execor<T> setOrderByCopies() {
			requ.header.orderby = (byte)(OrderBy.copies.ordinal());
			return this;
		}
		
		public Execor<T> setOrderByTimeAse() {
			requ.header.orderby = (byte)(OrderBy.time_asc.ordinal());
			return this;
		}
		
		/**
		 * Both checks run before the header is touched, so an unknown or non-integer field throws
		 * IllegalArgumentException and leaves any earlier order setting in place.
		 */
		public Execor<T> setOrderByFieldDesc(String fieldname) {
			FieldInfo info = sbase.getSchema().find(fieldname);
			if (null == info) 
				throw new IllegalArgumentException("there is no field named: " + fieldname);
			if (!info.isIntField() && !info.isInt64Field())
				throw new IllegalArgumentException("orderByField operate must be with a int field." + fieldname);
			
			// The name goes into this executor's orderbyfn. Only int and int64 fields are
			// accepted above.
			insertStringTo(requ.header.orderbyfn, 0, fieldname, 2);		
			requ.header.orderby = (byte)(OrderBy.field_desc.ordinal());
			return this;
		}
		
		/**
		 * Same validation as setOrderByFieldDesc, run before any header change, but the stored
		 * order is field_asc.
		 */
		public Execor<T> setOrderByFieldAsc(String fieldname) {
			FieldInfo info = sbase.getSchema().find(fieldname);
			if (null == info) 
				throw new IllegalArgumentException("there is no field named: " + fieldname);
			if (!info.isIntField() && !info.isInt64Field())
				throw new IllegalArgumentException("orderByField operate must be with a int field." + fieldname);
			
			insertStringTo(requ.header.orderbyfn, 0, fieldname, 2);		
			requ.header.orderby = (byte)(OrderBy.field_asc.ordinal());
			return this;
		}
		
		/**
		 * The formula is only serialized with formula order. toByteBuff then rejects a null or
		 * empty formula.
		 */
		public Execor<T> setOrderByFormula(String formula) {
			requ.header.orderby = (byte)(OrderBy.formula.ordinal());
			// A later non-formula order setter leaves this string stored. The serializers read it
			// only while orderby is formula, so it is then ignored.
			requ.header.formula = formula;
			return this;
		}

		public T getRequest() {
			return requ;
		}
	}
	
	/**
	 * Wraps a request built elsewhere. verify does nothing, so any wrapped request passes
	 * verification unchanged.
	 */
	public class X4Parse extends Execor<BaseRequest> {
		public X4Parse(BaseRequest req) {
			requ = req;
		}
		public void verify() throws Exception { }
	}
	/**
	 * The given request object itself is stored, so changes the caller makes to it before
	 * serialization are what gets written.
	 */
	public X4Parse createByRequest(BaseRequest req) {
		X4Parse a = new X4Parse(req);
		exes.add(a);
		return a;
	}
	
	/**
	 * Each Query starts as a QueryRequest with SumType.count and the order passed in. Its verify
	 * accepts any state.
	 */
	public class Query extends Execor<QueryRequest> {
		public Query(OrderBy orderby) {
			requ = new QueryRequest(sbase, orderby, SumType.count);
		}
		public Query setStart(int start) {
			requ.setStart(start);
			return this;
		}
		public Query setAskNum(int askNum) {
			requ.setAskNum(askNum);
			return this;
		}
		public void verify() throws Exception {  }
		/**
		 * Returns false for null, for lengths other than 2 or 4, and for 4-char names not starting
		 * with "01" or "02". A 2-char name is looked up as is. For "02ab", the type is 2 and field
		 * "ab" is looked up, and it must be an article field. Unknown fields throw with the full
		 * given name.
		 */
		public boolean addReltField(String fieldname) throws Exception {
			if (fieldname == null) return false;
			int fl = fieldname.length();
			if (fl!=2 && fl!=4) return false;
			if (fl == 4) {
				char c1 = fieldname.charAt(1);
				if (fieldname.charAt(0) == '0' && (c1=='1'||c1=='2')) {
					// Subtracting 48, the code of '0', turns '1' or '2' into the int 1 or 2.
					int type = c1  -48;
					String fn = fieldname.substring(2);
					FieldInfo info = sbase.getSchema().find(fn);
					if (null == info) 
						throw new IllegalArgumentException("there is no field named: " + fieldname);
					return addReltField(info, type);
				}
				return false;
			}
			FieldInfo info = sbase.getSchema().find(fieldname);
			if (null == info) 
				throw new IllegalArgumentException("there is no field named: " + fieldname);
			return addReltField(info);
		}
		/**
		 * The header's false result, when no more return fields fit, becomes an exception, so this
		 * method only ever returns true. Serial number and type are narrowed to byte.
		 */
		public boolean addReltField(FieldInfo info) throws Exception {
			boolean rf = requ.header.addRetField((byte)info.getSn(), (byte)info.getType());
			if (!rf) throw new Exception("can not set any more return field " + info.getName());
			return rf;
		}

		/**
		 * The caller's type, 1 or 2, replaces the field's own type, and only article fields are
		 * allowed.
		 */
		private boolean addReltField(FieldInfo info, int type) throws Exception {
			if (!info.isArticleField())
				throw new IllegalArgumentException("the field is not article field." + info.getName());
			boolean rf = requ.header.addRetField((byte)info.getSn(), (byte)type);
			if (!rf) throw new Exception("can not set any more return field " + info.getName());
			return rf;
		}
	}
	public Query createQuery(OrderBy sorter) {
		Query a = new Query(sorter);
		exes.add(a);
		return a;
	}
	/**
	 * With no order given, the query is ordered by time.
	 */
	public Query createQuery() {
		return createQuery(OrderBy.time);
	}
	
	/**
	 * A cluster executor stays unverifiable until one of the setClusterBy overloads has been
	 * called.
	 */
	public class Cluster extends  Execor<ClusterRequest> {
		public Cluster() {
			requ = new ClusterRequest(sbase);
		}
		public Cluster(OrderBy sort) {
			requ = new ClusterRequest(sbase, sort);
		}
		public Cluster setClusterBy(String  fieldname) 
		{
			// Defaults used through the chain: distance 0.6, maxloop 5, minwordnum 3,
			// clusterMaxDocInGroup 10, maxgroup 20, mxWordPerDoc 30, wordTotalMaxLimit 4000. Each
			// shorter overload fills its missing arguments from these.
			return setClusterBy(fieldname , 0.6, 5, 3, 10, 20 , 30 , 4000);
		}
		public Cluster setClusterBy(String  fieldname , double  distance , int  maxloop , int  minwordnum ) 
		{
			return setClusterBy(fieldname , distance , maxloop , minwordnum , 10 , 20 , 30 , 4000);
		}
		public Cluster setClusterBy(String  fieldname , double  distance , int  maxloop , int  minwordnum , int clusterMaxDocInGroup)
		{
			return setClusterBy(fieldname , distance , maxloop , minwordnum , clusterMaxDocInGroup , 20 , 30 , 4000);
		}
		public Cluster setClusterBy(String  fieldname , double distance , int  maxloop , int  minwordnum , int  clusterMaxDocInGroup , int  maxgroup , int  mxWordPerDoc)
		{
			return setClusterBy(fieldname , distance , maxloop , minwordnum , clusterMaxDocInGroup , maxgroup , mxWordPerDoc , 4000);
		}
		public Cluster setClusterBy(String  fieldname , double distance , int  maxloop , int  minwordnum , int  clusterMaxDocInGroup , int  maxgroup , int  mxWordPerDoc, int wordTotalMaxLimit)
		{
			requ.setClusterBy(fieldname , distance , maxloop , minwordnum , clusterMaxDocInGroup , maxgroup , mxWordPerDoc , wordTotalMaxLimit);
			return this;
		}
		public Cluster setAskNum(int askNum) {
			requ.setAskNum(askNum);
			return this;
		}
		/**
		 * The query type becomes QUERY_CLUSTER only after setClusterBy, so a cluster created
		 * without it fails here.
		 */
		public void verify() throws Exception {
			if (requ.getQueryType() != QUERY_CLUSTER) 
				throw new ISearchException("Please call setClusterBy() after createCluster()");
		}
	}
	public Cluster createCluster() {
		Cluster a = new Cluster();
		exes.add(a);
		return a;
	}
	public Cluster createCluster(OrderBy sort) {
		Cluster a = new Cluster(sort);
		exes.add(a);
		return a;
	}
	
	public class Cube extends Execor<CubeRequest> {
		public Cube() {
			requ = new CubeRequest(sbase);
		}		
		/**
		 * cube2f_max defaults to 0 in every overload that omits it.
		 */
		public Cube setCubeBy(String field1name, String field2name) throws Exception {
			return setCubeBy(field1name, field2name, 0);
		}
		public Cube setCubeBy(String field1name, String field2name, int cube2f_max) throws Exception {
			requ.setCubeBy(field1name, field2name, cube2f_max);
			return this;
		}
		/**
		 * The long and int range overloads differ only in parameter types. Java picks the int one
		 * when begin and step are int values.
		 */
		public Cube setCubeBy(String field1name, long begin, long step, String field2name) throws Exception {
			return setCubeBy(field1name, begin, step, field2name, 0);
		}
		public Cube setCubeBy(String field1name, int begin, int step, String field2name) throws Exception {
			return setCubeBy(field1name, begin, step, field2name, 0);
		}
		public Cube setCubeBy(String field1name, long begin, long step, String field2name, int cube2f_max) throws Exception {
		   	requ.setCubeBy(field1name, begin, step, field2name, cube2f_max);
		   	return this;
		}
		public Cube setCubeBy(String field1name, int begin, int step, String field2name, int cube2f_max) throws Exception {
		   	requ.setCubeBy(field1name, begin, step, field2name, cube2f_max);
		   	return this;
		}
		public Cube setSumFields4Cube(String fieldNames) throws Exception {
			requ.setSumFields4Cube(fieldNames);
			return this;
		}
		public Cube setAskNum(int askNum) {
			requ.setAskNum(askNum);
			return this;
		}
		public void verify() throws Exception {
			// QUERY_CUBE is expected, which setCubeBy is meant to establish.
			if (requ.getQueryType() != QUERY_CUBE) 
				throw new ISearchException("Please call setCubeBy() after createCube()");
		}
	}
	public Cube createCube() {
		Cube a = new Cube();
		exes.add(a);
		return a;
	}

	/**
	 * A distinct executor needs setDistinctBy and must not use random order.
	 */
	public class Distinct extends Execor<DistinctRequest> {
		public Distinct(OrderBy sorter) {
			requ = new DistinctRequest(sbase, sorter);
		}
		public Distinct() {
			requ = new DistinctRequest(sbase);
		}
		public Distinct setStart(int start) {
			requ.setStart(start);
			return this;
		}
		public Distinct setAskNum(int askNum) {
			requ.setAskNum(askNum);
			return this;
		}
		public Distinct setDistinctBy(String  fieldname )
		{
			// Defaults: maxDocInGroup 5, useLastDateAsGroupDate true and returnOtherSequ true.
			return setDistinctBy(fieldname , 5 , true , true);
		}
		public Distinct setDistinctBy(String  fieldname , int  maxDocInGroup , boolean  useLastDateAsGroupDate)
		{
			return setDistinctBy(fieldname , maxDocInGroup , useLastDateAsGroupDate , true);
		}
		public Distinct setDistinctBy(String  fieldname , int  maxDocInGroup , boolean  useLastDateAsGroupDate , boolean  returnOtherSequ)
		{
			requ.setDistinctBy(fieldname , maxDocInGroup , useLastDateAsGroupDate , returnOtherSequ);
			return this;
		}
		public void verify() throws Exception {
			// Both QUERY_DISTINCT_INDEX and QUERY_DISTINCT4CTRL count as configured. Random order
			// is rejected even when the rest is valid.
			if (requ.getQueryType() != QUERY_DISTINCT_INDEX
					&& requ.getQueryType() != QUERY_DISTINCT4CTRL) 
				throw new ISearchException("Please call setDisinctBy() after createDistinct()");	
			// Checked after the type test, so a distinct with random order that was also never
			// configured reports the missing setDistinctBy first.
			if (requ.getOrderBy() == OrderBy.random)
				throw new ISearchException("distinct doesnt support random sorter.");
		}
		
		/**
		 * Same parsing as Query.addReltField: null, a wrong length or a wrong 4-char prefix gives
		 * false, and an unknown field throws.
		 */
		public boolean addReltField(String fieldname) throws Exception {
			if (fieldname == null) return false;
			int fl = fieldname.length();
			if (fl!=2 && fl!=4) return false;
			if (fl == 4) {
				char c1 = fieldname.charAt(1);
				if (fieldname.charAt(0) == '0' && (c1=='1'||c1=='2')) {
					int type = c1  -48;
					String fn = fieldname.substring(2);
					FieldInfo info = sbase.getSchema().find(fn);
					if (null == info) 
						throw new IllegalArgumentException("there is no field named: " + fieldname);
					return addReltField(info, type);
				}
				return false;
			}
			FieldInfo info = sbase.getSchema().find(fieldname);
			if (null == info) 
				throw new IllegalArgumentException("there is no field named: " + fieldname);
			return addReltField(info);
		}
		public boolean addReltField(FieldInfo info) throws Exception {
			boolean rf = requ.header.addRetField((byte)info.getSn(), (byte)info.getType());
			if (!rf) throw new Exception("can not set any more return field " + info.getName());
			return rf;
		}
		
		private boolean addReltField(FieldInfo info, int type) throws Exception {
			if (!info.isArticleField())
				throw new IllegalArgumentException("the field is not article field." + info.getName());

			boolean rf = requ.header.addRetField((byte)info.getSn(), (byte)type);
			if (!rf) throw new Exception("can not set any more return field " + info.getName());
			return rf;
		}
	}
	public Distinct createDistinct(OrderBy sorter) {
		Distinct a = new Distinct(sorter);
		exes.add(a);
		return a;
	}
	public Distinct createDistinct() {
		Distinct a = new Distinct();
		exes.add(a);
		return a;
	}	
	
	/**
	 * A group executor needs one of the setGroupBy overloads, the plain or the range form, before
	 * verify passes.
	 */
	public class Group extends  Execor<GroupRequest> {
		public Group() {
			requ = new GroupRequest(sbase);
		}
		
		public Group setGroupBy(String fieldname) throws Exception {
			requ.setGroupBy(fieldname); 
			return this;
		}
		 
    	public Group setGroupBy(String fieldname, long begin, long step) throws Exception {
    		requ.setGroupBy(fieldname, begin, step);
    		return this;
    	}
    	
    	public Group setGroupBy(String fieldname, int begin, int step) throws Exception {
    		requ.setGroupBy(fieldname, begin, step);
    		return this;
    	}
    	 
    	public Group setSumFields4Group(String fieldNames) throws Exception {
    		requ.setSumFields4Group(fieldNames);
    		return this;
    	}
		
		public Group setAskNum(int askNum) {
			requ.setAskNum(askNum);
			return this;
		}
		
		public void verify() throws Exception {
			// QUERY_GROUP is expected once setGroupBy has been called.
			if (requ.getQueryType() != QUERY_GROUP) 
				throw new ISearchException("Please call setGroupBy() after createGroup()");
		}
	}
	public Group createGroup() {
		Group a = new Group();
		exes.add(a);
		return a;
	}

	/**
	 * A WAM executor needs setWAMBy. When omitted, maxKeyWordsUsedPerDoc defaults to 20.
	 */
	public class WAM extends Execor<WamRequest> {
		public WAM() {
			requ = new WamRequest(sbase);
		}
		public WAM(OrderBy sort) {
			requ = new WamRequest(sbase, sort);
		}
		
		public WAM setWAMBy(String fieldname , int maxWord) 
		{
			return setWAMBy(fieldname , maxWord , 20);
		}
		public WAM setWAMBy(String fieldname , int maxWord , int maxKeyWordsUsedPerDoc)
		{
			requ.setWAMBy(fieldname , maxWord , maxKeyWordsUsedPerDoc);
			return this;
		}
		public WAM setAskNum(int askNum) {
			requ.setAskNum(askNum);
			return this;
		}
		public void verify() throws Exception {
			// QUERY_WAM is expected once setWAMBy has been called.
			if (requ.getQueryType() != QUERY_WAM) 
				throw new ISearchException("Please call setWAMBy() after createWAM()");
		}
	}
	public WAM createWAM() {
		WAM a = new WAM();
		exes.add(a);
		return a;
	}
	public WAM createWAM(OrderBy sort) {
		WAM a = new WAM(sort);
		exes.add(a);
		return a;
	}
	
	/**
	 * A word-cloud executor needs setWordCloudBy. When omitted, maxKeyWordsUsedPerDoc defaults to
	 * 20.
	 */
	public class WordCloud extends  Execor<WordCloudRequest> {
		public WordCloud() {
			requ = new WordCloudRequest(sbase);
		}
		public WordCloud(OrderBy sort) {
			requ = new WordCloudRequest(sbase, sort);
		}
		public WordCloud setWordCloudBy(String fieldname , int maxWord) 
		{
			return setWordCloudBy(fieldname , maxWord , 20);
		}
		public WordCloud setWordCloudBy(String fieldname , int maxWord , int maxKeyWordsUsedPerDoc)
		{
			requ.setWordCloudBy(fieldname , maxWord , maxKeyWordsUsedPerDoc);
			return this;
		}
		public WordCloud setAskNum(int askNum) {
			requ.setAskNum(askNum);
			return this;
		}
		public void verify() throws Exception {
			// QUERY_WORDCLOUD is expected once setWordCloudBy has been called.
			if (requ.getQueryType() != QUERY_WORDCLOUD) 
				throw new ISearchException("Please call setWordCloudBy() after createWordCloud()");
		}
	}
	public WordCloud createWordCloud() {
		WordCloud a = new WordCloud();
		exes.add(a);
		return a;
	}
	public WordCloud createWordCloud(OrderBy sort) {
		WordCloud a = new WordCloud(sort);
		exes.add(a);
		return a;
	}
	
	/**
	 * A KeyWord executor always takes an explicit order. Only createKeyWord(OrderBy) builds one,
	 * and it starts with SumType.count.
	 */
	public class KeyWord extends Execor<KeyWordRequest> {
		public KeyWord(OrderBy sorter) {
			requ = new KeyWordRequest(sbase, sorter, SumType.count);
		}
		
		public KeyWord setStart(int start) {
			requ.setStart(start);
			return this;
		}
		
		public KeyWord setAskNum(int askNum) {
			requ.setAskNum(askNum);
			return this;
		}
		public KeyWord setKeyWordsQueryBy(String fieldname) {
			requ.setKeyWordsQueryBy(fieldname);
			return this;
		}
		public void verify() throws Exception {
			// QUERY_KEYWORD is expected once setKeyWordsQueryBy has been called.
			if (requ.getQueryType() != QUERY_KEYWORD) 
				throw new ISearchException("Please call KeyWordRequest.setKeyWordsQueryBy() first");
		}
	}
	public KeyWord createKeyWord(OrderBy sorter) {
		KeyWord a = new KeyWord(sorter);
		exes.add(a);
		return a;
	}

	/**
	 * At least one executor is required. The 1000 limits keep both counts within the short fields
	 * they are stored in. toByteBuff does not call verify.
	 */
	public ByteBuff toByteBuff() throws Exception {
		if (exes.size() == 0) throw new Exception("no any Execor defined");
		
		// The sub-criteria count comes from the shared root and is stored in the outer header
		// before that header is written.
		int subNum = root.critCount();
		if (subNum > 1000) throw new Exception("too many subCrit");
		header.subCritNum = (short)subNum;

		int execorNum = exes.size();
		if (execorNum > 1000) throw new Exception("too many Execor");
		header.execorNum = (short)execorNum;
		
		ByteBuff buf = new ByteBuff(1024);

		byte [] hf = null;
		// Formula order carries a formula. heatFuncLen counts the formula bytes plus the trailing zero
		// byte, so "a+b" gives 3 bytes and a length of 4. getBytes uses the platform default
		// charset, so a multi-byte formula's length depends on it.
		if (header.orderby == OrderBy.formula.ordinal())
		{
			if (header.formula == null || header.formula.length() == 0) throw new Exception("heat function undefined"); 
			hf = header.formula.getBytes();
			header.heatFuncLen = (short)(hf.length+1);
		}
		// subCritNum, execorNum and heatFuncLen are all set above this call, so the header is
		// written with final values. The outer formula bytes follow the criteria tree, not the
		// header.
		header.toByteBuffer(buf);//write header
		root.toByteBuffer(buf);//write critheader
		if (hf != null) 
		{
			buf.append(hf);
			buf.append((byte)0);
		}
		
		// Each executor writes its own header, followed directly by its own formula when that
		// header orders by formula. Executors are written in creation order.
		for (Execor<?> er: exes) {
			byte [] hfe = null;
			if(er.requ.header.orderby == OrderBy.formula.ordinal())
			{
				if (er.requ.header.formula == null || er.requ.header.formula.length() == 0) throw new Exception("heat function undefined");
				hfe = er.requ.header.formula.getBytes();
				er.requ.header.heatFuncLen = (short)(hfe.length+1);
			}
			else er.requ.header.heatFuncLen = 0;
			er.requ.header.toByteBuffer(buf);
			if (hfe != null)
			{
				buf.append(hfe);
				buf.append((byte)0);
			}
		}
		
		return buf;
	}
	
	/**
	 * Starts from the base class's cache bytes and then appends each executor's header and
	 * formula, the same way toByteBuff does. Here an empty executor list is not rejected and the
	 * 1000 limits are not checked.
	 */
	public byte[] toByteArrayForCache() throws Exception {
		ByteBuff buf = new ByteBuff();
		buf.append(super.toByteArrayForCache());
		for (Execor<?> er: exes) {
			byte [] hfe = null;
			if (er.requ.header.orderby == OrderBy.formula.ordinal()) {
				if (er.requ.header.formula == null || er.requ.header.formula.length() == 0) throw new Exception("heat function undefined");
				hfe = er.requ.header.formula.getBytes();
				er.requ.header.heatFuncLen = (short) (hfe.length + 1);
			} else {
				er.requ.header.heatFuncLen = 0;
			}
			er.requ.header.toByteBuffer(buf);//write header
			if (hfe != null) {
				buf.append(hfe);
				buf.append((byte)0);
			}
		}
		return buf.getBytes();
	}
	
	/**
	 * Executor headers are joined with " , ". A table name over 30 characters is cut to its first
	 * 30, so a 45-char name prints only 30. The criteria tree follows " where ".
	 */
	public String toString() {
		StringBuffer strb = new StringBuffer();
		strb.append("United(");
		for (int i=0; i<exes.size(); i++){
			if (i>0) strb.append(" , ");
			Execor<?> er = exes.get(i);
			strb.append(er.requ.header.toString());
		}
		strb.append(")");
		String tn = header.getTableName();
		if (tn!=null && tn.length()>0) {
			strb.append(" from ").append(tn.length()<=30?tn:tn.substring(0,30));
		}
		strb.append(" where ");
		root.toStringBuffer(strb);
		return strb.toString();
	}

	/**
	 * Executors are checked in creation order. The first failing check throws, and the remaining
	 * executors are not checked.
	 */
	public void verify() throws Exception {
		for (Execor<?> er: exes) {
			er.verify();
		}
	}
}
