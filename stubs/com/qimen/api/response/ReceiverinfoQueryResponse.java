// Stand-in for the Taobao Qimen SDK class com.qimen.api.response.ReceiverinfoQueryResponse.
package com.qimen.api.response;

public class ReceiverinfoQueryResponse {
}
