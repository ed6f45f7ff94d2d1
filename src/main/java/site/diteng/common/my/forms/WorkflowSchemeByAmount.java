package site.diteng.common.my.forms;

import site.diteng.common.my.other.workflow.WorkflowData;

/** The step applies when the document's "amount_" option reaches the amount in the step's condition. */
public class WorkflowSchemeByAmount implements WorkflowSchemeImpl {

    @Override
    public boolean accept(WorkflowData data, String condition) {
        // A blank condition means the step always applies.
        if (condition == null || condition.isBlank())
            return true;
        String amount = data.getOption("amount_");
        // A document without amount_ skips the step, e.g. amount 5000 with condition "3000"
        // applies. A non-numeric value throws NumberFormatException.
        return !amount.isEmpty() && Double.parseDouble(amount) >= Double.parseDouble(condition.trim());
    }
}
