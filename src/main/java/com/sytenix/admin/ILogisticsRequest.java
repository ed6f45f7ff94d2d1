package com.sytenix.admin;

public interface ILogisticsRequest {
}
