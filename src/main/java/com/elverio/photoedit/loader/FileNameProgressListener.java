/*
 * Passes download counts to the loader's progress bar only when the reported file name contains
 * the name given at construction; counts for other files are dropped.
 */
package com.elverio.photoedit.loader;

class FileNameProgressListener implements CountListener {
    final PhotoEditLoader loader;
    final String name;

    FileNameProgressListener(PhotoEditLoader loader, String name) {

        this.loader = loader;
        this.name = name;
    }

    @Override
    public void onCount(int value, String fileName) {
        if (fileName.contains(name)) {
            loader.updateProgress(value);
        }

    }
}
