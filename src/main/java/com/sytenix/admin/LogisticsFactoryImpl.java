package com.sytenix.admin;

public class LogisticsFactoryImpl {
}
