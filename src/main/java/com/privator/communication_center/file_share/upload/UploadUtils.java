package com.privator.communication_center.file_share.upload;

/**
 * UploadUtils
 */
public final class UploadUtils {

}
