/*
 * Copies installed APK files into an Apks folder on external storage. It tries a plain file copy
 * first and, if that throws, runs cat under su. extractApk and extractApps wrap this work in
 * Flowables that run it on subscription, and both choose the target through destinationFile, which
 * picks a name not yet used there. Checked failures are rethrown unchecked through sneakyThrow.
 */
package me.cysario.apkextractor.task;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import io.reactivex.Flowable;
import kotlin.io.ConstantsKt;
import kotlin.io.FilesKt;

import me.cysario.apkextractor.model.AppInfo;

public final class ApkExtractor {
    private static final double KB = 1024.0d;
    /**
     * MB is 1024^2 = 1,048,576 and GB is 1024^3 = 1,073,741,824; because they are doubles,
     * dividing a byte count by them gives fractional sizes.
     */
    private static final double MB = Math.pow(KB, 2.0d);
    private static final double GB = Math.pow(KB, 3.0d);
    /**
     * Resolved once when the class loads; uniqueFile creates the folder on first use.
     */
    private static final File apkDir = new File(Environment.getExternalStorageDirectory(), "Apks");

    public static final double getKilobyte() {
        return KB;
    }

    public static final double getMegabyte() {
        return MB;
    }

    public static final double getGigabyte() {
        return GB;
    }

    /**
     * Emits one list holding each app for which both the copy and the root fallback threw, so an
     * empty list means every app was extracted; one failure does not stop the loop.
     */
    public static final Flowable<List<AppInfo>> extractApps(List<AppInfo> apps) {
        return Flowable.fromCallable(new Callable<List<AppInfo>>() {
            @Override
            public List<AppInfo> call() {
                List<AppInfo> failList = new ArrayList<>();
                for (AppInfo info : apps) {
                    try {
                        extractApkCopy(info);
                    } catch (Exception e) {
                        try {
                            extractApkRoot(info);
                        } catch (Exception e1) {
                            failList.add(info);
                        }
                    }
                }
                return failList;
            }
        });
    }

    /**
     * 提取单个APK
     *
     * @param app APP信息
     * @return 目标路径
     */
    public static final Flowable<String> extractApk(AppInfo app) {
        // Emits the path of the written file; if the root fallback also throws, that exception
        // reaches the subscriber as the Flowable's error.
        return Flowable.fromCallable(new Callable<String>() {
            @Override
            public String call() {
                try {
                    return extractApkCopy(app);
                } catch (Exception e) {
                    return extractApkRoot(app);
                }
            }
        });
    }

    /**
     * 复制
     *
     * @param app app信息
     * @return 路径
     */
    public static final String extractApkCopy(AppInfo app) throws IOException {
        return copyApk(app);
    }

    private static final String copyApk(AppInfo application) throws IOException {
        File src = new File(application.getPath());
        File dst = destinationFile(application);
        // Overwrite is false, so the copy throws if dst exists; destinationFile has just picked a
        // name that did not exist.
        FilesKt.copyTo(src, dst, false, ConstantsKt.DEFAULT_BUFFER_SIZE);
        return dst.getAbsolutePath();
    }

    /**
     * 获取Root权限，提取APK
     *
     * @param app app info
     * @return 输出路径，确保文件存在
     */
    public static final String extractApkRoot(final AppInfo app) {
        return copyApkAsRoot(app);
    }

    private static final String copyApkAsRoot(AppInfo application) {
        try {
            File src = new File(application.getPath());
            File dst = destinationFile(application);
            Process process = null;
            StringBuilder message = new StringBuilder();
            try {
                // 路径加引号，避免被 shell 拆分或解析
                process = Runtime.getRuntime().exec(new String[]{"su", "-c",
                        "cat " + shellQuote(src.getAbsolutePath()) + " > " + shellQuote(dst.getAbsolutePath())});
                // Blocks until su exits; a non-zero exit means su or cat failed, and the lines of
                // its error stream become the exception message.
                process.waitFor();
                if (process.exitValue() != 0) {
                    InputStream errorStream = process.getErrorStream();
                    BufferedReader buffer = new BufferedReader(new InputStreamReader(errorStream));
                    String line = null;
                    while ((line = buffer.readLine()) != null) {
                        message.append(line).append("\n");
                    }
                    throw new Exception(message.toString());
                }
            } catch (IOException e) {
                throw new Exception(e.getMessage());
            } catch (InterruptedException e) {
                throw new Exception(e.getMessage());
            } finally {
                if (process != null) {
                    try {
                        process.destroy();
                    } catch (Exception e) {
                        // 忽略销毁进程时的异常
                    }
                }
            }
            // A zero exit is not taken as proof on its own: the method returns only if the output
            // file is actually there.
            if (dst.exists()) {
                return dst.getAbsolutePath();
            } else {
                throw new Exception("Cannot Extract File [Root]");
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * 用单引号包裹，作为 shell 的单个参数
     */
    private static String shellQuote(String value) {
        // Each single quote is closed, escaped and reopened, so a b's becomes 'a b'\''s' and
        // spaces or shell characters in a path stay literal.
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Makes sure the parent folder exists, then returns source if that name is free; otherwise it
     * inserts -0, -1 and so on before the extension, so with Maps.apk and Maps-0.apk taken it
     * returns Maps-1.apk. The name must contain a dot, because substring(-1) would throw.
     */
    private static final File uniqueFile(File source) {
        try {
            if (source.getParentFile().exists() || source.getParentFile().mkdirs()) {
                File parentFile = source.getParentFile();
                if (parentFile.isDirectory()) {
                    if (!source.exists()) {
                        return source;
                    }
                    String lastSegment = source.getName();
                    int indexOfDot = lastSegment.lastIndexOf(".");
                    String extension = lastSegment.substring(indexOfDot);
                    int index = 0;
                    String name = lastSegment.substring(0, indexOfDot);
                    File next = source;
                    while (next.exists()) {
                        next = new File(parentFile, name + "-" + index++ + extension);
                    }
                    return next;
                }
            }
            throw new IOException("Cannot create directory: " + source.getParentFile().getAbsolutePath());
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * A label such as a/b gives a_b.apk; calling this method may also create apkDir.
     */
    public static final File destinationFile(AppInfo app) {
        // The file name is the app's label, with each path separator made "_", plus ".apk", made
        // unique within apkDir.
        return uniqueFile(new File(apkDir, app.getName().replace(File.separatorChar, '_') + ".apk"));
    }

    /**
     * 不声明受检异常，直接抛出
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the throwable itself is rethrown unchanged; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...) so the
        // compiler treats that path as ending.
        throw (T) thrown;
    }
}
