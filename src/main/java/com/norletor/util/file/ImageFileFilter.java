/*
 * Filters files by extension against a fixed set of image extensions, serving both the File-based
 * accept and the FilenameFilter callback. Both accept overloads get the extension from the
 * inherited getExtension and pass it to isLoadableImageFile. supportedType is a separate, narrower
 * check. All matching ignores case.
 */
package com.norletor.util.file;

import java.io.File;
import java.io.FilenameFilter;

public class ImageFileFilter extends ExtensionFileFilter  implements FilenameFilter{

    public final static String JPEG = "jpeg";
    public final static String JPG = "jpg";
    public final static String GIF = "gif";
    public final static String TIFF = "tiff";
    public final static String TIF = "tif";
    public final static String PNG = "png";
    public final static String BMP = "bmp";
    public final static String WMF = "wmf";


    public ImageFileFilter() {
    }

    /**
     * Directories are accepted before any extension check, so a directory is listed whatever its
     * name.
     */
    public boolean accept(File f) {
        if (f.isDirectory())
            return true;

        String extension = getExtension(f);
        if (isLoadableImageFile(extension))
            return true;
        else
            return false;
    }

    /**
     * Unlike accept(File), this has no directory test. A name with no extension is rejected,
     * because isLoadableImageFile returns false for null.
     */
    public boolean accept(File dir, String name) {
        String extension = getExtension(name);
        if (isLoadableImageFile(extension))
            return true;
        else
            return false;
    }

    public String getDescription() {
        return "Image Files";
    }

    /**
     * Narrower than isLoadableImageFile: only jpeg, jpg and png pass, so a gif is loadable but not
     * supported. Null gives false.
     */
    public static boolean supportedType(String extension) {
        if (extension != null &&
          (extension.equalsIgnoreCase(JPEG)  ||
           extension.equalsIgnoreCase(JPG)   ||
           extension.equalsIgnoreCase(PNG)) ) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Determine from the File's filename if the File is an image that can be
     * loaded.
     */
    public static boolean isLoadableImageFile(File f) {
        String extension = getExtension(f);
        return isLoadableImageFile(extension);
    }

    /**
     * Determine from the file's extension if the file is an image that can be
     * loaded.
     */
    public static boolean isLoadableImageFile(String extension) {
        // The null check guards the equalsIgnoreCase calls. For example, "JPG" and "Tif" match,
        // while null or "psd" give false.
        if (extension != null &&
          (extension.equalsIgnoreCase(TIFF) ||
           extension.equalsIgnoreCase(TIF)  ||
           extension.equalsIgnoreCase(GIF)  ||
           extension.equalsIgnoreCase(JPEG) ||
           extension.equalsIgnoreCase(JPG)  ||
           extension.equalsIgnoreCase(PNG)  ||
           extension.equalsIgnoreCase(BMP)  ||
           extension.equalsIgnoreCase(WMF)) ) {
            return true;
        } else {
            return false;
        }
    }

}
