/*
 * Carries one bank movement to BankBook.update; each setter returns this so calls chain, e.g. new
 * BankData().setBankCode(code).setInAmount(100).
 */
package site.diteng.common.cash.services.book.data;

import cn.cerc.db.core.FastDate;

/** Money in or out of a bank account. */
public class BankData {
    /**
     * Null until set; BankBook keys its totals by its bookMonth argument and never reads this
     * date.
     */
    private FastDate date;
    /**
     * Starts empty rather than null, so an unset code still forms a bank_amount key.
     */
    private String bankCode = "";
    /**
     * Both amounts default to 0, so setting only inAmount posts 0 as OutAmount_.
     */
    private double inAmount;
    private double outAmount;

    public FastDate getDate() {
        return date;
    }

    public BankData setDate(FastDate date) {
        this.date = date;
        return this;
    }

    public String getBankCode() {
        return bankCode;
    }

    public BankData setBankCode(String bankCode) {
        this.bankCode = bankCode;
        return this;
    }

    public double getInAmount() {
        return inAmount;
    }

    public BankData setInAmount(double inAmount) {
        this.inAmount = inAmount;
        return this;
    }

    public double getOutAmount() {
        return outAmount;
    }

    public BankData setOutAmount(double outAmount) {
        this.outAmount = outAmount;
        return this;
    }
}
