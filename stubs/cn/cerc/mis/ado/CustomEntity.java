// Stand-in for the framework's cn.cerc.mis.ado.CustomEntity: base of the row entities (a class whose
// fields are the columns of the table named by @Table), with hooks run before a row is written. An
// entity handed out by EntityOne/EntityMany knows that set (its home), so post() writes it there.
package cn.cerc.mis.ado;

import cn.cerc.db.core.IHandle;

public abstract class CustomEntity {
    private transient EntityHome<?> entityHome;

    /** Runs before a new row of this entity is inserted. */
    public void onInsertPost(IHandle handle) {
    }

    /** Runs before a changed row of this entity is updated. */
    public void onUpdatePost(IHandle handle) {
    }

    /** The set this entity is written to by post(). */
    public void setEntityHome(EntityHome<?> entityHome) {
        this.entityHome = entityHome;
    }

    /** Writes this entity to its set: inserted when new, else updated. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void post() {
        if (entityHome == null)
            throw new IllegalStateException(getClass().getSimpleName() + " has no entity set to be written to");
        ((EntityHome) entityHome).post(this);
    }

    /** 1-based position of this entity's row in its set. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public int findRecNo() {
        return entityHome == null ? 0 : ((EntityHome) entityHome).findRecNo(this);
    }
}
