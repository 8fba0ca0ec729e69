package com.garsavex.gpcpkit;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

/**
 * Handles one intent at a time on a worker thread. It expects the extras "url", "index",
 * "identifier" and "receiver".
 */
public class DownloadService extends IntentService {

    /**
     * These codes are also sent by DownloadJobService, so both must keep the same values.
     */
    public static final int STATUS_RUNNING = 0;
    public static final int STATUS_FINISHED = 1;
    public static final int STATUS_ERROR = 2;
    public static long originTime = 0;

    public DownloadService() {
        super(DownloadService.class.getName());
    }

    /**
     * Reports ERROR with the index and returns null when the connection throws IOException.
     */
    private Bitmap downloadBitmap(URL url, ResultReceiver receiver, int index, String identifier) {
        Bitmap b = null;
        try {
            Bundle args = new Bundle();
            args.putInt("index", index);
            args.putString("identifier", identifier);
            receiver.send(STATUS_FINISHED, args);

            b = BitmapFactory.decodeStream(url.openConnection().getInputStream());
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
        // -1 when the caller sent no index.
        int index = intent.getIntExtra("index", -1);
        String identifier = intent.getStringExtra("identifier");

        // The callbacks below capture url, index, identifier and receiver, so these locals must
        // stay effectively final.
        ResultReceiver receiver = intent.getParcelableExtra("receiver");

        URL ytUrl = null;
        try {
            ytUrl = URI.create(url).toURL();
        } catch (MalformedURLException e) {
            e.printStackTrace();
            Bundle args = new Bundle();
            args.putInt("index", index);
            receiver.send(STATUS_ERROR, args);
            stopSelf();
            // A URL that cannot be built is reported once with its index, and nothing further runs
            // for this intent.
            return;
        }

        // RUNNING carries an empty bundle and is sent before any download starts.
        receiver.send(STATUS_RUNNING, Bundle.EMPTY);
        // The same suffix rule as in DownloadJobService: lowercase "mp4" goes to downloadFile,
        // everything else is treated as an image.
        if (url.endsWith("mp4")) {
            FileManager.instance.downloadFile(ytUrl, identifier, index, new Runnable() {
                @Override
                public void run() {
                    Bundle args = new Bundle();
                    args.putInt("index", index);
                    args.putString("identifier", identifier);
                    stopSelf();
                    receiver.send(STATUS_FINISHED, args);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    stopSelf();
                    receiver.send(STATUS_ERROR, Bundle.EMPTY);
                }
            });
        } else {
            Bitmap bitmap = downloadBitmap(ytUrl, receiver, index, identifier);
            if (ytUrl != null) {
                GPCPLogs.log("File downloaded : " + ytUrl, GPCPLogs.LogLevel.HIGH);
                // Identifiers containing "logo" are saved as ICON, others as MEDIA.
                FileManager.instance.saveBitmap(ytUrl, bitmap, identifier.contains("logo") ? FileManager.FileType.ICON : FileManager.FileType.MEDIA, new Runnable() {
                    @Override
                    public void run() {
                        stopSelf();
                        Bundle args = new Bundle();
                        args.putInt("index", index);
                        args.putString("identifier", identifier);
                        receiver.send(STATUS_FINISHED, args);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        stopSelf();
                        // Error callbacks send an empty bundle, so the receiver cannot tell which
                        // index failed.
                        receiver.send(STATUS_ERROR, Bundle.EMPTY);
                    }
                });
            } else {
                receiver.send(STATUS_ERROR, Bundle.EMPTY);
                stopSelf();
            }
        }
    }

}
