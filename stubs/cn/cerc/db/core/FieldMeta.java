// Stand-in for the framework's field definition (cn.cerc.db.core.FieldMeta): code, display name
// and whether the field is stored in the table or only calculated.
package cn.cerc.db.core;

import java.io.Serializable;

public class FieldMeta implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum FieldKind {
        Memory, Storage, Calculated;
    }

    private final String code;
    private String name;
    private FieldKind kind = FieldKind.Memory;
    private boolean identification;
    private boolean updateKey;
    private boolean autoincrement;

    public FieldMeta(String code) {
        this.code = code;
    }

    public FieldMeta(String code, FieldKind kind) {
        this.code = code;
        this.kind = kind;
    }

    public String code() {
        return code;
    }

    public String getCode() {
        return code;
    }

    public String name() {
        return name == null ? code : name;
    }

    public String getName() {
        return name();
    }

    public FieldMeta setName(String name) {
        this.name = name;
        return this;
    }

    public FieldKind kind() {
        return kind;
    }

    public FieldMeta setKind(FieldKind kind) {
        this.kind = kind;
        return this;
    }

    public boolean storage() {
        return kind == FieldKind.Storage;
    }

    public boolean calculated() {
        return kind == FieldKind.Calculated;
    }

    public boolean identification() {
        return identification;
    }

    public FieldMeta setIdentification(boolean value) {
        this.identification = value;
        return this;
    }

    public boolean isUpdateKey() {
        return updateKey;
    }

    public FieldMeta setUpdateKey(boolean value) {
        this.updateKey = value;
        return this;
    }

    public boolean autoincrement() {
        return autoincrement;
    }

    public FieldMeta setAutoincrement(boolean value) {
        this.autoincrement = value;
        return this;
    }

    @Override
    public String toString() {
        return code;
    }
}
