package com.torvalor.weiyou;

import java.io.File;

public class FileUnit {

    /**
     * Deletes the file or folder at path with everything under it.
     */
    public static void deleteFile(String path) {
        File file = new File(path);
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child.getPath());
            }
        }
        file.delete();
    }
}
