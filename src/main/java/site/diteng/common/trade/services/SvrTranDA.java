/*
 * Declares operations of the DA service that other corps call. Every method takes no arguments and
 * answers only a boolean, so the data a call reads or returns travels outside the signature.
 * Failures surface through the checked exceptions each method declares: validation, query,
 * document-not-found, user-not-found and working exceptions.
 */
package site.diteng.common.trade.services;

import cn.cerc.db.core.DataException;
import cn.cerc.mis.core.DataQueryException;
import cn.cerc.mis.core.DataValidateException;
import site.diteng.common.admin.other.exception.TBNoNotFindException;
import site.diteng.common.admin.other.exception.UserNotFindException;
import site.diteng.common.admin.other.exception.WorkingException;

/** What TAppTranDA answers to other corps (called through ErpServer.target). */
public interface SvrTranDA {
    boolean GetDetailDataList() throws UserNotFindException;

    boolean Search_DA_With_RRPTBNo() throws DataValidateException, DataQueryException;

    boolean GetShoppingCartDetail() throws DataValidateException;

    /**
     * RemovePartFromCart alone declares no checked exception.
     */
    boolean RemovePartFromCart();

    boolean ApprovalDA() throws DataValidateException;

    boolean changePurNum() throws DataException;

    boolean changePurOriUP() throws TBNoNotFindException, DataValidateException, WorkingException;

    boolean getSortData() throws TBNoNotFindException;

    boolean updateDescSpec() throws DataValidateException;

    boolean updateRemark() throws DataValidateException;

    /**
     * updateFlowH_B declares the most checked exceptions of any method here: four.
     */
    boolean updateFlowH_B() throws TBNoNotFindException, WorkingException, DataValidateException, DataQueryException;
}
