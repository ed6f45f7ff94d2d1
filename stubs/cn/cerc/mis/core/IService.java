// Stand-in for the framework's service mark (cn.cerc.mis.core.IService): a bean whose public methods
// (IHandle, DataRow) or (IHandle, DataSet) are called by name through LocalService / ServiceSign.
package cn.cerc.mis.core;

public interface IService {
}
