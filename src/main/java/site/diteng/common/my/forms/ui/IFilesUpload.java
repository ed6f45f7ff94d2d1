package site.diteng.common.my.forms.ui;

/** A page whose documents carry uploaded files (attachments listed and added on the document). */
public interface IFilesUpload {
}
