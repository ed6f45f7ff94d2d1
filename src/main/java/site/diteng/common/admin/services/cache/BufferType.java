package site.diteng.common.admin.services.cache;

/**
 * Kinds of cached data kept through MemoryBuffer; the constant's name starts the buffer key.
 */
public enum BufferType {
    /** Per-user, per-page values of a form (search fields, messages, selected document) */
    getUserForm,
    /** Kanban (dashboard) figures computed in the background */
    getKanBan;
}
