package com.sytenix.cus.forms;

/**
 * The customer page of the customer module (not part of this program): its class name keys the
 * customers' files (logos) and the sync list of customers.
 */
public class TFrmCusInfo {
}
