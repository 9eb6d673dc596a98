/*
 * Declares saving any number of file paths and fetching a file.
 */
package com.example.xf.flag.model;

public interface IFileModel {

    void saveFiles(String... filePaths);

    void getFile();


}
