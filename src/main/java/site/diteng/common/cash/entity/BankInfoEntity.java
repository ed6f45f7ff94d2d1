/*
 * Maps table bankinfo on MySQL: one bank account per row, unique within a corp by CorpNo_ and
 * Code_. The database generates UID_ as a separate id. SelectBankInfo and TAppBankInfo read Code_
 * and Name_ sorted by Code_.
 */
package site.diteng.common.cash.entity;

import cn.cerc.db.core.EntityKey;
import cn.cerc.db.core.SqlServer;
import cn.cerc.db.core.SqlServerType;
import cn.cerc.mis.ado.CustomEntity;
import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import lombok.Getter;
import lombok.Setter;

/** A bank account of the corp that money is received into, by code. */
@Entity
@Table(name = "bankinfo")
@SqlServer(type = SqlServerType.Mysql)
@EntityKey(fields = { "CorpNo_", "Code_" }, corpNo = true)
@Getter
@Setter
public class BankInfoEntity extends CustomEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "UID_")
    private Long UID_;
    @Column(name = "CorpNo_", length = 10)
    private String CorpNo_;
    // Code_ order picks the default bank in TAppBankInfo.getDefBank: with codes 01 and 02, 01 is
    // the default.
    @Column(name = "Code_", length = 10)
    private String Code_;
    @Column(name = "Name_", length = 50)
    private String Name_;
}
