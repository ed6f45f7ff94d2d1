// Stand-in for the framework's MessageRecord.
package cn.cerc.mis.message;

public class MessageRecord {
}
