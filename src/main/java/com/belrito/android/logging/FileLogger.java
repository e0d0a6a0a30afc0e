/*
 * Appends timestamped lines to log files in an app-named directory on external storage, writing
 * each line at once when immediateWrite is set and otherwise collecting lines in a buffer that is
 * handed, once large, to a single background worker. Each new log file starts with a header of app
 * name, version, OS release, device model and the hashes string. When the current file is missing
 * or over 10 MB a new one is started and the directory is pruned by age and count. exportLogs
 * flushes, waits for pending writes, zips the log files into one archive and removes them;
 * clearLogs removes every file.
 */
package com.belrito.android.logging;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Utility class for file logging */
public final class FileLogger {

    private static final String TAG = "Logger";

    public static final String osVersion = Build.VERSION.RELEASE;
    public static final String deviceModel = Build.MODEL;

    /**
     * Counted in characters of buffered text; once the buffer grows past this, log hands it to the
     * worker.
     */
    private static final int MAX_BUFFER_LENGTH = 10000;
    private static final long MAX_FILE_SIZE = 10 * 1024 * 1024;
    private static final long ONE_DAY_MILLIS = 24 * 3600 * 1000L;
    /**
     * Seven days, 604,800,000 ms; .log and .zip files whose name timestamp is older than this are
     * deleted when a new log file is started.
     */
    private static final long THRESHOLD_TIME = 7 * ONE_DAY_MILLIS;
    private static final int MAX_NUMBER_OF_FILES = 4;

    private  String appName;
    private  String versionName;
    /**
     * Only used inside the synchronized log method, since a SimpleDateFormat instance must not be
     * shared across threads unguarded.
     */
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);

    private ThreadPoolExecutor writer;
    private StringBuffer buffer;
    private File currentFile;
    private File logDirectory;
    private boolean immediateWrite;
    private String hashes;

    FileLogger(String appName, String versionName, String hashes) {
        // One worker and a queue of ten: while a write runs and ten more wait, a further flush is
        // rejected and flushBuffer drops that chunk.
        writer = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(10));
        this.appName = appName.replace(' ', '_');
        this.hashes = hashes;
        this.versionName = versionName;

        buffer = new StringBuffer();
    }

    protected final String getAppName() {
        return appName;
    }

    protected final String getHashes() {
        return hashes;
    }

    protected final String getVersionName() {
        return versionName;
    }

    public final synchronized void log(String message) {
        Date time = new Date();
        String line = timestampFormat.format(time) + " " + message + "\n";

        // With immediateWrite the file is written on the calling thread, inside this lock;
        // otherwise the line waits in the buffer until it passes MAX_BUFFER_LENGTH or flushAndWait
        // runs.
        if (immediateWrite) {
            writeToFile(line);
        } else {
            buffer.append(line);
            if (buffer.length() > FileLogger.MAX_BUFFER_LENGTH) {
                flushBuffer();
            }
        }
    }

    /**
     * Throws FileNotFoundException when the directory lists no files or archiving fails with an
     * IOException, including the case where every file was already a zip; on success only non-zip
     * files are deleted, so the new archive and earlier ones stay.
     */
    public final synchronized File exportLogs() throws FileNotFoundException {
        flushAndWait();

        File[] list = getLogDirectory().listFiles();
        if ((list != null) && (list.length > 0)) {
            try {
                File zip = archiveFiles(list);
                deleteLogFiles(true);
                return zip;
            } catch (IOException ignored) {
            }
        }

        throw new FileNotFoundException();
    }

    public final void clearLogs() {
        deleteLogFiles(false);
    }

    public final File getLogDirectory() {
        if ((logDirectory == null) || !logDirectory.exists()) {
            logDirectory = new File(Environment.getExternalStorageDirectory(), appName);
            if (!logDirectory.mkdirs()) {
                Log.e(FileLogger.TAG, "Cannot creates directory for logs storage.");
            }
        }

        return logDirectory;
    }

    void flushBuffer() {
        // The buffer is swapped before queueing, so log can keep appending to a fresh buffer while
        // the worker writes the old one.
        final StringBuffer tempBuffer = buffer;
        buffer = new StringBuffer();

        try {
            writer.execute(new Runnable() {
                @Override
                public void run() {
                    writeToFile(tempBuffer.toString());
                }
            });
        } catch (RejectedExecutionException ignored) {}
    }

    /**
     * Writes what is buffered, as exportLogs does, and waits until the queued writes are in the file
     * (the one worker runs them in order).
     */
    synchronized void flushAndWait() {
        if (buffer.length() > 0) {
            flushBuffer();
        }
        try {
            // If this empty task is rejected or the wait is interrupted, the exception is ignored
            // and the method returns without waiting.
            writer.submit(new Runnable() {
                @Override
                public void run() {
                }
            }).get();
        } catch (Exception ignored) {}
    }

    private void deleteLogFiles(boolean exportedOnly) {
        File[] logFiles = getLogDirectory().listFiles();
        if (logFiles != null) {
            for (File file : logFiles) {
                // With exportedOnly, names containing .zip survive, so exportLogs keeps archives;
                // clearLogs passes false and deletes every file.
                if (!exportedOnly || !file.getName().contains(".zip")) {
                    if (!file.delete()) {
                        Log.e(FileLogger.TAG, "Cannot delete log file.");
                    }
                }
            }
        }
    }

    private static void trimOldFiles(TreeMap<Long, File> map) {
        // The TreeMap iterates in ascending timestamp order, so the first entries are the oldest:
        // six recent logs give extra 2 and the two oldest are deleted.
        int extra = map.size() - FileLogger.MAX_NUMBER_OF_FILES;
        if (extra > 0) {
            Object[] array = map.values().toArray();

            for (int i = 0; i < extra; i++) {
                if (!((File) array[i]).delete()) {
                    Log.e(FileLogger.TAG, "Cannot delete obsolete file.");
                }
            }
        }
    }

    /**
     * The archive is named appName_timestamp.zip. If that name already exists within the same
     * second, createNewFile returns false and an IOException is thrown, leaving the existing file
     * untouched. Throws FileNotFoundException when every input was a zip.
     */
    private File archiveFiles(File[] files) throws IOException {
        String fileNameTimestamp = createTimestampFormat().format(new Date());
        File zipFile = new File(getLogDirectory(), appName + "_" + fileNameTimestamp + ".zip");

        if (zipFile.createNewFile()) {
            boolean archivesOnly = true;

            try (ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zipFile)))) {
                byte[] data = new byte[8192];

                for (File log : files) {
                    // Earlier archives in the directory are skipped, and archivesOnly records
                    // whether anything was actually added.
                    if (!log.getName().contains(".zip")) {
                        archivesOnly = false;

                        try (BufferedInputStream logStream = new BufferedInputStream(new FileInputStream(log), 8192)) {
                            String filePath = log.getPath();
                            ZipEntry entry = new ZipEntry(filePath.substring(filePath.lastIndexOf("/") + 1));
                            out.putNextEntry(entry);
                            int count;

                            while ((count = logStream.read(data, 0, data.length)) != -1) {
                                out.write(data, 0, count);
                            }
                        }
                    }
                }
            }

            if (archivesOnly) {
                throw new FileNotFoundException();
            }
        } else {
            throw new IOException("Archive already exists");
        }

        return zipFile;
    }

    private void writeToFile(String log) {
        // A new file is started on the first write, after the file vanished, or once it exceeds
        // MAX_FILE_SIZE; only then is the directory pruned.
        if ((currentFile == null) || !currentFile.exists() || (currentFile.length() > FileLogger.MAX_FILE_SIZE)) {
            // The file is created before the listing, so it enters the map as the newest entry and
            // is never the one trimOldFiles removes.
            currentFile = createLogFile();
            File[] files = getLogDirectory().listFiles();

            if (files != null) {
                String prefix = appName + "_";
                long now = System.currentTimeMillis();
                TreeMap<Long, File> map = new TreeMap<>();
                SimpleDateFormat format = createTimestampFormat();

                for (File file : files) {
                    String name = file.getName();

                    if (name.contains(prefix) && name.endsWith(".log")) {
                        // The timestamp is the text between the prefix and .log, matching
                        // createTimestampFormat; a name that fails to parse is reported and left
                        // alone, never aged out or trimmed.
                        String dateString = name.substring(prefix.length(), name.indexOf(".log"));
                        try {
                            long time = format.parse(dateString).getTime();

                            if ((now - time) > FileLogger.THRESHOLD_TIME) {
                                if (!file.delete()) {
                                    Log.e(FileLogger.TAG, "Cannot delete old file.");
                                }
                            } else {
                                map.put(time, file);
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else if (name.contains(prefix) && name.endsWith(".zip")) {
                        String dateString = name.substring(prefix.length(), name.indexOf(".zip"));

                        try {
                            if ((now - format.parse(dateString).getTime()) > FileLogger.THRESHOLD_TIME) {
                                if (!file.delete()) {
                                    Log.e(FileLogger.TAG, "Cannot delete old file.");
                                }
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }

                trimOldFiles(map);
            }
        }

        // Opened in append mode and closed after each chunk, so each chunk is written out and the
        // file closed before the call returns.
        try (BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(currentFile, true), Charset.defaultCharset()))) {
            fw.write(log);
        } catch (IOException e) {
            Log.e(FileLogger.TAG, e.getMessage(), e);
        }
    }

    private File createLogFile() {
        String fileNameTimestamp = createTimestampFormat().format(new Date());
        File logFile = new File(getLogDirectory(), appName + "_" + fileNameTimestamp + ".log");

        try {
            if (!logFile.createNewFile()) {
                Log.e(FileLogger.TAG, "Cannot create a new log file");
            }
        } catch (IOException e) {
            Log.e(FileLogger.TAG, e.getMessage(), e);
        }

        // Opened without append, so the header is the first content of the file.
        try (BufferedWriter fw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile), Charset.defaultCharset()))) {
            fw.write(appName + " " + versionName + " " + osVersion + " " + deviceModel + "\n");
            fw.write(hashes + "\n");
        } catch (IOException e) {
            Log.e(FileLogger.TAG, e.getMessage(), e);
        }

        return logFile;
    }

    private static SimpleDateFormat createTimestampFormat() {
        // Second resolution with no colons; two files started in the same second get the same
        // name.
        return new SimpleDateFormat("yyyy-MM-dd__HH-mm-ss", Locale.US);
    }

}
