/*
 * Keeps a size- and age-limited cache of downloaded ad files, indexed in memory by a hash of each
 * URL and persisted as an append-only journal of lines with a status letter A, U, R or D. init
 * replays the journal into the map, makes the cache folder and evicts stale or excess files.
 * cacheDownload then moves a finished temp file into the cache folder and records it, and isCached
 * checks both the map and the file on disk. Replay applies lines in order, so the last line for a
 * key decides whether it stays. Map and journal edits in the shared instance run while holding
 * LOCK.
 */
package com.vivo.mobilead.cache;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.vivo.ic.dm.GlobalConfigManager;
import com.vivo.mobilead.unified.base.annotation.NonNull;
import com.vivo.mobilead.util.HashUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class DownloadCache {

    /**
     * Eagerly built singleton, so every caller shares one map, one pair of limits and one journal.
     */
    private static DownloadCache INSTANCE = new DownloadCache();

    /**
     * Every read-modify-write of entries and the journal happens under this lock, and isCached
     * reads the map under it too.
     */
    private static final byte[] LOCK = {};

    /**
     * Byte limit on the summed sizes of live entries; the default is 3000 * 1024 = 3,072,000.
     */
    private long maxTotalSize;
    /**
     * Default age limit of 259,200,000 ms, three days, measured from each entry's time field.
     */
    private long expireInMs;
    /**
     * Insertion order matters: eviction walks from the front, so the earliest-added keys go first,
     * and replacing the value of an existing key keeps its place.
     */
    private final LinkedHashMap<String, CacheEntry> entries;
    /**
     * Only meaningful right after an eviction pass; it is rebuilt from zero each time evictEntries
     * runs.
     */
    private long totalSize;

    private DownloadCache() {
        this.maxTotalSize = 3000 * 1024;
        this.expireInMs = 24 * 60 * 60 * 1000 * 3;
        this.entries = new LinkedHashMap<>();
        Collections.synchronizedMap(entries);
        this.totalSize = 0;
    }

    public static DownloadCache getInstance() {
        return INSTANCE;
    }

    public void setMaxSize(int size) {
        if (size < 0) {
            // 设置的数字错误，就设置为1k
            maxTotalSize = 1024;
        } else {
            // The input is in kilobytes, so 500 gives 512,000 bytes; the 1024L makes the product a
            // long. Zero is accepted and gives a limit of 0, so any two positive-sized entries
            // trigger trimming.
            maxTotalSize = size * 1024L;
        }
    }

    /**
     * Non-positive input falls back to one day, 86,400,000 ms. A positive value is multiplied by
     * a day in milliseconds, so 3 gives 259,200,000 ms.
     */
    public void setExpireDays(int days) {
        if (days <= 0) {
            expireInMs = 24 * 60 * 60 * 1000L;
        } else {
            expireInMs = days * 24 * 60 * 60 * 1000L;
        }
    }

    public void init(Context context) {
        GlobalConfigManager.getInstance().setConcurrentDownloadsAllowed(10);
        synchronized (LOCK) {
            // The journal is replayed before eviction so that entries restored from disk are
            // checked for age and size, and their removals are logged, before any lookup.
            loadJournal(context, entries);
            ensureDir(context);
            evictEntries(context);
        }
    }

    /**
     * Below Android N the external-storage path replaces the internal one; if reading external
     * storage throws, the internal path is kept. An empty string comes back for a null context or
     * empty URL.
     */
    private String getCachePath(Context context, String url) {
        String path = "";
        if (context != null && !TextUtils.isEmpty(url)) {
            path = context.getCacheDir() + "/adDownload/" + CacheUtils.getFileName(url);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                try {
                    path = Environment.getExternalStorageDirectory().getPath() + "/VivoAd/adDownload/" + CacheUtils.getFileName(url);
                } catch (Exception e) {
                }
            }
        }
        return path;
    }

    /**
     * Unlike the cache path, the temp path is internal on every SDK level, so promoting a download
     * below N moves it to external storage.
     */
    private String getTempPath(Context context, String url) {
        String path = "";
        if (context != null && !TextUtils.isEmpty(url)) {
            path = context.getCacheDir() + "/tempAdDownload/" + CacheUtils.getFileName(url);
        }
        return path;
    }

    /**
     * mkdirs also returns false when the folder already exists, so false does not mean the folder
     * is missing; init ignores the result.
     */
    private boolean ensureDir(Context context) {
        if (context == null) return false;
        String dir = context.getCacheDir() + "/adDownload/";
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            dir = "";
            try {
                dir = Environment.getExternalStorageDirectory().getPath() + "/VivoAd/adDownload/";
            } catch (Exception e) {
            }
        }
            if (!TextUtils.isEmpty(dir)) {
            File cacheDir = new File(dir);
            try {
                return cacheDir.mkdirs();
            } catch (Exception e) {
            }
        }
        return false;
    }

    // 判断文件是否下载完成
    public boolean validateDownload(Context context, String url, long length) {
        // A failed check deletes the partial file, so the next download starts from nothing.
        if (!CacheUtils.checkDownloadFile(context, url, length)) {
            CacheUtils.deleteDownloadFile(url);
            return false;
        } else {
            return true;
        }
    }

    // 移动文件到缓存目录
    public boolean cacheDownload(Context context, String url, long size) {
        // Rejects a null context, an empty URL and a size of zero or less before touching the
        // lock.
        if (context == null || TextUtils.isEmpty(url) || size <= 0) return false;
        String fileName = CacheUtils.getFileName(url);
        String key = HashUtils.hash(url);
        boolean ret = true;
        // The new entry is stamped with the current time, which later decides when it expires.
        CacheEntry currentEntry = createEntry(fileName, key, size);
        synchronized (LOCK) {
            // Evicting first means an expired entry for this key is already gone and the call
            // takes the new-entry path.
            evictEntries(context);
            CacheEntry oldEntry = entries.get(key);
            if (oldEntry != null) {
                // Sizes differing by 10 or more mean a different file: the old record is logged as
                // R and its file deleted before the temp file is moved in.
                if (!isWithinTolerance(oldEntry.size, size)) {
                    // 标记删除
                    oldEntry.status = "R";
                    oldEntry.time = System.currentTimeMillis();
                    deleteFile(context, fileName);
                    appendJournal(context, oldEntry);
                    if (!promoteTempFile(context, url)) {
                        // The map follows the journal and the deleted file.
                        entries.remove(key);
                        ret = false;
                    } else {
                        putEntry(currentEntry, "A", key, context);
                    }
                } else {
                    // Within tolerance only the record is refreshed as U with a new time; no temp
                    // file is moved.
                    putEntry(currentEntry, "U", key, context);
                }
            } else {
                if (!promoteTempFile(context, url)) {
                    ret = false;
                } else {
                    putEntry(currentEntry, "A", key, context);
                }
            }
        }
        return ret;
    }

    /**
     * Sets the status, stores the entry and logs it, so map and journal change together; callers
     * hold LOCK.
     */
    private void putEntry(CacheEntry currentEntry, String changeType, String key, Context context) {
        currentEntry.status = changeType;
        entries.put(key, currentEntry);
        appendJournal(context, currentEntry);
    }

    /**
     * Returns false when the temp file is absent, the rename fails or either step throws.
     */
    private boolean promoteTempFile(Context context, String url) {
        try {
            File tempFile = new File(getTempPath(context, url));
            File cacheFile = new File(getCachePath(context, url));
            if (tempFile.exists()) {
                return tempFile.renameTo(cacheFile);
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    // 当前缓存的大小是否超过容量
    private void evictEntries(Context context) {
        // totalSize is left as it was when the map is empty.
        if (entries == null || entries.size() == 0) return;
        // Each pass counts the live entries from zero; a total kept from an earlier pass would
        // count them twice.
        totalSize = 0;
        Iterator<String> keyIterator = entries.keySet().iterator();
        while (keyIterator.hasNext()) {
            String key = keyIterator.next();
            CacheEntry entry = entries.get(key);
            if (entry == null) continue;
            // An expired entry whose file cannot be deleted stays in the map and is not added to
            // totalSize.
            if (System.currentTimeMillis() - entry.time > expireInMs) {
                if (deleteFile(context, entry.fileName)) {
                    entry.status = "D";
                    entry.time = System.currentTimeMillis();
                    appendJournal(context, entry);
                    keyIterator.remove();
                }
            } else {
                totalSize += entry.size;
            }
        }
        int entryCount = entries.size();
        // Trimming needs at least two entries. With entries of 2,000,000 and 1,500,000 bytes and
        // the default limit, the total 3,500,000 exceeds 3,072,000; deleting the first leaves
        // 1,500,000 and the loop stops.
        if (totalSize > maxTotalSize && entryCount > 1) {
            Iterator<Map.Entry<String, CacheEntry>> iterator = entries.entrySet().iterator();
            while (iterator.hasNext()) {
                CacheEntry evictedEntry = iterator.next().getValue();
                if (evictedEntry == null) continue;
                // Entries whose file cannot be deleted are skipped and keep counting toward the
                // total.
                if (deleteFile(context, evictedEntry.fileName)) {
                    iterator.remove();
                    entryCount --;
                    evictedEntry.time = System.currentTimeMillis();
                    evictedEntry.status = "R";
                    appendJournal(context, evictedEntry);
                    totalSize -= evictedEntry.size;
                    // 如果当前存储size小于阈值或者文件缓存数量为1 则停止继续删除和写入log日志
                    if (totalSize <= maxTotalSize || entryCount == 1) {
                        break;
                    }
                }
            }
        } else {
            totalSize = 0;
        }

    }

    /**
     * The journal stays in internal storage on every SDK level, even where cached files go to
     * external storage.
     */
    private String getJournalPath(@NonNull Context context) {
        return context.getCacheDir() + "/adDownload/" + "journal.log";
    }

    private boolean ensureJournal(Context context) {
        if (context == null) return false;
        String path = getJournalPath(context);
        File file = new File(path);
        if (file.exists()) {
            return true;
        } else {
            try {
                // Below Android N ensureDir makes only the external folder, so the journal's own
                // internal folder is made here.
                file.getParentFile().mkdirs();
                return file.createNewFile();
            } catch (Exception e) {
            }
        }
        return false;
    }

    private CacheEntry createEntry(String fileName, String key, long size) {
        CacheEntry entry = new CacheEntry();
        entry.fileName = fileName;
        entry.key = key;
        entry.size = size;
        entry.time = System.currentTimeMillis();
        return entry;
    }

    /**
     * Writes one line of five fields split by two spaces, such as "A  name  key  2048  time",
     * opening the file in append mode and closing it each time.
     */
    private void appendJournal(Context context, CacheEntry currentEntry) {
        if (context == null || currentEntry == null) return;
        File file = new File(getJournalPath(context));
        if (ensureJournal(context)) {
            String journalInfo = currentEntry.status + "  " +
                    currentEntry.fileName + "  " +
                    currentEntry.key + "  " +
                    currentEntry.size + "  " + currentEntry.time;
            FileWriter writer = null;
            try {
                writer = new FileWriter(file, true);
                writer.write(journalInfo + "\n");
            } catch (Exception ignored) {
            } finally {
                try {
                    if (writer != null) {
                        writer.close();
                    }
                } catch (Exception ignored) {
                }
            }

        }
    }

    /**
     * Replays lines in order into the given map: D and R remove the key, any other valid status
     * puts the parsed entry, replacing an earlier one for the same key.
     */
    private void loadJournal(Context context, LinkedHashMap<String, CacheEntry> entries) {
        if (context == null || entries == null) return;
        File file = new File(getJournalPath(context));
        if (!file.exists()) {
            ensureJournal(context);
            return;
        }
        FileReader fileReader = null;
        try {
            fileReader = new FileReader(file);
            BufferedReader reader = new BufferedReader(fileReader);
            String line;
            int logcount = 0;
            // Reading stops at end of file or at the first empty line.
            while (!TextUtils.isEmpty((line = reader.readLine()))) {
                logcount++;
                CacheEntry cacheEntry = parseEntry(line);
                if (isValidEntry(cacheEntry)) {
                    if ("D".equals(cacheEntry.status) || "R".equals(cacheEntry.status)) {
                        entries.remove(cacheEntry.key);
                    } else {
                        entries.put(cacheEntry.key, cacheEntry);
                    }
                }
            }
            // Past 500 lines the journal is compacted: it is deleted and each live entry is
            // written back as one A line. When the map is empty the file is not deleted.
            if (logcount > 500) {
                if (entries.size() > 0 && file.delete()) {
                    if (ensureJournal(context)) {
                        for (String key : entries.keySet()) {
                            CacheEntry cacheEntry = entries.get(key);
                            if (cacheEntry == null) continue;
                            cacheEntry.status = "A";
                            appendJournal(context, cacheEntry);
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            try {
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Entries from lines with fields that are missing or fail to parse are rejected, since
     * unparsed numbers stay at 0.
     */
    private boolean isValidEntry(CacheEntry entry) {
        if (entry == null || TextUtils.isEmpty(entry.status) ||
                TextUtils.isEmpty(entry.fileName) || TextUtils.isEmpty(entry.key) ||
                entry.size <= 0 || entry.time <= 0) {
            return false;
        } else {
            return true;
        }
    }

    private CacheEntry parseEntry(String line) {
        // Field position comes from the split index; empty pieces are skipped but still use up an
        // index, and pieces past the fifth are ignored.
        String[] strings = line.split("  ");
        CacheEntry entry = null;
        if (strings != null) {
            entry = new CacheEntry();
            for (int i = 0; i < strings.length; i++) {
                String string = strings[i];
                if (TextUtils.isEmpty(string)) continue;
                switch (i) {
                    case 0:
                        entry.status = string;
                        break;
                    case 1:
                        entry.fileName = string;
                        break;
                    case 2:
                        entry.key = string;
                        break;
                    case 3:
                        try {
                            entry.size = Long.parseLong(string);
                        } catch (Exception ignored) {
                        }
                        break;
                    case 4:
                        try {
                            entry.time = Long.parseLong(string);
                        } catch (Exception ignored) {
                        }
                        break;
                    default:
                }
            }
        }
        return entry;
    }

    /**
     * The path comes from CacheUtils.getFilePath, not from getCachePath; a failed or throwing
     * delete returns false.
     */
    private boolean deleteFile(Context context, String fileName) {
        File file = new File(CacheUtils.getFilePath(context, fileName));
        boolean ret = false;
        try {
            ret = file.delete();
        } catch (Exception ignored) {
        }
        return ret;
    }

    /**
     * The map is read under LOCK, but the file check runs outside it; both the recorded size and
     * the file on disk must agree for true.
     */
    public boolean isCached(Context context, String url, long size) {
        String key = HashUtils.hash(url);
        CacheEntry entry;
        synchronized (LOCK) {
            entry = entries.get(key);
        }
        if (entry != null && isWithinTolerance(entry.size, size)) {
            return CacheUtils.isFileCached(context, url, size);
        } else {
            return false;
        }

    }

    /**
     * Strict bounds, so for an actual size of 1000 cached sizes 991 to 1009 match and 990 or 1010
     * do not.
     */
    private boolean isWithinTolerance(long cachedSize, long actualSize) {
        int tolerance = 10;
        return cachedSize > (actualSize - tolerance) && cachedSize < (actualSize + tolerance);
    }

    /**
     * Clamps to 1 through 50 before passing it on, so 0 becomes 1 and 80 becomes 50.
     */
    public void setConcurrentDownloads(int count) {
        if (count < 1) {
            count = 1;
        }

        if (count > 50) {
            count = 50;
        }

        GlobalConfigManager.getInstance().setConcurrentDownloadsAllowed(count);
    }
}
