/*
 * Shows the satellite frame and date image stored at index 28 in app-private storage, and
 * downloads and animates a numbered run of such pairs. A swipe refresh, when the network status
 * reads "enabled", reloads the count settings and starts a chain. VersionCheckTask compares a
 * remote version number with the saved one; on an update it clears the image directory and starts
 * FrameDownloadTask, which re-runs itself once per frame index and then hands over to
 * DateImageTask for the matching date images. Each task starts the next from its UI-thread
 * completion callback, so downloads run one at a time and the shared counters (frameIndex,
 * dateIndex, downloadedCount, progress) change only between downloads. The version is saved only
 * once the directory holds the expected file count, and FrameAnimationTimer cycles the stored
 * pairs until the stop button cancels it.
 */
package com.fendelia.insat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.util.ByteArrayBuffer;

public class SatelliteImageFragment extends Fragment {
    /**
     * Usually the date view img2; imageView is usually the frame view img, but some methods swap
     * the two while setting bitmaps and re-find the view each time.
     */
    private ImageView imageViewSecondary;
    ContextWrapper appContext;
    File imageDir;
    Bitmap bitmap;
    ImageButton playButton;
    ImageButton stopButton;
    /**
     * Added to progress before each chained download after the first in a run; loadSettings sets
     * 17, 9 or 6 for a setting of 3, 6 or anything else.
     */
    int frameStep = 0;
    /**
     * Index of the next satellite frame to fetch; loadSettings picks the start so the run ends at
     * 28, e.g. 26, 27, 28 for three images.
     */
    int frameIndex = 20;
    /**
     * Index of the next date image; FrameAnimationTimer.onFinish also copies it into animFrame.
     */
    int dateIndex = 20;
    /**
     * Count of files fetched in the current frame or date run, starting at 1; a run ends when it
     * equals imageCountSetting, and it goes back to 1 between runs and on errors.
     */
    int downloadedCount = 1;
    int imageCountSetting;
    Bitmap lastBitmap;
    URL url;
    URLConnection connection;
    InputStream inputStream;
    BufferedInputStream bufferedInput;
    ByteArrayBuffer byteBuffer;
    SimpleDateFormat dateFormat;
    String dateText;
    Date lastModifiedDate;
    private ImageView imageView;
    /**
     * Index shown by the next animation tick; startAnimation resets it to the first frame for the
     * stored count.
     */
    int animFrame = 1;
    String baseUrl = "http://203.0.113.10/INSAT/LIVEIMD/";
    String currentUrl;
    TextView footerText;
    File versionDir;
    private CountDownTimer animationTimer;
    uk.co.senab.photoview.PhotoViewAttacher photoAttacher;
    /**
     * Length in ms of one FrameAnimationTimer pass; tickInterval is the gap between frames within
     * that pass.
     */
    private long frameDelay;
    private long tickInterval;
    ProgressDialog downloadDialog;
    ProgressDialog checkDialog;
    /**
     * Value pushed to the download dialog at the start of each download.
     */
    private int progress = 0;
    private boolean refreshFlag = false;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Footer date last shown; the OK button of the no-update alert restores it.
     */
    String lastDateText = "";
    String downloadPreference;
    View rootView = null;
    /**
     * Files imageDir must hold after a full download, two per image (frame plus date), e.g. 6 for
     * three images.
     */
    int expectedFileCount;
    /**
     * Remote version from the latest check; isUpdateAvailable compares against it and saveVersion
     * writes it, so both need fetchRemoteVersion to have run first.
     */
    String pendingVersion;

    /**
     * Static, so shared by every instance; when it is 1, onCreateView starts the animation at
     * once.
     */
    static int sRefreshPending = 0;

    /**
     * Maps the image-count preference (stored as a string, default "3") to start indices, timings
     * and the expected file count. Every branch ends its run at index 28, the index read by the
     * fixed names SA_3h_28 and SA_3h_date_28. It must run before startDownload so the indices and
     * downloadedCount start fresh.
     */
    private void loadSettings() {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        imageCountSetting = Integer.parseInt(sharedPrefs.getString("prefDownloadImages", "3"));
        if (imageCountSetting == 3) {
            frameIndex = 26;
            dateIndex = 26;
            downloadedCount = 1;
            frameDelay = 3000;
            tickInterval = 900;
            expectedFileCount = 6;
            frameStep = 17;
        } else if (imageCountSetting == 6) {
            frameIndex = 23;
            dateIndex = 23;
            downloadedCount = 1;
            frameDelay = 6000;
            tickInterval = 900;
            expectedFileCount = 12;
            frameStep = 9;
        } else {
            frameIndex = 20;
            dateIndex = 20;
            downloadedCount = 1;
            frameDelay = 9000;
            tickInterval = 900;
            expectedFileCount = 18;
            frameStep = 6;
        }
    }

    /**
     * The refresh handler downloads only when this string equals "enabled" and otherwise shows it
     * in a toast.
     */
    private String readDownloadSetting() {
        return NetworkUtils.getNetworkStatus(getActivity());
    }

    /**
     * Reads the whole response into memory, then writes it to targetFileName in imageDir,
     * replacing any earlier file. Every failure is printed and swallowed, so callers see it only
     * when decoding the file afterwards fails.
     */
    private void downloadFile(String urlString, String targetFileName) {
        try {
            File file = new File(imageDir, targetFileName);
            url = new URL(urlString);
            connection = url.openConnection();

            inputStream = connection.getInputStream();
            bufferedInput = new BufferedInputStream(inputStream);
            // ByteArrayBuffer grows as bytes are appended; 50 is only its starting capacity.
            byteBuffer = new ByteArrayBuffer(50);
            int current;
            while ((current = bufferedInput.read()) != -1) {
                byteBuffer.append((byte) current);
            }

            // The file is opened only after the full body is read, so a read failure writes
            // nothing.
            FileOutputStream outputStream = new FileOutputStream(file);
            outputStream.write(byteBuffer.toByteArray());
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With no saved version.txt an update is always reported. Otherwise both strings are parsed as
     * ints and an update is reported only when the saved one is lower: saved 5, remote 7 gives
     * true; saved 7, remote 7 gives false. An empty or non-numeric string makes parseInt throw,
     * which checkVersion catches and reports as no update.
     */
    public boolean isUpdateAvailable() {
        boolean needsUpdate = true;
        File versionFile = new File(versionDir, "version.txt");
        if (versionFile.exists()) {
            String previousVersion = readFile(versionFile);
            String remoteVersion = pendingVersion;
            int localVersion = Integer.parseInt(previousVersion);
            int newVersion = Integer.parseInt(remoteVersion);

            if (localVersion >= newVersion) {
                needsUpdate = false;
            }
        }
        return needsUpdate;
    }

    /**
     * Reads only the first line of version.txt under baseUrl. A network error or empty response
     * keeps the default "0", which isUpdateAvailable never treats as newer than a saved version of
     * 0 or more.
     */
    public String fetchRemoteVersion() {
        String remoteVersion = "0";
        try {
            URL versionUrl = new URL(baseUrl + "/version.txt");
            BufferedReader reader = new BufferedReader(new InputStreamReader(versionUrl.openStream()));
            remoteVersion = reader.readLine();
            if (remoteVersion != null) {
                return remoteVersion;
            }
            reader.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return remoteVersion;
    }

    /**
     * Overwrites version.txt (append is false) with pendingVersion. Its one caller runs it only
     * after the directory holds the expected file count, so a partial download keeps the old
     * number and the next check tries again.
     */
    public void saveVersion() {
        try {
            File versionFile = new File(versionDir, "version.txt");
            FileOutputStream fos = new FileOutputStream(new File(versionFile.getAbsolutePath().toString()), false);
            OutputStreamWriter fw = new OutputStreamWriter(fos);

            // Writes the version that the check fetched rather than fetching it again on the
            // UI thread.
            String version = pendingVersion;
            fw.write(version);
            fw.close();
            fos.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at once; everything after the footer update runs from the tasks' callbacks.
     */
    public void startDownload() {
        updateDateLabel();
        new VersionCheckTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Settings and per-view state are reset each time the view is created, because the
        // fragment object can outlive its view.
        loadSettings();
        animFrame = 1;
        baseUrl = "http://203.0.113.10/INSAT/LIVEIMD/";
        progress = 0;
        refreshFlag = false;
        lastDateText = "";
        rootView = null;

        rootView = inflater.inflate(R.layout.tab_1, container, false);

        appContext = new ContextWrapper(getActivity().getApplicationContext());
        // getDir creates each directory if it is missing; imd must hold only images, as the code
        // counts every file in it to judge a download complete.
        imageDir = appContext.getDir("imd", Context.MODE_PRIVATE);
        versionDir = appContext.getDir("imdversion", Context.MODE_PRIVATE);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.secondary_text);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The status is read at swipe time; the decision runs 500 ms later on the UI
                // thread.
                downloadPreference = readDownloadSetting();
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (downloadPreference.equals("enabled")) {
                            loadSettings();
                            startDownload();
                            // The spinner stops as soon as the check starts; the progress dialogs
                            // take over from here.
                            swipeRefresh.setRefreshing(false);
                        } else {
                            Toast.makeText(getActivity(), "" + downloadPreference, Toast.LENGTH_SHORT).show();
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }, 500);
            }
        });

        footerText = (TextView) rootView.findViewById(R.id.footer);

        // Shows the saved index-28 pair. Missing files, as before any download, throw and are
        // ignored, and the branches below then set placeholders. Here imageView ends up on img2
        // and imageViewSecondary on img.
        try {
            File dateImageFile = new File(imageDir, "SA_3h_date_28.png");
            FileInputStream inputStreamDate = new FileInputStream(dateImageFile);
            bitmap = BitmapFactory.decodeStream(inputStreamDate);
            imageView = (ImageView) rootView.findViewById(R.id.img2);
            imageView.setImageBitmap(bitmap);

            File satImageFile = new File(imageDir, "SA_3h_28.png");
            FileInputStream inputStreamSat = new FileInputStream(satImageFile);
            bitmap = BitmapFactory.decodeStream(inputStreamSat);
            imageViewSecondary = (ImageView) rootView.findViewById(R.id.img);
            imageViewSecondary.setImageBitmap(bitmap);
        } catch (Exception e) {
            // Silent fail
        }

        if (imageDir.exists() && imageDir.isDirectory()) {
            int fileCount = imageDir.listFiles().length;
            // Starts the animation before the footer is set.
            if (sRefreshPending == 1) {
                startAnimation(fileCount);
            }

            // 6, 12 and 18 are the complete counts for 3, 6 and 9 images; the footer then shows
            // the directory's last-modified time.
            if (fileCount == 6 || fileCount == 12 || fileCount == 18) {
                long lastModifiedTime = imageDir.lastModified();
                lastModifiedDate = new Date(lastModifiedTime);
                dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
                dateText = dateFormat.format(lastModifiedDate);
                footerText.setText(String.valueOf(dateText));
                lastDateText = dateText;
            } else if (fileCount == 0) {
                footerText.setText(R.string.swd);
                imageView = (ImageView) rootView.findViewById(R.id.img);
                imageView.setImageResource(R.drawable.earth126);
                imageViewSecondary = (ImageView) rootView.findViewById(R.id.img2);
                imageViewSecondary.setImageResource(R.drawable.transparent);
            } else {
                footerText.setText(R.string.dfl);
                imageView = (ImageView) rootView.findViewById(R.id.img);
                imageView.setImageResource(R.drawable.earth126);
                imageViewSecondary = (ImageView) rootView.findViewById(R.id.img2);
                imageViewSecondary.setImageResource(R.drawable.transparent);
            }
        } else {
            footerText.setText(R.string.swd);
            imageView = (ImageView) rootView.findViewById(R.id.img);
            imageView.setImageResource(R.drawable.earth126);
            imageViewSecondary = (ImageView) rootView.findViewById(R.id.img2);
            imageViewSecondary.setImageResource(R.drawable.transparent);
        }

        // From here on imageView is img and imageViewSecondary is img2, whichever way the code
        // above left them.
        imageView = (ImageView) rootView.findViewById(R.id.img);
        imageViewSecondary = (ImageView) rootView.findViewById(R.id.img2);

        // Each click builds a new PhotoViewAttacher on the clicked view; see setupPhotoView.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupPhotoView((ImageView) v);
            }
        });

        playButton = (ImageButton) rootView.findViewById(R.id.pl);
        playButton.setVisibility(View.VISIBLE);

        stopButton = (ImageButton) rootView.findViewById(R.id.ps);
        stopButton.setVisibility(View.GONE);

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play starts only with a complete count; a partial directory shows a message
                // instead.
                if (imageDir.exists() && imageDir.isDirectory()) {
                    int fileCount = imageDir.listFiles().length;
                    if (fileCount == 6 || fileCount == 12 || fileCount == 18) {
                        playButton.setVisibility(View.GONE);
                        stopButton.setVisibility(View.VISIBLE);
                        footerText.setText(R.string.pam);
                        startAnimation(fileCount);
                    } else {
                        footerText.setText(R.string.nai);
                    }
                } else {
                    footerText.setText(R.string.nde);
                }
            }
        });

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopButton.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
                // onFinish replaces animationTimer on every pass, so this cancels the pass that is
                // running.
                animationTimer.cancel();
                updateDateLabel();
            }
        });

        imageViewSecondary.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes the touch. Swipe refresh stays disabled until the finger
                // lifts; ZoomStateListener also disables it while the image is zoomed.
                swipeRefresh.setEnabled(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL);
                return true;
            }
        });

        // The footer consumes its touches the same way as the date image.
        footerText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.setEnabled(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL);
                return true;
            }
        });

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the whole file as text in 1024-char chunks with the platform's default charset. If
     * opening or reading fails it returns "0" at once; an empty file gives "".
     */
    public String readFile(File file) {
        String fileContent = "";
        InputStreamReader inputStreamReader;
        try {
            FileInputStream fis = new FileInputStream(new File(file.getAbsolutePath().toString()));
            inputStreamReader = new InputStreamReader(fis);
            char[] inputBuffer = new char[1024];
            int charRead = 0;
            while ((charRead = inputStreamReader.read(inputBuffer)) > 0) {
                String readString = String.copyValueOf(inputBuffer, 0, charRead);
                fileContent = fileContent + readString;
            }
        } catch (Exception e) {
            fileContent = "0";
            e.printStackTrace();
            return fileContent;
        }
        // Close errors are printed and leave the returned text unchanged.
        try {
            inputStreamReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileContent;
    }

    /**
     * Same file-count checks as onCreateView, but the date uses the month-name pattern "dd MMM
     * yyyy", and an empty directory gets the partial-download message instead of its own.
     */
    public void updateDateLabel() {
        if (imageDir.exists() && imageDir.isDirectory()) {
            int fileCount = imageDir.listFiles().length;
            if (fileCount == 6 || fileCount == 12 || fileCount == 18) {
                long lastModifiedTime = imageDir.lastModified();
                lastModifiedDate = new Date(lastModifiedTime);
                dateFormat = new SimpleDateFormat("dd MMM yyyy hh:mm:ss a");
                dateText = dateFormat.format(lastModifiedDate);
                footerText.setText(String.valueOf(dateText));
                lastDateText = dateText;
            } else {
                footerText.setText(R.string.dfl);
                imageView = (ImageView) rootView.findViewById(R.id.img);
                imageView.setImageResource(R.drawable.earth126);
                imageViewSecondary = (ImageView) rootView.findViewById(R.id.img2);
                imageViewSecondary.setImageResource(R.drawable.transparent);
            }
        } else {
            footerText.setText(R.string.swd);
            imageView = (ImageView) rootView.findViewById(R.id.img);
            imageView.setImageResource(R.drawable.earth126);
            imageViewSecondary = (ImageView) rootView.findViewById(R.id.img2);
            imageViewSecondary.setImageResource(R.drawable.transparent);
        }
    }

    /**
     * Picks the first index and pass length from the number of files actually stored, not from the
     * settings, so a changed preference doesn't alter how an already stored set plays. 6 files
     * start at 26 with a 3000 ms pass, 12 at 23 with 6000 ms, and any other count at 20 with 9000
     * ms; ticks are always 900 ms apart.
     */
    public void startAnimation(int fileCount) {
        int firstFrame;
        if (fileCount == 6) {
            firstFrame = 26;
            frameDelay = 3000;
            tickInterval = 900;
        } else if (fileCount == 12) {
            firstFrame = 23;
            frameDelay = 6000;
            tickInterval = 900;
        } else {
            firstFrame = 20;
            frameDelay = 9000;
            tickInterval = 900;
        }

        // The first frame is kept apart from dateIndex, which the date-image download chain
        // reads, so a download during the animation keeps its indices.
        animFrame = firstFrame;
        animationTimer = new FrameAnimationTimer(frameDelay, tickInterval);
        // Each tick shows animFrame and advances it; onFinish calls back into this method, so the
        // loop runs until animationTimer is cancelled.
        animationTimer.start();
    }

    /**
     * Runs the version check off the UI thread behind an indeterminate dialog. On an update it
     * wipes imageDir and starts the frame chain; otherwise it shows an alert with R.string.nn.
     */
    private class VersionCheckTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Starts false, so an exception during the check counts as no update.
         */
        Boolean updateAvailable = false;

        @Override
        protected void onPreExecute() {
            checkDialog = new ProgressDialog(getActivity());
            checkDialog.setCanceledOnTouchOutside(false);
            checkDialog.setMessage(getActivity().getApplicationContext().getString(R.string.check));
            checkDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            checkDialog.setIndeterminate(true);
            checkDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return checkVersion(params);
        }

        protected Boolean checkVersion(String... params) {
            try {
                // Must come before isUpdateAvailable, which reads pendingVersion.
                pendingVersion = fetchRemoteVersion();
                updateAvailable = isUpdateAvailable();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return updateAvailable;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onVersionChecked(result);
        }

        protected void onVersionChecked(Boolean result) {
            if (result != null) {
                if (result) {
                    checkDialog.dismiss();

                    // Deleting everything first means the count check at the end of the date run
                    // sees only this download's files.
                    if (imageDir.exists()) {
                        File[] previousImages = imageDir.listFiles();
                        for (File image : previousImages) {
                            image.delete();
                        }
                    }

                    downloadDialog = new ProgressDialog(getActivity());
                    downloadDialog.setCanceledOnTouchOutside(false);
                    downloadDialog.setMessage(getActivity().getApplicationContext().getString(R.string.dwl));
                    footerText.setText(R.string.dwl);
                    downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    downloadDialog.setIndeterminate(true);
                    downloadDialog.show();
                    // Frames come first; FrameDownloadTask starts DateImageTask after the last
                    // frame.
                    new FrameDownloadTask().execute();
                } else {
                    checkDialog.dismiss();
                    footerText.setText(R.string.nn);
                    AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
                    alertBuilder.setCancelable(false);
                    alertBuilder.setMessage(R.string.nn);
                    alertBuilder.setCancelable(true);
                    alertBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK restores the date shown before the check.
                            footerText.setText(lastDateText);
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = alertBuilder.create();
                    alert.show();
                }
            } else {
                checkDialog.dismiss();
                Toast.makeText(getActivity(), String.valueOf(R.string.nn), Toast.LENGTH_SHORT).show();
                footerText.setText(R.string.nn);
            }
        }
    }

    /**
     * Fetches one date image per run, at dateIndex. Each completion starts the next task until
     * imageCountSetting images are in, then checks the total and finishes the download.
     */
    private class DateImageTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadDateImage(params);
        }

        protected Bitmap downloadDateImage(String... params) {
            try {
                currentUrl = baseUrl;
                // progress was already advanced by the callback that started this task.
                downloadDialog.setProgress(progress);
                // Remote names end in .jpg but are stored as .png; BitmapFactory decodes by
                // content, so the stored extension doesn't matter.
                currentUrl = currentUrl + "SA_3h_date_" + dateIndex + ".jpg";
                downloadFile(currentUrl, "SA_3h_date_" + dateIndex + ".png");
                FileInputStream inputStream = new FileInputStream(new File(imageDir, "SA_3h_date_" + dateIndex + ".png"));
                // The decoded bitmap serves only as a success signal for the callback and is not
                // shown.
                lastBitmap = BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return lastBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            onDateImageLoaded(bitmap);
        }

        protected void onDateImageLoaded(Bitmap result) {
            if (result != null) {
                imageViewSecondary = (ImageView) rootView.findViewById(R.id.img2);

                // With 3 images starting at 26, the callbacks see counts 1 and 2 and fetch 27 and
                // 28, then count 3 ends the run.
                if (downloadedCount < imageCountSetting) {
                    downloadDialog.setIndeterminate(false);
                    footerText.setText(R.string.dwl);
                    progress += frameStep;
                    dateIndex++;
                    // The counter is bumped after execute, but still on the UI thread before the
                    // new task can call back, so the next callback sees the new value.
                    new DateImageTask().execute();
                    downloadedCount++;
                } else {
                    if (downloadedCount == imageCountSetting) {
                        File[] downloadedFiles = imageDir.listFiles();
                        // The whole directory must match, e.g. 3 frames plus 3 date images make 6.
                        if (downloadedFiles.length == expectedFileCount) {
                            footerText.setText(R.string.suc);
                            try {
                                saveVersion();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // Shows the newest pair, index 28, which every setting ends on.
                                File finalDateImageFile = new File(imageDir, "SA_3h_date_28.png");
                                FileInputStream inputStreamDate = new FileInputStream(finalDateImageFile);
                                bitmap = BitmapFactory.decodeStream(inputStreamDate);
                                // Here imageView points at img2 and imageViewSecondary at img, the
                                // reverse of how the fields are used elsewhere. The image click
                                // handler zooms the view it was set on, whatever the field holds.
                                imageView = (ImageView) rootView.findViewById(R.id.img2);
                                imageView.setImageBitmap(bitmap);

                                File finalSatImageFile = new File(imageDir, "SA_3h_28.png");
                                FileInputStream inputStreamSat = new FileInputStream(finalSatImageFile);
                                bitmap = BitmapFactory.decodeStream(inputStreamSat);
                                imageViewSecondary = (ImageView) rootView.findViewById(R.id.img);
                                imageViewSecondary.setImageBitmap(bitmap);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // These are the stream fields left by the last downloadFile call.
                                try {
                                    inputStream.close();
                                    bufferedInput.close();
                                } catch (IOException ie) {
                                    ie.printStackTrace();
                                }
                            }
                        } else {
                            footerText.setText(R.string.err);
                            downloadedCount = 1;
                        }
                    } else {
                        footerText.setText(R.string.err);
                        downloadedCount = 1;
                    }

                    // The dialog closes and progress resets whether or not the count matched.
                    downloadDialog.dismiss();
                    progress = 0;
                }
            } else {
                // A null result ends the chain; the remaining indices are not fetched.
                downloadDialog.dismiss();
                Toast.makeText(getActivity(), R.string.err, Toast.LENGTH_SHORT).show();
                footerText.setText(R.string.err);
                downloadedCount = 1;
                progress = 0;
            }
        }
    }

    /**
     * Same chained pattern as DateImageTask, for satellite frames at frameIndex; after the last
     * frame it resets downloadedCount and starts the date run instead of finishing.
     */
    private class FrameDownloadTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadFrame(params);
        }

        protected Bitmap downloadFrame(String... params) {
            try {
                currentUrl = baseUrl;
                downloadDialog.setProgress(progress);
                currentUrl = currentUrl + "SA_3h" + frameIndex + ".jpg";
                downloadFile(currentUrl, "SA_3h_" + frameIndex + ".png");
                FileInputStream inputStream = new FileInputStream(new File(imageDir, "SA_3h_" + frameIndex + ".png"));
                lastBitmap = BitmapFactory.decodeStream(inputStream);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return lastBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            onFrameLoaded(bitmap);
        }

        protected void onFrameLoaded(Bitmap bitmap) {
            if (bitmap != null) {
                if (downloadedCount < imageCountSetting) {
                    footerText.setText(R.string.dwl);
                    downloadDialog.setIndeterminate(false);
                    progress += frameStep;
                    frameIndex++;
                    new FrameDownloadTask().execute();
                    downloadedCount++;
                } else if (downloadedCount == imageCountSetting) {
                    footerText.setText(R.string.dwl);
                    downloadedCount = 1;
                    new DateImageTask().execute();
                } else {
                    footerText.setText(R.string.err);
                    downloadedCount = 1;
                }
            } else {
                // frameIndex and downloadedCount stay as they are here; the next refresh resets
                // them through loadSettings.
                downloadDialog.dismiss();
                Toast.makeText(getActivity(), R.string.err, Toast.LENGTH_SHORT).show();
                footerText.setText(R.string.err);
                progress = 0;
            }
        }
    }

    /**
     * One animation pass: each tick shows the frame and date image at animFrame, and onFinish
     * starts the next pass.
     */
    public class FrameAnimationTimer extends CountDownTimer {
        public FrameAnimationTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish() {
            // startAnimation sets animFrame again, so the next pass restarts from the first frame
            // for a file count read afresh.
            animFrame = dateIndex;
            int fileCount = imageDir.listFiles().length;
            startAnimation(fileCount);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            try {
                File animImageFile = new File(imageDir, "SA_3h_" + animFrame + ".png");
                FileInputStream inputStreamSat = new FileInputStream(animImageFile);
                bitmap = BitmapFactory.decodeStream(inputStreamSat);
                imageView = (ImageView) rootView.findViewById(R.id.img);
                imageView.setImageBitmap(bitmap);

                File dateAnimImageFile = new File(imageDir, "SA_3h_date_" + animFrame + ".png");
                FileInputStream inputStreamDate = new FileInputStream(dateAnimImageFile);
                bitmap = BitmapFactory.decodeStream(inputStreamDate);
                imageViewSecondary = (ImageView) rootView.findViewById(R.id.img2);
                imageViewSecondary.setImageBitmap(bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            animFrame++;
        }
    }

    /**
     * Adds pinch zoom between 1x and 2x to the given view and replaces the attacher in
     * photoAttacher; ZoomStateListener reads that field, so it follows the latest attacher.
     */
    public void setupPhotoView(ImageView imageView) {
        photoAttacher = new uk.co.senab.photoview.PhotoViewAttacher(imageView);
        photoAttacher.setMaximumScale(2.0f);
        photoAttacher.setMinimumScale(1.0f);

        ZoomStateListener stateListener = new ZoomStateListener();
        photoAttacher.setOnMatrixChangeListener(stateListener);

        PhotoTapListener tapListener = new PhotoTapListener();
        photoAttacher.setOnViewTapListener(tapListener);
    }

    /**
     * The body is empty, so taps on the zoomable view do nothing.
     */
    private class PhotoTapListener implements uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener {
        @Override
        public void onViewTap(View view, float xNorm, float yNorm) {
        }
    }

    /**
     * Turns swipe refresh back on only when the scale exactly equals one of the two parsed
     * literals; any other scale, e.g. 1.5, turns it off.
     */
    private class ZoomStateListener implements uk.co.senab.photoview.PhotoViewAttacher.OnMatrixChangedListener {
        @Override
        public void onMatrixChanged(RectF rect) {
            if (photoAttacher != null) {
                float currentScale = photoAttacher.getScale();
                float defaultScale = Float.parseFloat("0.99999994");
                if (currentScale == defaultScale || photoAttacher.getScale() == Float.parseFloat("1.0")) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        }
    }
}
