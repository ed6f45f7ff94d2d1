package com.sytenix.api.shunfeng.order.create;

public class SFLaaSOrderCreateRequest {
}
