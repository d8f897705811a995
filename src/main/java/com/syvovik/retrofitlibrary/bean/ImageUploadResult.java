/*
 * Holds the parsed upload answer; getData() returns null when the JSON has no data object, and
 * then there is no path to read.
 */
package com.syvovik.retrofitlibrary.bean;

/**
 * Answer of the file upload: {"data":{"fullPath":"..."}}.
 */
public class ImageUploadResult {
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private String fullPath;

        public String getFullPath() {
            return fullPath;
        }

        public void setFullPath(String fullPath) {
            this.fullPath = fullPath;
        }
    }
}
