/*
 * Downloads one file per intent and reports its progress to the ResultReceiver passed in the
 * intent, using the three status codes declared here, which DownloadJobService sends as well.
 * Files whose URL ends in "mp4" are handed to FileManager to download, and others are fetched and
 * decoded here as a Bitmap and then stored through FileManager.saveBitmap. Completion is reported
 * from the callbacks FileManager runs, not from the end of onHandleIntent.
 */
package com.garsavex.gpcpkit;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * Handles one intent at a time on a worker thread. It expects the extras "url", "index",
 * "identifier" and "receiver". IntentService stops itself once no intent is left.
 */
public class DownloadService extends IntentService {

    /**
     * Status codes sent to the receiver: RUNNING with an empty bundle, FINISHED with "index" and
     * "identifier", ERROR with "index" only.
     */
    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_ERROR = 2;
    public static long originTime = 0;

    public DownloadService() {
        super(DownloadService.class.getName());
    }

    /**
     * Unlike the job version, this one reports the failure itself: on IOException it logs, sends
     * STATUS_ERROR with the index and returns null.
     */
    private Bitmap downloadBitmap(URL url, ResultReceiver receiver, int index, String identifier) {
        Bitmap b = null;
        try {
            InputStream in = url.openConnection().getInputStream();
            b = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            GPCPLogs.log("Failed to download file " + url.toString(), GPCPLogs.LogLevel.HIGH);
            Bundle args = new Bundle();
            args.putInt("index", index);
            receiver.send(STATUS_ERROR, args);
        }
        return b;
    }


    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        String url = intent.getStringExtra("url");
        // A missing "index" extra becomes -1, and that value is still echoed back in every status
        // bundle.
        int index = intent.getIntExtra("index", -1);
        String identifier = intent.getStringExtra("identifier");

        ResultReceiver receiver = intent.getParcelableExtra("receiver");
        // Failures report the index, so the chain goes on with the next file.
        Bundle failed = new Bundle();
        failed.putInt("index", index);

        URL fileUrl = null;
        try {
            // An invalid URL string makes URI.create throw IllegalArgumentException or toURL throw
            // MalformedURLException; either way only STATUS_ERROR is sent, with no STATUS_RUNNING
            // before it.
            fileUrl = URI.create(url).toURL();
        } catch (MalformedURLException | IllegalArgumentException e) {
            e.printStackTrace();
            receiver.send(STATUS_ERROR, failed);
            return;
        }

        receiver.send(STATUS_RUNNING, Bundle.EMPTY);
        if (url.endsWith("mp4")) {
            FileManager.instance.downloadFile(fileUrl, identifier, index, new Runnable() {
                @Override
                public void run() {
                    Bundle args = new Bundle();
                    args.putInt("index", index);
                    args.putString("identifier", identifier);
                    receiver.send(STATUS_FINISHED, args);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    receiver.send(STATUS_ERROR, failed);
                }
            });
        } else {
            Bitmap bitmap = downloadBitmap(fileUrl, receiver, index, identifier);
            if (fileUrl != null) {
                GPCPLogs.log("File downloaded : " + fileUrl, GPCPLogs.LogLevel.HIGH);
                // Identifiers containing "logo", such as "app_logo", are stored as ICON, and all
                // others as MEDIA.
                FileManager.instance.saveBitmap(fileUrl, bitmap, identifier.contains("logo") ? FileManager.FileType.ICON : FileManager.FileType.MEDIA, new Runnable() {
                    @Override
                    public void run() {
                        Bundle args = new Bundle();
                        args.putInt("index", index);
                        args.putString("identifier", identifier);
                        receiver.send(STATUS_FINISHED, args);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        receiver.send(STATUS_ERROR, failed);
                    }
                });
            } else {
                receiver.send(STATUS_ERROR, failed);
            }
        }
    }

}
