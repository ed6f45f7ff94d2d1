package site.diteng.common.admin.other;

/** Product lines a server can run for (setting app.industry): the cloud warehouse (CSM), logistics (FPL). */
public enum Original {
    /**
     * The type of OurInfoEntity.Original_, so saved corps refer to these constants.
     */
    CSM,
    FPL
}
