// Stand-in for the framework's message levels (cn.cerc.mis.message.MessageLevel).
package cn.cerc.mis.message;

public enum MessageLevel {
    General,
    Service
}
