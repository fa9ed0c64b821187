// Stand-in for the image chooser library (not served by any registry): the picked image's file and its
// thumbnail, filled in by the app's own picking code.
package com.kbeanie.imagechooser.api;

public class ChosenImage {

    private final String mFilePathOriginal;
    private final String mFileThumbnail;

    public ChosenImage(String filePathOriginal, String fileThumbnail) {
        mFilePathOriginal = filePathOriginal;
        mFileThumbnail = fileThumbnail;
    }

    public String getFilePathOriginal() {
        return mFilePathOriginal;
    }

    public String getFileThumbnail() {
        return mFileThumbnail;
    }
}
