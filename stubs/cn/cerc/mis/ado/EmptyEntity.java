// Stand-in for the framework's cn.cerc.mis.ado.EmptyEntity: an entity with no fields, for services that
// take or give no head or body.
package cn.cerc.mis.ado;

public class EmptyEntity extends CustomEntity {
}
