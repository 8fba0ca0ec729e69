/*
 * Downloads the media referenced by ad placements into a "media" folder under the app's private
 * files directory and reads the cached files back as bitmaps or file paths. setPlacements fills a
 * queue that maps file names to URLs and starts a chain of downloads, one entry at a time. Each
 * download runs through a JobScheduler job or, below API 21, through DownloadService.
 * onReceiveResult advances the chain with the results they report. All state lives in the shared
 * instance, so init must run before any download or static lookup, because the path helpers read
 * its context.
 */
package com.garsavex.gpcpkit;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * In charge to download the shared files from the SDK in an
 * asynchronous way.
 *
 */
class FileManager implements DownloadResultReceiver.Receiver {

    /**
     * Set only by init. Every static path helper reads it through instance, so calling them before
     * init fails on a null context.
     */
    private Context context;
    private ArrayList<PlacementElement> placements;
    private DownloadResultReceiver receiver;

    /**
     * The single shared object. The static helpers and the download chain both work through it.
     */
    static public FileManager instance = new FileManager();

    /**
     * Maps a local file name key to the URL to fetch. Entries are removed once their file is
     * written. Positions are taken from HashMap key order, so they shift whenever entries are
     * added or removed.
     */
    private HashMap<String, String> downloadQueue = new HashMap<>();
    /**
     * The entry currently being downloaded. The getters expose them, because the scheduled job
     * carries no extras of its own.
     */
    private String url, identifier;
    /**
     * status is -1 until the first start, then holds the last receiver code (DownloadService's
     * STATUS_RUNNING, STATUS_FINISHED or STATUS_ERROR). retryDelay is in milliseconds.
     */
    private int index, retryDelay = 10, status = -1;
    private NativeCallback callback = null;
    private GPCPPlacement placement = null;
    /**
     * The number of cached elements the pending callback waits for. It is reset to 0 once the
     * callback fires.
     */
    private int threshold = 0;

    /**
     * The name is resolved against filesDir/media. decodeFile returns null when the file is
     * missing or cannot be decoded.
     */
    static public Bitmap loadMediaBitmap(String name) {
        File imageFile = new File(FileManager.getFileInFilesDir(FileManager.instance.context, "media"), name);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
    }

    static public File getFileInFilesDir(Context context, String fileName) {
        String internalPath = context.getFilesDir().getPath();
        return new File(internalPath + File.separator + fileName);
    }

    /**
     * Names ending in "mp4" are returned as an absolute path String for a video player. Anything
     * else is decoded into a Bitmap, so callers must check the runtime type.
     */
    static public Object loadInterstitialMedia(PlacementElementInterstitial interstitial, int orientation) {
        URL mediaURL = interstitial.getMedia().getFileUrl(orientation);
        File imageFile = new File(FileManager.getFileInFilesDir(FileManager.instance.context, "media"), FileManager.mediaFileName(mediaURL, FileType.MEDIA));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        FileManager.printTree(new File(FileManager.getFileInFilesDir(FileManager.instance.context, "media"), "media/"),0);

        if(imageFile.getName().endsWith("mp4")) {
            return imageFile.getAbsolutePath();
        } else {
            return BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        }

    }

    /**
     * URL.getFile() keeps the leading slash and any query string. For a media URL with path
     * /a/b.png this gives "media/a/b.png", and for an icon "logo_/a/b.png", so the prefix becomes
     * a subfolder of filesDir/media. A null URL yields null.
     */
    static public String mediaFileName(URL mediaURL, FileType fileType) {
        String localFileName = null;
        if (mediaURL != null) {
            // We get the original file resource name, adding a prefix to
            // differentiate icon images from banners.
            localFileName = (fileType == FileType.ICON ? "logo_" : "media") + mediaURL.getFile();
        }
        return localFileName;
    }

    /**
     * Starts a new download operation using an API specific instrument.
     * We use a JobScheduler when available (SDK >= 21) and fall back
     * to our custom scheduler for older versions.
     */
    private void startDownload(int index) {
        // An empty queue ends the chain without scheduling anything.
        if (downloadQueue.size() == 0) {
            return;
        }

        // A fresh snapshot is taken on each call, so the index always addresses the current queue.
        // An index past the end stops the chain.
        ArrayList<String> keys = new ArrayList<>(downloadQueue.keySet());
        if(keys.size() <= index) {
            return;
        }

        this.index = index;
        identifier = keys.get(index);
        url = downloadQueue.get(identifier);

        try {
            // The constructed URL is discarded. It is built only so that a malformed entry aborts
            // this start.
            new URL(url);
            GPCPLogs.log("-------------------", GPCPLogs.LogLevel.HIGH);
            GPCPLogs.log("-------------------", GPCPLogs.LogLevel.HIGH);
            GPCPLogs.log("Try to download: " + identifier + " - " + downloadQueue.get(identifier), GPCPLogs.LogLevel.HIGH);
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return;
        }

        // A new receiver replaces the previous one for every download. Results are delivered on
        // the Looper of the thread that calls this method.
        receiver = new DownloadResultReceiver(new Handler()); //TODO: Maybe Looper.getMainLooper() ?
        receiver.setReceiver(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Invoke the job scheduler to execute the user task ASAP.
            JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            if (scheduler != null) {
                // The job id is fixed, so scheduling again replaces any pending job with the same
                // id instead of queueing a second one.
                JobInfo info = new JobInfo.Builder(1235, // Job id.
                                                   new ComponentName(context, DownloadJobService.class))
                                          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                                          .build();
                scheduler.schedule(info);
            }
        } else {
            // Fall back to our custom implementation of a scheduler for older API's.
            Intent intent = new Intent(Intent.ACTION_SYNC, null, context, DownloadService.class);
            intent.putExtra("url", url);
            intent.putExtra("receiver", receiver);
            intent.putExtra("index", index);
            intent.putExtra("identifier", identifier);
            context.startService(intent);
        }
    }

    /**
     * Ensures the directory tree for the file has been created.
     * We explicitly verify and create the folder hierarchy before asking the system to write
     * the file.
     */
    private static void ensureMediaDirs(Context context, URL url, FileType fileType) {
        // Every "/" segment without a dot is treated as a folder, and the folders are created
        // cumulatively. For "media/a/b.png" this creates media/ and then media/a/ under
        // filesDir/media. The final "b.png" is skipped because it contains a dot.
        String filePath = mediaFileName(url, fileType);
        String[] paths = filePath.split("/");
        for (int i = 0; i < paths.length; i++) {
            if (!paths[i].contains(".")) {
                String newDir = "";
                for (int j = 0; j <= i; j++) {
                    newDir += paths[j] + "/";
                }
                File directory = new File(getFileInFilesDir(context, "media"), newDir);
                if (!directory.exists()) {
                    directory.mkdirs();
                }
            }
        }
    }

    private static boolean isInsideDir(File baseDir, File file) {
        try {
            // The trailing separator keeps a sibling such as "media2" from matching the "media"
            // prefix. Canonical paths resolve ".." segments that a URL path could carry.
            String basePath = baseDir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so the caller rejects it.
            return false;
        }
    }

    /**
     * Recurses into each entry below dir, with mode counting the depth. A plain file, or an empty
     * or unreadable folder, ends the recursion.
     */
    static public void printTree(File dir, int mode) {
        if (dir.listFiles() == null || dir.listFiles().length <= 0) {
            return;
        }

        for (int i = 0; i < dir.listFiles().length; i++) {
            printTree(dir.listFiles()[i], mode + 1);

        }

    }

    /**
     * Checks that we have at least a certain amount of elements already
     * downloaded for a placement to be served.
     */
    private static boolean hasEnoughCachedElements(GPCPPlacement placement) {
        // Returns true as soon as the running count reaches the threshold. With threshold 0 the
        // first element already returns true, while an empty element list always returns false.
        ArrayList<PlacementElement> elements = ElementCache.instance.getElements(placement);
        int cachedCount = 0;
        for (PlacementElement element : elements) {
            if (FileManager.isElementCached(element)) {
                cachedCount++;
            }
            if (cachedCount >= FileManager.instance.threshold) {
                return true;
            }
        }
        return false;
    }

    /**
     * A native element counts as cached when its icon is on disk. An interstitial counts when
     * either orientation's media is on disk. Any other element type is never cached.
     */
    static public boolean isElementCached(PlacementElement element) {
        boolean result = false;
        if(element instanceof NativeElement) {
            result = FileManager.isFileCached(FileManager.mediaFileName(((NativeElement) element).ad.iconUrl, FileManager.FileType.ICON));
        } else if (element instanceof PlacementElementInterstitial)  {
            PlacementElementInterstitial interstitial = (PlacementElementInterstitial) element;
            if ((interstitial.getMedia().portrait != null &&
                    FileManager.isFileCached(FileManager.mediaFileName(interstitial.getMedia().portrait, FileType.MEDIA))) ||
                (interstitial.getMedia().landscape != null &&
                    FileManager.isFileCached(FileManager.mediaFileName(interstitial.getMedia().landscape, FileType.MEDIA)))) {
                result = true;
            }
        }
        return result;
    }

    static public Bitmap loadCachedBitmap(URL url, FileType fileType) {
        File file = new File(getFileInFilesDir(FileManager.instance.context, "media"), FileManager.mediaFileName(url, fileType));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    /**
     * For an image, the map holds "image" (a Bitmap) and "object" (the ad). For a video, it holds
     * "video" (an absolute path), "icon" (the ad's icon Bitmap) and "object". A missing URL, or
     * any other media type, returns null.
     */
    static public HashMap<String, Object> buildInterstitialMediaMap(PlacementElementInterstitial interstitial, int orientation) {
        PlacementElementInterstitial.MediaType mediaType = interstitial.getMedia().mediaTypeFor(orientation);
        URL url = interstitial.getMedia().getFileUrl(orientation);

        HashMap<String, Object> files = new HashMap<>();
        if (url != null) {
            if (mediaType == PlacementElementInterstitial.MediaType.image) {
                files.put("image", FileManager.loadMediaBitmap(FileManager.mediaFileName(url, FileType.MEDIA)));
                files.put("object", interstitial.ad);
                return files;
            } else if (mediaType == PlacementElementInterstitial.MediaType.video) {
                String videoFile = FileManager.mediaFileName(url, FileType.MEDIA);
                File file = new File(getFileInFilesDir(FileManager.instance.context, "media"), videoFile);
                String iconFile = FileManager.mediaFileName(interstitial.ad.iconUrl, FileType.ICON);
                files.put("video", file.getAbsolutePath());
                files.put("icon", FileManager.loadMediaBitmap(iconFile));
                files.put("object", interstitial.ad);
                return files;
            }
        }
        return null;
    }

    static public boolean isFileCached(String fileName) {
        // A null name, as produced for a null URL, counts as not cached.
        return fileName != null &&
               new File(getFileInFilesDir(FileManager.instance.context, "media"), fileName).exists();
    }

    private void resetAndStart() {
        DownloadService.originTime = System.currentTimeMillis();
        // While a download is in progress a new start is skipped. originTime is still refreshed.
        if (status != DownloadService.STATUS_RUNNING) {
            status = DownloadService.STATUS_RUNNING;
            startDownload(0);
        }
    }

    public int getIndex() {
        return index;
    }

    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must be called on a
     * thread that has one.
     */
    public void init(Context context) {
        this.context = context;
        receiver = new DownloadResultReceiver(new Handler()); //TODO: Maybe Looper.getMainLooper() ?
        receiver.setReceiver(this);
    }

    /**
     * The callback is one-shot: onReceiveResult clears it, together with the placement and
     * threshold, after calling kick once.
     */
    public void setCallback(NativeCallback callback, int needed, GPCPPlacement placement) {
        threshold = needed;
        this.callback = callback;
        this.placement = placement;
    }

    /* Image download handling implementation */
    // TODO: think about unifying the download and save image method together with downloadFile function.
    public void saveBitmap(URL mediaURL, Bitmap bitmap, FileType fileType, Runnable success, Runnable error) {

        File mediaDir = getFileInFilesDir(context, "media");
        File imageFile = new File(mediaDir,
                                  mediaFileName(mediaURL, fileType));
        // A URL path whose ".." segments would lead out of the media folder is rejected before any
        // folder is created.
        if (!isInsideDir(mediaDir, imageFile)) {
            GPCPLogs.log("Invalid media file path: " + mediaURL, GPCPLogs.LogLevel.HIGH);
            if (error != null) {
                error.run();
            }
            return;
        }
        ensureMediaDirs(context, mediaURL, fileType);
        // An existing file is left untouched, and neither runnable runs in that case.
        if (!imageFile.exists()) {
            try (FileOutputStream fileOutputStream = new FileOutputStream(imageFile)) {
                // PNG is lossless, so the quality argument of 100 does not change the output.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.flush();
                if (success != null) {
                    success.run();
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (error != null) {
                    error.run();
                }
            }
        }
    }

    /* File download handling implementation */
    public void downloadFile(URL videoURL, String identifier_, int index_, Runnable success, Runnable error) {
        HttpURLConnection urlConnection = null;
        try {
            // The connection is opened before the local file is checked. A failed connect reaches
            // the outer catch, which also advances the chain.
            urlConnection = (HttpURLConnection)videoURL.openConnection();
            urlConnection.setRequestMethod("GET");

            // Connect to the URL first; the file is only downloaded if it
            // doesn't exist yet.
            // TODO: Not check always connection if we already have the file.
            urlConnection.connect();
            File mediaDir = getFileInFilesDir(context, "media");
            File file = new File(mediaDir,
                                    mediaFileName(videoURL, FileType.MEDIA));
            if (!isInsideDir(mediaDir, file)) {
                // Thrown so that the outer catch reports the error and moves on to the next index.
                throw new IOException("Invalid media file path: " + videoURL);
            }
            ensureMediaDirs(context, videoURL, FileType.MEDIA);

            if (!file.exists()) {
                // Connection exist, file don't exist yet, let's start download our file.
                try (FileOutputStream fileOutput = new FileOutputStream(file)) {
                    // Forces the request to complete. getInputStream then throws for HTTP error
                    // statuses, which routes them to the inner catch.
                    urlConnection.getResponseCode();
                    InputStream inputStream = urlConnection.getInputStream();
                    byte[] buffer = new byte[1024];
                    int bufferLength; //used to store a temporary size of the buffer

                    while ((bufferLength = inputStream.read(buffer)) != -1) {
                        fileOutput.write(buffer, 0, bufferLength);
                    }
                    inputStream.close();
                    GPCPLogs.log("File downloaded : " + videoURL, GPCPLogs.LogLevel.HIGH);
                    // Only a completed write removes the entry. A failure leaves it queued for the
                    // next cycle.
                    downloadQueue.remove(identifier_);
                    if (success != null) {
                        success.run();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Don't leave a partial file behind, it would be taken as cached.
                    file.delete();
                    GPCPLogs.log("Failed to download file " + videoURL.toString(), GPCPLogs.LogLevel.HIGH);
                    if (error != null) {
                        error.run();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            GPCPLogs.log("Failed to download file " + videoURL.toString(), GPCPLogs.LogLevel.HIGH);
            if (error != null) {
                error.run();
            }
            // Only failures before the write (connect, path check) advance the chain here.
            // Failures during streaming only call error.
            startDownload(index_ + 1);
        } finally {
            // Also closes the connection's input stream when streaming failed.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    public void setPlacements(final ArrayList<PlacementElement> placements)
    {
        this.placements = placements;
        retryDelay = 10;

        // Checked before new entries are added. If a cycle is already running, it will pick up the
        // new entries instead of a second one being started. A chain stopped on failures is
        // started again.
        boolean isAlreadyDownloading = downloadQueue.size() != 0 && status != DownloadService.STATUS_ERROR;

        for (PlacementElement element : placements) {
            // A native element shows its icon, and so does an interstitial's promotion screen.
            if(element instanceof NativeElement || element instanceof PlacementElementInterstitial) {
                String iconFileName = FileManager.mediaFileName(element.ad.iconUrl, FileType.ICON);
                boolean existIconFile = FileManager.isFileCached(iconFileName);
                // The key is derived from the full file name. The same file referenced by two
                // elements therefore produces a single queue entry.
                String baseFileName = iconFileName.replace("." + iconFileName.substring(Math.max(iconFileName.lastIndexOf("."), 0)), "");
                if(!existIconFile &&
                        !downloadQueue.containsKey(baseFileName)) {
                    downloadQueue.put(baseFileName, element.ad.iconUrl.toString());
                }
            }
            if (element instanceof PlacementElementInterstitial) {
                PlacementElementInterstitial interstitial = (PlacementElementInterstitial) element;
                // Both orientation values, 1 and 2, are queued, so either orientation can later be
                // shown from the cache.
                URL url = interstitial.getMedia().getFileUrl(1);
                if (url != null) {
                    String fileName = FileManager.mediaFileName(url, FileType.MEDIA);
                    boolean existFile = FileManager.isFileCached(fileName);
                    String baseFileName = fileName.replace("." + fileName.substring(Math.max(fileName.lastIndexOf("."), 0)), "");
                    if (!existFile && !downloadQueue.containsKey(baseFileName)) {
                        downloadQueue.put(baseFileName, url.toString());
                    }
                }
                url = interstitial.getMedia().getFileUrl(2);
                if (url != null) {
                    String fileName = FileManager.mediaFileName(url, FileType.MEDIA);
                    boolean existFile = FileManager.isFileCached(fileName);
                    String baseFileName = fileName.replace("." + fileName.substring(Math.max(fileName.lastIndexOf("."), 0)), "");
                    if (!existFile && !downloadQueue.containsKey(baseFileName)) {
                        downloadQueue.put(baseFileName, url.toString());
                    }
                }
            }
        }
        // When a running chain was detected, nothing is started here. The new entries are reached
        // through the restarts from index 0 in onReceiveResult.
        if (!isAlreadyDownloading) {
            resetAndStart();
        }
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getUrl() {
        return url;
    }

    public DownloadResultReceiver getReceiver() {
        return receiver;
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            // Download started.
            case DownloadService.STATUS_RUNNING:
                status = DownloadService.STATUS_RUNNING;
                break;

            // Download finished, now start next download.
            case DownloadService.STATUS_FINISHED:

                status = DownloadService.STATUS_FINISHED;
                // The index and identifier come from the finished download, not from the fields,
                // which a newer start may have overwritten.
                int index = resultData.getInt("index");
                String identifier = resultData.getString("identifier");

                downloadQueue.remove(identifier);

                ArrayList<String> keys = new ArrayList<>(downloadQueue.keySet());

                // The check runs after each finished file, so the callback fires as soon as enough
                // elements of the waiting placement are on disk.
                if (this.placement != null && this.callback != null && FileManager.hasEnoughCachedElements(this.placement)) {
                    this.callback.kick();
                    this.callback = null;
                    this.placement = null;
                    this.threshold = 0;
                }

                // The keys are taken after the removal. With three keys and index 1 finishing, two
                // remain, and 1 == 2 - 1 selects the delayed restart. Any other index restarts at
                // 0 immediately.
                if (index == keys.size() - 1) {
                    if (downloadQueue.size() > 0) {
                        long postDelay = retryDelay;
                        // The delay is posted on the main Looper, so the restart runs on the main
                        // thread no matter where this result arrived.
                        new Handler(context.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startDownload(0);
                            }
                        }, postDelay);
                        // The delays grow 10, 20, 40 ms and so on, capped at 300000 ms (five
                        // minutes). setPlacements resets the delay to 10.
                        retryDelay = Math.min(retryDelay * 2, 300000);
                    } else {
                        GPCPLogs.log("Finish to download files", GPCPLogs.LogLevel.HIGH);
                    }
                } else {
                    // we don't have to wait for the next cycle, lets start again the download process.
                    if (downloadQueue.size() > 0) {
                        // Restarting at 0 instead of index + 1 compensates for the removed entry,
                        // which shifted the positions of the remaining keys.
                        startDownload(0);
                    }
                }
                break;

            // Download failed, move on to the next file.
            case DownloadService.STATUS_ERROR:

                status = DownloadService.STATUS_ERROR;
                // Nothing was removed, so index + 1 addresses the next key. Past the last key,
                // startDownload returns and the chain stops with this status, which lets
                // resetAndStart run again.
                startDownload(resultData.getInt("index") + 1);
                break;
        }
    }

    public enum FileType {
        ICON,
        MEDIA
    }

    public interface NativeCallback {
        void kick();
    }
}
