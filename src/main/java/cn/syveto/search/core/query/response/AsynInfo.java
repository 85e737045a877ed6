/*
 * Holds the state of an asynchronous query decoded from a server byte buffer: a run code, a
 * status, a run id and, when bytes follow the 12-byte header, a UnitedResponse built with the
 * stored SearchClient.
 */
package cn.syveto.search.core.query.response;

import cn.syveto.search.common.VConvert;
import cn.syveto.search.core.SearchClient;

public class AsynInfo {

	public static enum QueryStatus {
		disable, ready, running, finish, stopping, error
	}

	SearchClient ss;
	int runOK;
	int runID;
	UnitedResponse uhits;
	QueryStatus status;

	public AsynInfo(SearchClient ss) {
		this.ss = ss;
	}

	public AsynInfo() {
	}

	public void bytes2Me(byte[] buf) throws Exception {

		int begin = 0;

		runOK = VConvert.bytes2Int(buf, begin);
		begin += 4;
		int statusIndex = VConvert.bytes2Int(buf, begin);
		// The status travels as an enum ordinal, so the constant order must match the server's
		// numbering; an index outside 0..5 throws ArrayIndexOutOfBoundsException.
		status = QueryStatus.values()[statusIndex];
		begin += 4;

		runID = VConvert.bytes2Int(buf, begin);
		begin += 4;

		if (buf.length > begin) {
			uhits = new UnitedResponse(ss);
			uhits.bytes2Me(buf, begin);
		}
	}

	public boolean isRunOK() {
		return runOK == 0;
	}

	public String toString() {
		return "AsynInfo [runOK=" + this.isRunOK() + ", runID=" + runID
				+ ", status=" + status + "]";
	}

	public QueryStatus getQueryStatus() {
		return status;
	}

	public UnitedResponse getUnitedResponse() {
		return uhits;
	}

	public int getRunID() {
		return runID;
	}
}
