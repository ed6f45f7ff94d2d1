// Stand-in for the framework's MessageLevel.
package cn.cerc.mis.message;

public class MessageLevel {
}
