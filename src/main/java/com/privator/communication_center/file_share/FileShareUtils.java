/*
 * Declares an empty final class with no members beyond the implicit constructor.
 */
package com.privator.communication_center.file_share;

public final class FileShareUtils {

}
