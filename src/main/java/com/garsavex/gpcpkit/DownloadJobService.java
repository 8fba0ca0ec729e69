/*
 * Runs one file download as a scheduled job, taking the URL, index, identifier and result receiver
 * from the shared FileManager instance when the service object is created. onStartJob hands the
 * work to an AsyncTask, which picks video or image handling by the URL ending, stores the result
 * through FileManager and reports to the receiver with the status codes defined on
 * DownloadService. Each outcome path calls jobFinished before sending its status, passing true on
 * failure to ask for a reschedule.
 */
package com.garsavex.gpcpkit;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DownloadJobService extends JobService {

    public static long originTime = 0;
    private String url;
    private int index;
    private String identifier;
    private ResultReceiver receiver;
    private DownloadTask task;

    /**
     * Parameters are read here, at construction, so FileManager must already hold the values for
     * this download before the job is scheduled; values set later are not seen by this instance.
     */
    public DownloadJobService() {
        retreiveParams();
    }

    /**
     * Opens a connection, decodes the whole stream into a Bitmap and returns it, or logs the
     * failing URL and returns null when the connection or read throws IOException.
     */
    private Bitmap downloadBitmap(URL url, ResultReceiver receiver, int index, String identifier, JobParameters parameters) {
        Bitmap b = null;
        try {
            InputStream in = url.openConnection().getInputStream();
            b = BitmapFactory.decodeStream(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            GPCPLogs.log("Failed to download file " + url.toString(), GPCPLogs.LogLevel.HIGH);
        }
        return b;
    }


    /**
     * Returning true tells the system the work goes on in another thread, so the job stays active
     * until the task calls jobFinished.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        this.task = new DownloadTask(jobParameters);
        task.execute();
        return true;
    }

    /**
     * Cancels the running task with interruption and returns false, so this call does not ask for
     * the stopped job to be rescheduled.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        this.task.cancel(true);
        return false;
    }

    public void retreiveParams() {
        this.url = FileManager.instance.getUrl();
        this.index = FileManager.instance.getIndex();
        this.identifier = FileManager.instance.getIdentifier();
        this.receiver = FileManager.instance.getReceiver();
    }

    private class DownloadTask extends AsyncTask<Void, Void, Void> {

        private JobParameters parameters;

        public DownloadTask(JobParameters parameters) {
            this.parameters = parameters;
        }

        /**
         * The string is turned into a URL first; an invalid one ends the job at once with
         * STATUS_ERROR and the index, before any STATUS_RUNNING is sent.
         */
        protected Void downloadFile(Void... params) {
            // Failures report the index, so the chain goes on with the next file.
            final Bundle failed = new Bundle();
            failed.putInt("index", index);

            URL fileUrl = null;
            try {
                fileUrl = URI.create(url).toURL();
            } catch (MalformedURLException | IllegalArgumentException e) {
                e.printStackTrace();
                jobFinished(parameters, true);
                receiver.send(DownloadService.STATUS_ERROR, failed);
                return null;
            }

            receiver.send(DownloadService.STATUS_RUNNING, Bundle.EMPTY);
            // URLs ending in "mp4", such as ".../clip.mp4", go to FileManager as a file download;
            // anything else is decoded as an image here.
            if (url.endsWith("mp4")) {
                FileManager.instance.downloadFile(fileUrl, identifier, index, new Runnable() {
                    @Override
                    public void run() {
                        // Success reports both index and identifier, while failures carry only the
                        // index.
                        Bundle args = new Bundle();
                        args.putInt("index", index);
                        args.putString("identifier", identifier);
                        jobFinished(parameters, false);
                        receiver.send(DownloadService.STATUS_FINISHED, args);
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        // Failure passes true to ask for a reschedule.
                        jobFinished(parameters, true);
                        receiver.send(DownloadService.STATUS_ERROR, failed);
                    }
                });
            } else {
                Bitmap bitmap = downloadBitmap(fileUrl, receiver, index, identifier, parameters);
                if (fileUrl != null) {
                    GPCPLogs.log("File downloaded : " + fileUrl, GPCPLogs.LogLevel.HIGH);
                    // The identifier picks the storage type: "app_logo" contains "logo" and is
                    // saved as ICON, any other identifier as MEDIA.
                    FileManager.instance.saveBitmap(fileUrl, bitmap, identifier.contains("logo") ? FileManager.FileType.ICON : FileManager.FileType.MEDIA, new Runnable() {
                        @Override
                        public void run() {
                            Bundle args = new Bundle();
                            args.putInt("index", index);
                            args.putString("identifier", identifier);
                            jobFinished(parameters, false);
                            receiver.send(DownloadService.STATUS_FINISHED, args);
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            jobFinished(parameters, true);
                            receiver.send(DownloadService.STATUS_ERROR, failed);
                        }
                    });
                } else {
                    jobFinished(parameters, true);
                    receiver.send(DownloadService.STATUS_ERROR, failed);
                }
            }
            return null;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            return downloadFile(voids);
        }
    }

}
