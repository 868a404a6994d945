/*
 * Names three file actions: delete all, open for upload, open for download.
 */
package app.file.ops;

public enum FileOperation {
    FILE_DELETE_ALL,
    OPEN_UPLOAD_FILE,
    OPEN_DOWNLOAD_FILE;
}
