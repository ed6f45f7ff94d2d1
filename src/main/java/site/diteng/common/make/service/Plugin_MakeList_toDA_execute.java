/*
 * Declares no methods, so an implementing class has nothing to provide.
 */
package site.diteng.common.make.service;

public interface Plugin_MakeList_toDA_execute {
}
