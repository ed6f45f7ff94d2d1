// Stand-in for the framework's service cache scope (cn.cerc.mis.core.ServiceCacheLevel).
package cn.cerc.mis.core;

public enum ServiceCacheLevel {
    user,
    corp;
}
