/*
 * Builds storage paths under external storage for the current school and student, and provides
 * small helpers that read and write strings, bitmaps and handwriting data, parse file names out of
 * URLs and hash text with MD5. Each path getter reads the school and student id from
 * StudentClassRoomConfig on every call, so the result follows whatever login state is current at
 * that moment. Most derived getters append a segment to getFileCachePath, getUserFileCachePath or
 * getBaseFilePath. Those three create only their own last directory with mkdir, so the parent must
 * already exist. Deeper folders are created later by the writers that use mkdirs.
 */
package com.xh.lkrdstu.doquestion.utils;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.xh.basecommon.StudentClassRoomConfig;
import com.xh.xhcore.common.base.XhBaseApplication;
import com.xh.xhcore.common.http.strategy.LogUtils;
import com.xh.xhcore.common.util.XHFileUtil;

import io.reactivex.Single;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

public class FileUtils {
    public static final String DIR_IMAGE_TEMP = "temp";


    /**
     * Private so the class stays a holder of static helpers and is never instantiated.
     */
    private FileUtils() {
    }

    /**
     * Directory name segments that the getters below join with File.separator to build full paths.
     */
    public static final String DIR_GLIDE_CACHE = "glidecache";
    public static final String DIR_IMAGE = "images";
    public static final String DIR_ANSWER_FILES = "answerfiles";
    public static final String DIR_DATABASE = "databases";
    /**
     * 用来保存缓存
     */
    public static final String DIR_CACHE = "cache";
    public static final String DIR_NOTE_CACHE = "note";
    public static final String DIR_FILE = "filebases";

    public static final String DIR_STROKE = "stroke";
    public static final String DIR_HANDWRITING = "handwriting";
    public static final String DIR_HOMEWORK = "homework";
    public static final String DIR_LOCAL_LOG = "localLog";
    public static final String DIR_XUEHAI = "xuehai";
    public static final String DIR_CAMERA="Camera";


    /**
     * Returns null when either the school id or the student id is 0, so callers must handle null
     * before logged-in data exists. Unlike the other getters it creates no directory. For example,
     * school 12 and student 345 give <external>/xuehai/12/databases/<package>/345.
     */
    public static String getBaseDatabasePath() {
        String baseDateBasePath = null;
        File file = Environment.getExternalStorageDirectory();
        int schoolId = StudentClassRoomConfig.getInstance().getStuSchoolId();
        long stuId = StudentClassRoomConfig.getInstance().getStudentId();
        if (schoolId != 0 && stuId != 0) {
            baseDateBasePath = file.getPath() + File.separator + DIR_XUEHAI +
                    File.separator + schoolId + File.separator + DIR_DATABASE +
                    File.separator + XhBaseApplication.getXhBaseApplication().getPackageName() + File.separator + stuId;
        }
        return baseDateBasePath;
    }

    public static String getLocalPathForLecture(String urlPath){
        if(TextUtils.isEmpty(urlPath)){
            return "";
        }

        String md5 = getMD5FromServerPath(urlPath);
        String targetPath = FileUtils.getFileCachePath() + File.separator + "lecture" + File.separator;
        return targetPath + md5 + ".le";
    }

    /**
     * 获取文件缓存区目录
     *
     * @return "/mnt/sdcard/xuehai/[学校ID]/filebases/
     * [packagename]/cache"
     */
    public static String getFileCachePath() {
        File file = Environment.getExternalStorageDirectory();
        int schoolId = StudentClassRoomConfig.getInstance().getStuSchoolId();
        // Unlike getBaseDatabasePath, this uses the static package name and does not check whether
        // the school id is 0. A school id of 0 becomes the segment "0".
        String absolutePath = file.getPath() + File.separator + DIR_XUEHAI + File.separator + schoolId +
                File.separator + DIR_FILE + File.separator + XhBaseApplication.sPackageName + File.separator + "cache";

        File newFile = new File(absolutePath);
        // mkdir creates only the final "cache" level, and its result is ignored, so the path is
        // returned whether or not the directory exists.
        if (!newFile.exists()) {
            newFile.mkdir();
        }
        return absolutePath;
    }


    /**
     * 获取文件缓存区目录
     * 学号加入路径
     *
     * @return "/mnt/sdcard/xuehai/[学校ID]/filebases/
     * [packagename]/cache/[studentId]"
     */
    public static String getUserFileCachePath() {
        File file = Environment.getExternalStorageDirectory();
        int schoolId = StudentClassRoomConfig.getInstance().getStuSchoolId();
        long stuId = StudentClassRoomConfig.getInstance().getStudentId();
        // This is one level below getFileCachePath: cache/<studentId>. A student id of 0 becomes
        // "0".
        String absolutePath = file.getPath() + File.separator + DIR_XUEHAI + File.separator + schoolId +
                File.separator + DIR_FILE + File.separator + XhBaseApplication.sPackageName + File.separator + DIR_CACHE
                + File.separator+stuId;

        File newFile = new File(absolutePath);
        if (!newFile.exists()) {
            newFile.mkdir();
        }
        return absolutePath;
    }

    public static String getAnswerFilesDirPath() {
        return getUserFileCachePath() + File.separator + DIR_ANSWER_FILES;
    }

    public static String getAnswerFileSavePath(String url) {
        return getAnswerFilesDirPath() + File.separator + getFileNameByUrl(url);
    }


    /**
     * Returns the text between the last '/' and the last '.'. For example, "a/b/x.y.z" has its
     * slash at 3 and its dot at 7, giving "x.y".
     */
    private static String getMD5FromServerPath(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int startIndex = url.lastIndexOf('/');
        int endIndex = url.lastIndexOf('.');
        // A URL that ends in '/' has nothing after the slash, so it yields "".
        if (startIndex + 1 >= url.length()) {
            return "";
        }
        // Covers a last '.' that sits before the last '/', such as "a.b/c": the slash is at 3 and
        // the dot at 1, so 4 > 1 gives "". It also covers a URL with no dot, where the dot index
        // is -1.
        if (startIndex + 1 > endIndex) {
            return "";
        }
        return url.substring(startIndex + 1, endIndex);
    }

    /**
     * The trailing separator is part of the returned MMKV directory path.
     */
    public static String getMMKVPath() {
        return getBaseFilePath() + File.separator + "mmkv" + File.separator;
    }

    /**
     * 获取用户个人空间根目录
     *
     * @return "/mnt/sdcard/xuehai/[学校ID]/filebases/[packagename]/[studentId]"
     */
    public static String getBaseFilePath() {

        File file = Environment.getExternalStorageDirectory();
        int schoolId = StudentClassRoomConfig.getInstance().getStuSchoolId();
        long stuId = StudentClassRoomConfig.getInstance().getStudentId();
        // getBaseFilePath is the student's root: filebases/<package>/<studentId>, without the
        // cache level.
        String absolutePath = file.getPath() + File.separator + DIR_XUEHAI + File.separator + schoolId + File.separator + DIR_FILE
                + File.separator + XhBaseApplication.sPackageName + File.separator + stuId;

        File newFile = new File(absolutePath);
        if (!newFile.exists()) {
            newFile.mkdir();
        }
        return absolutePath;
    }


    /**
     * Returns everything after the last '/'. A string with no '/' gives an index of -1 and is
     * returned whole, while a trailing '/' yields "".
     */
    private static String getListenerPostFixFromDbPath(String url) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        int startIndex = url.lastIndexOf('/');
        if (startIndex + 1 >= url.length()) {
            return "";
        }
        return url.substring(startIndex + 1);
    }

    /**
     * Keeps the full file name, extension included. For example, "x/y/track.mp3" becomes
     * <fileCache>/listening/track.mp3.
     */
    public static String getLocalPathForListener(String urlPath) {
        if (TextUtils.isEmpty(urlPath)) {
            return "";
        }

        String postFix = getListenerPostFixFromDbPath(urlPath);
        String targetPath = FileUtils.getFileCachePath() + File.separator + "listening" + File.separator;
        return targetPath + postFix;
    }


    public static String getGlideCacheDirPath() {
        return FileUtils.getFileCachePath() + File.separator + DIR_GLIDE_CACHE;
    }

    /**
     * 得到存储笔记文件的路径
     */
    public static String getNotePath() {
        return getUserFileCachePath() + File.separator + DIR_NOTE_CACHE;
    }

    public static String getLocalLogPath() {
        return getUserFileCachePath() + File.separator + DIR_LOCAL_LOG + File.separator;
    }

    public static String getHandwritingPath() {
        return getUserFileCachePath() + File.separator + DIR_HANDWRITING;
    }

    /**
     * Returns false for an empty path, a missing file or a failed delete. File.delete removes a
     * directory only when it is empty.
     */
    public static boolean deleteFile(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        boolean isSuccess = false;
        try {
            File file = new File(filePath);
            if (file.exists()) {
                isSuccess = file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return isSuccess;
    }

    /**
     * 获取图片缓存文件目录
     */
    public static String getLocalImageCachePath() {
        return getUserFileCachePath() + File.separator + FileUtils.DIR_IMAGE;
    }

    public static String getLocalLogCachePath() {
        return getUserFileCachePath() + File.separator + FileUtils.DIR_LOCAL_LOG;
    }
    /**
     * 获取图片缓存临时文件目录
     */
    public static String getLocalImageCacheTempPath() {
        return getLocalImageCachePath() + DIR_IMAGE_TEMP + File.separator;
    }

    /**
     * 保存图片
     */
    public static boolean saveBitmap(String fileName, Bitmap bitmap) {
        String path = FileUtils.getLocalImageCachePath();
        File rootFile = new File(path);
        boolean success = true;
        if (!rootFile.exists()) {
            success = rootFile.mkdirs();
        }
        File file = new File(rootFile, fileName);
        try (OutputStream fOut = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * @return 返回本地路径
     */
    public static String saveBitmapToLocal(String fileName, Bitmap bitmap) {
        String path = FileUtils.getLocalImageCachePath();
        File rootFile = new File(path);
        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }
        File file = new File(rootFile, fileName);
        try (OutputStream fOut = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getPath();
    }

    /**
     * 保存图片
     *
     * @return path
     */
    public static String saveBitmap(String filePath, String fileName, Bitmap bitmap) {
        File rootFile = new File(filePath);
        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }
        File file = new File(rootFile, fileName);
        try (OutputStream fOut = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fOut);
            fOut.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return file.getPath();
    }

    /**
     * 根据网络图片获取文件名
     */
    public static String getFileNameByUrl(String url) {

        if (TextUtils.isEmpty(url)) {
            return "";
        }
        // String.split drops trailing empty strings. So "a/b/" gives ["a","b"] and returns "b",
        // while "/" gives an empty array, which the length check turns into "".
        String[] split = url.split("/");

        if (split.length > 0) {
            // Query strings are kept, so "x/p.png?v=1" returns "p.png?v=1".
            return split[split.length - 1];
        }
        return "";
    }


    /**
     * 从文件读取String
     */
    public static String readFromFile(File file) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader bufferedReader =
                     new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * Returns "" for an empty path or a missing file and null on any exception. Callers must
     * therefore handle both "" and null. The bytes are decoded as UTF-8.
     */
    public static String readString(String filePath) {

        if (TextUtils.isEmpty(filePath)) {
            return "";
        }

        try {
            File uploadInfoFile = new File(filePath);
            if (!uploadInfoFile.exists()) {
                return "";
            }
            try (FileInputStream stream = new FileInputStream(uploadInfoFile)) {
                byte[] buffer = new byte[stream.available()];
                stream.read(buffer);
                return new String(buffer, "UTF-8");
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isFileExist(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        File file = new File(filePath);
        return file.exists();
    }

    /**
     * A null string is written as an empty file. The return value is the absolute path written, or
     * null on IOException.
     */
    public static String saveString(String string, String filePath) {
        try {
            if (string == null) {
                string = "";
            }

            File file = getFile(filePath);
            try (OutputStream outputStream = new FileOutputStream(file)) {
                outputStream.write(string.getBytes("UTF-8"));
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Splits the path at its last separator into a directory and a name, creating the directory
     * with mkdirs when it is missing.
     */
    private static File getFile(String filePath) {

        String dir = null;
        String fileName = null;
        if (!TextUtils.isEmpty(filePath)) {
            int index = filePath.lastIndexOf(File.separator);
            // The index must be above 0. A path with no separator, or one like "/x.json" whose
            // only separator is at 0, falls through to the default location.
            if (index > 0 && index < filePath.length()) {
                dir = filePath.substring(0, index);
                fileName = filePath.substring(index);
            }
        }

        if (TextUtils.isEmpty(dir) || TextUtils.isEmpty(fileName)) {
            //否则使用默认
            dir = FileUtils.getBaseFilePath();
            // The default name is the current millis modulo 100000000, an underscore, a random
            // number below 100000000 and ".json". An example is "12345678_4711.json" under
            // getBaseFilePath.
            fileName = System.currentTimeMillis() % 100000000 + "_" + new Random().nextInt(100000000) + ".json";
        }
        File rootFile = new File(dir);
        if (!rootFile.exists()) {
            rootFile.mkdirs();
        }
        return new File(dir, fileName);
    }

    private static final Pattern HTTP_PATTERN = Pattern.compile("^((https|http|ftp|rtsp|mms)?:\\/\\/)[^\\s]+");

    public static boolean checkIsUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        return HTTP_PATTERN.matcher(url).matches();
    }


    /**
     * Returns false when bytes is null, when external storage is not mounted, or when the data is
     * not strictly smaller than the free space.
     */
    public static boolean write2SD(File file, byte[] bytes) {
        if (bytes == null) {
            return false;
        }

        // Parent directories are created before the storage checks, so they may exist even when
        // the write is refused.
        if (!file.exists()) {
            file.getParentFile().mkdirs();
        }

        String state = Environment.getExternalStorageState();

        boolean res = false;
        OutputStream stream = null;
        if ((!state.equals(Environment.MEDIA_MOUNTED))
                || bytes.length >= getSDAvailableSize()) {
            return res;
        }

        try {
            stream = new BufferedOutputStream(new FileOutputStream(file));
            stream.write(bytes);
            stream.flush();
            res = true;
        } catch (IOException e) {
            e.printStackTrace();
            res = false;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return res;
    }

    /**
     * Returns 0 when storage is not mounted, which makes write2SD refuse any data. Otherwise it
     * multiplies free blocks by block size; for example, 1000 blocks of 4096 bytes give 4096000
     * bytes.
     */
    private static long getSDAvailableSize() {
        long size = 0;
        String storageState = Environment.getExternalStorageState();
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            File rootDir = Environment.getExternalStorageDirectory();
            StatFs sf = new StatFs(rootDir.getPath());
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            size = availCount * blockSize;
        }
        return size;
    }


    /**
     * The file name is the current millis, then "tmp", then the MD5 of the answer, then ".hw". The
     * path is returned even when the write fails, and the outcome is only logged.
     */
    public static String writeHandWrite2File(String answer) {
        String s = getMD5Str(answer);
        String path = getHandwritingPath();

        File file = new File(path + File.separator + System.currentTimeMillis() + "tmp" + s + ".hw");
        boolean isSuccess = write2SD(file, answer.getBytes());
        Log.e("FileUtils", "笔记文件创建状态:" + isSuccess);
        return file.getAbsolutePath();
    }

    /**
     * Hashes the UTF-8 bytes of the text and returns 32 lowercase hex characters. If MD5 is
     * unavailable, the process exits.
     */
    public static String getMD5Str(String str) {

        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.reset();
            messageDigest.update(str.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            System.out.println("NoSuchAlgorithmException caught!");
            System.exit(-1);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        byte[] byteArray = messageDigest.digest();
        StringBuffer md5StrBuff = new StringBuffer();
        for (int i = 0; i < byteArray.length; i++) {
            // Bytes below 0x10 would print as one hex digit, so a "0" is prepended. For example,
            // 0x0A becomes "0a", which keeps the output at two characters per byte.
            if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
                md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
            else
                md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
        }
        return md5StrBuff.toString().toLowerCase();
    }

    /**
     * Creates only the parent directories. The returned File is not created on disk.
     */
    public static File createFile(String parentDirPath, String fileName) {
        File parentDir = new File(parentDirPath);
        if (!parentDir.exists()) {
            parentDir.mkdirs();
        }
        return new File(parentDirPath + File.separator + fileName);
    }
    /**
     * Points to the public DCIM/Camera folder and ends with a separator, ready for a file name to
     * be appended.
     */
    public static String getCameraPicturePath(){
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                + File.separator+DIR_CAMERA+File.separator;
    }

    /**
     * Deletes the path through XHFileUtil.deleteDir and logs whether it succeeded. No scheduler is
     * applied, so the work runs on the thread that calls this method, during subscribe().
     */
    public static void asyncDeleteFile(String filePath)
    {
        Single.fromCallable(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return XHFileUtil.deleteDir(filePath);
            }
        })
                .doOnError(Throwable::printStackTrace)
                .doOnSuccess(deleted -> {
                    if(deleted)
                    {
                        LogUtils.d("文件删除成功");
                    } else
                    {
                        LogUtils.d("文件删除失败");
                    }
                }).subscribe();
    }

}
