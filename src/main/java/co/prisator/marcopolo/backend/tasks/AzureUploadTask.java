/*
 * Upload task whose runTask passes the inherited filename, URL and content type to
 * AzureUtils.uploadFile and returns its ErrorCode unchanged.
 */
package co.prisator.marcopolo.backend.tasks;

import co.prisator.marcopolo.backend.ErrorCode;
import co.prisator.marcopolo.backend.utils.AzureUtils;

public class AzureUploadTask extends UploadTask {
    public AzureUploadTask(String filename, String url, String contentType) {
        super(filename, url, contentType);
    }

    @Override
    protected ErrorCode runTask() {
        return AzureUtils.uploadFile(_filename, _url, _contentType);
    }
}
