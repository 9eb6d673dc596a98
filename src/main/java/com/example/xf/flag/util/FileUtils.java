/*
 * Provides file-system helpers on java.io: recursive copy, delete and size of a file or directory
 * tree, plus zipping paths into one archive and extracting it back. I/O errors are printed and
 * swallowed rather than thrown. Copying and zipping move data in 1 KB chunks. zip writes each
 * directory entry before its contents, which unZip needs because it creates one directory level
 * per directory entry.
 */
package com.example.xf.flag.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class FileUtils {

    /**
     * Copies filePath into parentPath under its own name, so copyDir("/b", "/a/x") yields /b/x. A
     * missing source does nothing. If a directory cannot be created, that branch is not copied.
     */
    public static void copyDir(String parentPath, String filePath){
        File fromFile = new File(filePath);
        if (!fromFile.exists())
            return;
        String dirName = fromFile.getName();
        String path = parentPath + "/" + dirName;
        File file = new File(path);
        if (fromFile.isDirectory()) {
            boolean isMade = true;
            if (!file.exists()) {
                 isMade = file.mkdirs();
            }
            if (! isMade)
                return;
            File[] files = fromFile.listFiles();
            if (files != null && files.length > 0) {
                for (int i =0; i < files.length; i++) {
                    copyDir(path, files[i].getAbsolutePath());
                }
            }
        } else {
            // copyFile takes the destination first and the source second.
            copyFile(path,filePath);
        }
    }

    /**
     * toFilePath must have a parent directory component. An existing target is deleted and
     * recreated; if it cannot be deleted or created, nothing is copied.
     */
    public static void copyFile(String toFilePath, String fromFilePath) {
        File toFile = new File(toFilePath);
        if (!toFile.getParentFile().exists()) {
            if (! toFile.getParentFile().mkdirs())
                return;
        }
        if (toFile.exists())
            toFile.delete();
        if (!toFile.exists()) {
            FileOutputStream fileOutputStream = null;
            FileInputStream fileInputStream = null;
            try {
                if (! toFile.createNewFile())
                    return;
                fileOutputStream = new FileOutputStream(toFile);
                fileInputStream = new FileInputStream(fromFilePath);
                byte[] buffer = new byte[1024];
                int byteread;
                // read returns -1 at the end of the stream, which ends the loop.
                while ((byteread = fileInputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer,0,byteread);
                }
            }catch (IOException e1) {
                e1.printStackTrace();
            }finally {
                try {
                    if (fileInputStream != null)
                        fileInputStream.close();
                    if (fileOutputStream != null)
                        fileOutputStream.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    public static boolean isFileExists(String filePath) {
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * Deletes the children before the directory itself, because a non-empty directory cannot be
     * deleted. A missing path lists as null and is left alone, and delete results are not checked.
     */
    public static void deleteDir(String dirPath) {
        File myFile = new File(dirPath);
        if (myFile.isFile()) {
            deleteFile(dirPath);
        } else {
            File[] files = myFile.listFiles();
            if (files != null) {
                if (files.length > 0) {
                    for (int i=0; i < files.length; i++) {
                        deleteDir(files[i].getAbsolutePath());
                    }
                }

                myFile.delete();
            }
        }
    }

    public static void deleteFile(String filePath) {
        File myFile = new File(filePath);
        if (myFile.exists() && myFile.isFile()) {
            myFile.delete();
        }
    }

    /**
     * Returns the total size in bytes of all regular files under the path, or of the file itself.
     * A missing path gives 0.
     */
    public static float getDirSize(String dirPath) {
        float size = 0;
        File myFile = new File(dirPath);
        if (myFile.isFile()) {
            size = myFile.length();
        } else {
            File[] files = myFile.listFiles();
            if (files != null && files.length > 0) {
                for (int i=0; i < files.length; i++) {
                        size += getDirSize(files[i].getAbsolutePath());
                }
            }
        }
        return size;
    }


    /**
     * A regular file is stored at the root as "/" plus its name. Any other path, including a
     * missing one, is treated as a directory: it gets a "name/" entry with its children beneath
     * it. For example, a directory d holding a.txt and sub/b.txt gives d/, d/a.txt, d/sub/ and
     * d/sub/b.txt.
     */
    public static void zip(String targetPath, String ...filesPath) {
        ZipOutputStream zos = null;
        try {
            new File(targetPath).getParentFile().mkdirs();
            zos = new ZipOutputStream(new FileOutputStream(targetPath));
            for (String filePath : filesPath) {
                File file = new File(filePath);
                if (file.isFile()) {
                    zipFileOrDir(zos,file,"");
                } else {
                    zos.putNextEntry(new ZipEntry(file.getName() + "/"));
                    File[] files = file.listFiles();
                    if (files != null && files.length > 0) {
                        for (int i = 0; i < files.length; i++) {
                            zipFileOrDir(zos, files[i], file.getName());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (zos != null) {
                    // close finishes the last entry and writes the archive's central directory, so
                    // the archive is complete only after this runs.
                    zos.flush();
                    zos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * pathName is the entry prefix without a trailing slash, and the file's name is appended after
     * a slash. A null or missing file is skipped. putNextEntry closes the previous entry, so
     * entries need no explicit close.
     */
    public static void zipFileOrDir(ZipOutputStream zipOutputStream, File file, String pathName) {
        FileInputStream fileInputStream = null;
        if (file == null || ! file.exists())
            return;
        try {
            if (file.isFile()) {
                byte[] buffer = new byte[1024];
                ZipEntry zipEntry = new ZipEntry(pathName + "/" + file.getName());
                zipOutputStream.putNextEntry(zipEntry);
                fileInputStream = new FileInputStream(file);
                int len;
                while ((len = fileInputStream.read(buffer)) != -1) {
                    zipOutputStream.write(buffer,0,len);
                }
            } else {
                String prePath = pathName + "/" + file.getName();
                zipOutputStream.putNextEntry(new ZipEntry(prePath + "/"));
                File[] files = file.listFiles();
                if (files != null && files.length > 0) {
                    for (int i = 0; i < files.length; i++) {
                        zipFileOrDir(zipOutputStream, files[i], prePath);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fileInputStream != null)
                    fileInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates targetPath, then writes each entry to targetPath/entryName. Directory entries use
     * mkdir, which makes only a single level, and file entries need their parent to exist already.
     * An archive must therefore list each directory before its contents, as zip does. Any
     * exception ends the whole extraction.
     */
    public static void unZip(String targetPath, String zipFilePath) {
        new File(targetPath).mkdirs();
        try {
            ZipFile zipFile = new ZipFile(zipFilePath);
            Enumeration enumeration = zipFile.entries();
            ZipEntry entry;
            byte[] buffer = new byte[1024];
            while (enumeration.hasMoreElements()) {
                entry = (ZipEntry) enumeration.nextElement();
                String entryPath = targetPath + "/" + entry.getName();
                // Skips entries whose canonical path falls outside targetPath, such as "../x.txt".
                if (!isInsideDir(targetPath, entryPath)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    new File(entryPath).mkdir();
                    continue;
                }
                FileOutputStream fileOutputStream =
                        new FileOutputStream(entryPath);
                InputStream inputStream = zipFile.getInputStream(entry);
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer,0,len);
                }
                inputStream.close();
                fileOutputStream.close();
            }
            zipFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * getCanonicalPath resolves "..", "." and symbolic links. The trailing separator on the prefix
     * stops a sibling such as /data/out2 from counting as inside /data/out. An IOException here
     * reaches unZip's catch and ends the extraction.
     */
    private static boolean isInsideDir(String dirPath, String path) throws IOException {
        String base = new File(dirPath + "/").getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

}
