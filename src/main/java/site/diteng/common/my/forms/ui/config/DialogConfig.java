/*
 * Gives the script function names of the selection dialogs as strings: each named method returns a
 * text identical to its own name. getDialog joins such a name with the id of an input into a call
 * expression. No state is kept and all methods are static.
 */
package site.diteng.common.my.forms.ui.config;

/**
 * Names of the selection dialogs a search or edit field offers (the script function the field's button
 * calls); a field keeps the name and prints it on its input.
 */
public class DialogConfig {

    /**
     * Fields pass the returned name on, so changing the text here changes the function every such
     * field calls.
     */
    public static String showCusDialog() {
        return "showCusDialog";
    }

    public static String showUserDialog() {
        return "showUserDialog";
    }

    public static String showsalesmanDialog() {
        return "showsalesmanDialog";
    }

    public static String showPartStockDialog() {
        return "showPartStockDialog";
    }

    public static String showBrandDialog() {
        return "showBrandDialog";
    }

    public static String showSupDialog() {
        return "showSupDialog";
    }

    public static String showDateDialog() {
        return "showDateDialog";
    }

    public static String showProductClassDialog() {
        return "showProductClassDialog";
    }

    public static String showYMDialog() {
        return "showYMDialog";
    }

    public static String showLogisticsDialog() {
        return "showLogisticsDialog";
    }

    public static String showProductDialog() {
        return "showProductDialog";
    }

    public static String showDepartmentDialog() {
        return "showDepartmentDialog";
    }

    public static String showAreaDialog() {
        return "showAreaDialog";
    }

    public static String baseAreaDialogDialog() {
        return "baseAreaDialogDialog";
    }

    public static String showCusTypeDialog() {
        return "showCusTypeDialog";
    }

    /** The dialog with the id of the input it fills. */
    public static String getDialog(String dialog, String inputId) {
        // For example, getDialog(showUserDialog(), "appUser") gives "showUserDialog('appUser')",
        // with the input id wrapped in single quotes.
        return String.format("%s('%s')", dialog, inputId);
    }

    /**
     * Without arguments it returns the general name showDialog, with no input id attached.
     */
    public static String getDialog() {
        return "showDialog";
    }

    /**
     * Returns its own name. Pass it to getDialog to get a call that carries an input id.
     */
    public static String workPlanOrdNoNumDialog() {
        return "workPlanOrdNoNumDialog";
    }

    public static String showVipCardDialog() {
        return "showVipCardDialog";
    }

    public static String showPartClassDialog() {
        return "showPartClassDialog";
    }

    public static String showCusAreaDialog() {
        return "showCusAreaDialog";
    }

    public static String showCCDialog() {
        return "showCCDialog";
    }

    public static String showBusinessTemplateDialog() {
        return "showBusinessTemplateDialog";
    }

    public static String showBOMProcessDialogDialog() {
        return "showBOMProcessDialogDialog";
    }
}
