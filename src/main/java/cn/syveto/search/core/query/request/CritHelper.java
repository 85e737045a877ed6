/*
 * Keeps the BaseRequest passed to its constructor and adds no behavior of its own.
 */
package cn.syveto.search.core.query.request;

public class CritHelper {

    BaseRequest req;
    public CritHelper(BaseRequest req) {
        this.req = req;
    }
}
