// Stand-in for the framework's ApiException.
package com.taobao.api;

public class ApiException {
}
