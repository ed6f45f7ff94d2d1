package com.sytenix.admin.services;

public class TAppLogistics {
}
