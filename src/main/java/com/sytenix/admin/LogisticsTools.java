package com.sytenix.admin;

public class LogisticsTools {
}
