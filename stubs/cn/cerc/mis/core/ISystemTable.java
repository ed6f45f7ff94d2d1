// Stand-in for the framework's system table names (cn.cerc.mis.core.ISystemTable).
package cn.cerc.mis.core;

public interface ISystemTable {

    /** Table of the users of each corp (CorpNo_, Code_, Name_, ...) */
    String getUserInfo();
}
