package site.diteng.common.scm.utils;

public class ScmTools {
}
