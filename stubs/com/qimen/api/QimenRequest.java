// Stand-in for the Taobao Qimen SDK's request base (com.qimen.api.QimenRequest): the API method a
// request calls, and the type of its answer.
package com.qimen.api;

public interface QimenRequest<T> {

    String getApiMethodName();
}
