/*
 * Shows three snow images cached in a private app directory and refreshes them from a server on
 * pull-to-refresh. A refresh checks network status, then VersionCheckTask reads the server's
 * version number into pendingVersion and compares it with the stored versionSnow.txt through
 * needsUpdate. When the server's number is newer, the cache is emptied and ImageDownloadTask
 * starts itself again after each success, using the shared imageIndex to fetch snow_1 to snow_3,
 * then shows the images and writes the version file last. updateFooter derives the footer text
 * from how many files the directory holds, so writing the version file after the images matters.
 * Tapping the first image makes it zoomable, and a zoom listener turns pull-to-refresh off while
 * it is zoomed.
 */
package com.fendelia.insat;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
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

import uk.co.senab.photoview.PhotoViewAttacher;

public class SnowFragment extends Fragment {

    PhotoViewAttacher zoomAttacher;
    TextView footer;
    Date lastModifiedDate;
    SimpleDateFormat dateFormat;
    String formattedDate;
    String serverStatus;
    ContextWrapper contextWrapper;
    File snowDir;
    File versionDir;
    private SwipeRefreshLayout swipeRefresh;
    Bitmap bitmap;
    ImageView snowImageOne;
    ImageView snowImageTwo;
    ImageView snowImageThree;
    Bitmap lastBitmap;
    ProgressDialog progressDialog;
    ProgressDialog checkDialog;
    String imageUrl;
    /**
     * Selects which of the three images the current ImageDownloadTask fetches; it runs from 1 to 3
     * and is reset to 1 when a download chain finishes or fails.
     */
    int imageIndex = 1;
    private int progress = 0;
    private boolean refreshing = false;
    /**
     * Holds the footer's last formatted date so the OK button of the no-update dialog can put it
     * back after the footer showed a status message.
     */
    String lastGoodText = "";
    /**
     * Version string read from the server by VersionCheckTask; needsUpdate compares against it and
     * saveRemoteVersion writes it once all images are in place.
     */
    String pendingVersion;
    View rootView = null;

    public SnowFragment() {
    }

    private String fetchServerStatus() {
        return NetworkUtils.getNetworkStatus(getActivity());
    }

    /**
     * Reads the whole response one byte at a time into a growable buffer, then writes it to
     * snowDir under the given name, replacing any file there. Failures are only printed, so the
     * caller finds out when it opens or decodes the file afterwards.
     */
    private void downloadFile(String url, String outputFileName) {
        try {

        File outputFile = new File(snowDir, outputFileName);
            URL u = new URL(url);
            URLConnection uc = u.openConnection();
            InputStream is = uc.getInputStream();
            BufferedInputStream inStream = new BufferedInputStream(is);
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;
            while ((current = inStream.read()) != -1) {
                baf.append((byte) current);
            }
            FileOutputStream fos = new FileOutputStream(outputFile);
            fos.write(baf.toByteArray());
            fos.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when no version file is stored, so a first run always downloads. Otherwise both
     * values are compared as integers: stored "5" and server "7" gives 5 >= 7 false, so true;
     * stored "7" and server "7" gives false. A non-numeric value throws NumberFormatException to
     * the caller.
     */
    public boolean needsUpdate() {
        File versionFile = new File(snowDir, "versionSnow.txt");
        String currentLS = "";
        String onlineLS = "0";
        if (versionFile.exists()) {
            currentLS = readVersion(versionFile);
            onlineLS = pendingVersion;
            if (Integer.parseInt(currentLS) >= Integer.parseInt(onlineLS)) return false;

        }
        return true;
    }

    /**
     * Returns the first line of the server's version file, or "0" if the request fails, so a
     * failed fetch with a stored version of 0 or more counts as up to date in needsUpdate.
     */
    public String fetchRemoteVersion() {
        BufferedReader reader = null;
        String version = "0";
        try {
            URL latestVersion = new URL("http://203.0.113.10/INSAT/LIVEIMD_SNOW/versionSnow.txt");
            reader = new BufferedReader(new InputStreamReader(latestVersion.openStream()));
            version = reader.readLine();
            return version;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return "0";
        } catch (IOException e) {
            e.printStackTrace();
            return "0";
        } finally {
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Overwrites versionSnow.txt with pendingVersion, since append is false. It is called only
     * from showResult after the three images passed the file count check, so the version file is
     * written last.
     */
    public void saveRemoteVersion() {
        try {

            File versionFile = new File(snowDir, "versionSnow.txt");
            FileOutputStream out = new FileOutputStream(
                    new File(versionFile.getAbsolutePath().toString()), false);
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(out);
            outputStreamWriter.write(pendingVersion);
            outputStreamWriter.close();
            out.flush();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Refreshes the footer first, then runs the version check, which may go on to the downloads;
     * both tasks report back on the main thread through onPostExecute.
     */
    public void startUpdate() {
        updateFooter();
        new VersionCheckTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // getDir creates the two private directories if they are absent; snowDir holds the three
        // images and the version file.
        rootView = inflater.inflate(R.layout.tab_2, container, false);
        contextWrapper = new ContextWrapper(getActivity().getApplicationContext());
        snowDir = contextWrapper.getDir("imdsnow", Context.MODE_PRIVATE);
        versionDir = contextWrapper.getDir("imdversion", Context.MODE_PRIVATE);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.secondary_text);
        // Network status is read at once and acted on 500 ms later on the thread that created the
        // Handler; only the status "enabled" starts an update, any other status is shown as a
        // toast, and both branches stop the refresh spinner.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                serverStatus = fetchServerStatus();
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (serverStatus.equals("enabled")) {
                            startUpdate();
                            swipeRefresh.setRefreshing(false);
                        } else {
                            Toast.makeText(getActivity(), "" + serverStatus, Toast.LENGTH_SHORT).show();
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                };
                handler.postDelayed(runnable, 500);
            }
        });
        footer = (TextView) rootView.findViewById(R.id.footer);
        // Cached images are shown with snow_2 in the first view, snow_1 in the second and snow_3
        // in the third; when a file is missing, as on a first run, the exception silently skips
        // the rest.
        try {
            File img = new File(snowDir, "snow_2.png");
            bitmap = BitmapFactory.decodeStream(new FileInputStream(img));
            snowImageOne = (ImageView) rootView.findViewById(R.id.img);
            snowImageOne.setImageBitmap(bitmap);
            img = new File(snowDir, "snow_1.png");
            bitmap = BitmapFactory.decodeStream(new FileInputStream(img));
            snowImageTwo = (ImageView) rootView.findViewById(R.id.img2);
            snowImageTwo.setImageBitmap(bitmap);
            img = new File(snowDir, "snow_3.png");
            bitmap = BitmapFactory.decodeStream(new FileInputStream(img));
            snowImageThree = (ImageView) rootView.findViewById(R.id.img3);
            snowImageThree.setImageBitmap(bitmap);
        } catch (Exception e) {
        }

        // Looked up again outside the try so the listeners below are attached even when decoding
        // stopped before a view was found.
        snowImageOne = (ImageView) rootView.findViewById(R.id.img);
        snowImageTwo = (ImageView) rootView.findViewById(R.id.img2);
        snowImageThree = (ImageView) rootView.findViewById(R.id.img3);

        snowImageOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setupZoom(snowImageOne);
            }
        });

        // Consuming touches on img3, img2 and the footer turns pull-to-refresh off until the
        // finger lifts; ZoomStateListener also turns it off while the zoomable image is zoomed.
        snowImageThree.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.setEnabled(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL);
                return true;
            }
        });
        snowImageTwo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.setEnabled(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL);
                return true;
            }
        });
        footer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.setEnabled(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL);
                return true;
            }
        });

        // Sets the footer from the cache state, so a first run without files shows the
        // placeholder.
        updateFooter();
        return rootView;
    }


    /**
     * Reads the whole file in 1024-character chunks and returns its text unchanged, or "0" if it
     * cannot be read.
     */
    public String readVersion(File version) {
        FileInputStream in = null;
        InputStreamReader inputStreamReader = null;
        String ret = "0";
        try {
            in = new FileInputStream(new File(version.getAbsolutePath().toString()));
            inputStreamReader = new InputStreamReader(in);
            char[] inputBuffer = new char[1024];
            String str2 = "";
            int charRead;
            while (0 < (charRead = inputStreamReader.read(inputBuffer))) {
                String readstring = String.copyValueOf(inputBuffer, 0, charRead);
                str2 += readstring;
            }
            ret = str2;
        } catch (Exception e) {
            ret = "0";
            e.printStackTrace();
        } finally {
            try {
                inputStreamReader.close();
            } catch (Exception e) {
            }
        }

        return ret;
    }

    /**
     * Chooses the footer from the number of files in snowDir: 3 (images only) or 4 (images plus
     * version file) shows the directory's last-modified time as day/month/year with a 12-hour
     * clock and AM/PM marker, 0 shows the swd text and a placeholder image, and any other count
     * shows dfl.
     */
    public void updateFooter() {
        if (snowDir.exists() && snowDir.isDirectory()) {
            int size = snowDir.listFiles().length;
            if (size == 3 || size == 4) {
                long lastModified = snowDir.lastModified();
                lastModifiedDate = new Date(lastModified);
                dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
                formattedDate = dateFormat.format(lastModifiedDate);
                footer.setText(String.valueOf(formattedDate));
                lastGoodText = formattedDate;
            } else if (size == 0) {
                footer.setText(R.string.swd);
                snowImageTwo = (ImageView) rootView.findViewById(R.id.img);
                snowImageTwo.setImageResource(R.drawable.earth126);
            } else {
                footer.setText(R.string.dfl);
            }
        } else {
            footer.setText(R.string.swd);
            snowImageTwo = (ImageView) rootView.findViewById(R.id.img);
            snowImageTwo.setImageResource(R.drawable.earth126);
        }
    }


    /**
     * A new attacher is created on each click.
     */
    public void setupZoom(ImageView image) {
        // Zoom is limited to between 1x and 2x; the matrix listener toggles pull-to-refresh and
        // the tap listener does nothing.
        zoomAttacher = new PhotoViewAttacher(image);
        zoomAttacher.setMaximumScale(2.0f);
        zoomAttacher.setMinimumScale(1.0f);
        final ZoomStateListener swipeMonitor = new ZoomStateListener();
        zoomAttacher.setOnMatrixChangeListener(swipeMonitor);
        final ViewTapListener scrollMonitor = new ViewTapListener();
        zoomAttacher.setOnViewTapListener(scrollMonitor);

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only delegates to the superclass; no item is handled here.
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every change of the display matrix and reads the scale from the most recently
     * created attacher.
     */
    private class ZoomStateListener implements PhotoViewAttacher.OnMatrixChangedListener {
        @Override
        public void onMatrixChanged(RectF rect) {
            if (zoomAttacher != null) {
                // pull-to-refresh is only allowed while the image is not zoomed in
                if (zoomAttacher.getScale() == Float.parseFloat("0.99999994")
                        || zoomAttacher.getScale() == Float.parseFloat("1.0")) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        }
    }

    private class ViewTapListener implements PhotoViewAttacher.OnViewTapListener {
        @Override
        public void onViewTap(View view, float x, float y) {
        }
    }

    /**
     * Downloads one image per task, chosen by imageIndex: the server's .jpg is saved as snow_N.png
     * and decoded to check it. The result in lastBitmap is null when the download, the file open
     * or the decode failed.
     */
    private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            try {
                imageUrl = "http://203.0.113.10/INSAT/LIVEIMD_SNOW/";
                    imageUrl = imageUrl + "snow_" + imageIndex + ".jpg";
                    downloadFile(imageUrl, "snow_" + imageIndex + ".png");
                lastBitmap = BitmapFactory.decodeStream(new FileInputStream(new File(snowDir, "snow_" + imageIndex + ".png")));

            } catch (Exception e) {
                e.printStackTrace();
                lastBitmap = null;
            }
            return lastBitmap;
        }

        /**
         * Tasks run one after another: while imageIndex is below 3, the index is advanced and
         * another task started; a failed step returns null. Images are shown, the version saved
         * and the dialog closed only when exactly 3 files are present, before saveRemoteVersion
         * adds the fourth.
         */
        protected void showResult(Bitmap result) {
            if (result != null) {
                if (imageIndex < 3) {
                    // Switches the dialog style before starting the next task; for example after
                    // snow_1 succeeds, imageIndex becomes 2 and snow_2 is fetched.
                    progressDialog.setIndeterminate(false);
                    progressDialog.setProgressStyle(3);
                    imageIndex = imageIndex + 1;
                    new ImageDownloadTask().execute();

                } else {
                    // After the three downloads the count is 3, since showCheckResult emptied the
                    // directory before the chain began.
                    if ((snowDir.listFiles()).length == 3) {
                        try {
                            File img = new File(snowDir, "snow_2.png");
                            bitmap = BitmapFactory.decodeStream(new FileInputStream(img));
                            snowImageOne = (ImageView) rootView.findViewById(R.id.img);
                            snowImageOne.setImageBitmap(bitmap);
                            img = new File(snowDir, "snow_1.png");
                            bitmap = BitmapFactory.decodeStream(new FileInputStream(img));
                            snowImageTwo = (ImageView) rootView.findViewById(R.id.img2);
                            snowImageTwo.setImageBitmap(bitmap);
                            img = new File(snowDir, "snow_3.png");
                            bitmap = BitmapFactory.decodeStream(new FileInputStream(img));
                            snowImageThree = (ImageView) rootView.findViewById(R.id.img3);
                            snowImageThree.setImageBitmap(bitmap);

                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                        // updateFooter then replaces this text with the directory date, because 3
                        // files are present; the toast still reports success.
                        footer.setText(R.string.suc);
                        imageIndex = 1;
                        updateFooter();
                        Toast.makeText(getActivity(), R.string.suc, Toast.LENGTH_SHORT).show();
                        try {
                            // Adds the fourth file, a count that updateFooter also accepts for
                            // showing the date.
                            saveRemoteVersion();
                        } catch (Exception e) {

                            e.printStackTrace();
                        }
                        progress = 100;
                        progressDialog.dismiss();
                        progress = 0;
                    }
                }

            } else {
                // A failed step ends the chain: the dialog closes, the footer shows an error and
                // imageIndex resets so the next refresh starts at snow_1. No version file is
                // stored, so the next check downloads again.
                progressDialog.dismiss();
                Toast.makeText(getActivity(), R.string.nn, Toast.LENGTH_SHORT).show();
                footer.setText(R.string.err);
                imageIndex = 1;
                progress = 0;
            }

        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showResult(result);
        }

    }

    /**
     * Shows a spinner while the server version is fetched and compared; updateNeeded starts false,
     * so if needsUpdate throws, the task reports that no update is needed.
     */
    private class VersionCheckTask extends AsyncTask<String, Void, Boolean> {
        Boolean updateNeeded = false;

        @Override
        protected void onPreExecute() {
            checkDialog = new ProgressDialog(getActivity());
            checkDialog.setCanceledOnTouchOutside(false);
            checkDialog.setMessage(getActivity().getApplicationContext().getString(R.string.check));
            checkDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            checkDialog.setIndeterminate(true);
            checkDialog.show();
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            try {
                pendingVersion = fetchRemoteVersion();
                updateNeeded = needsUpdate();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return updateNeeded;
        }

        protected void showCheckResult(Boolean result) {
            if (result != null) {
                if (result) {
                    checkDialog.dismiss();
                    // Deleting every file, the version file included, leaves exactly 3 files for
                    // the count check after the downloads, and an interrupted download leaves no
                    // stored version, which forces a full download next time.
                    if (snowDir.exists()) {
                        final File[] files = snowDir.listFiles();
                        for (File file : files) {
                            file.delete();
                        }
                    }
                    footer.setText(R.string.dwl);
                    progressDialog = new ProgressDialog(getActivity());
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setMessage(getActivity().getApplicationContext().getString(R.string.dwl));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setProgress(progress);
                    progressDialog.setIndeterminate(true);
                    progressDialog.show();
                    footer.setText(R.string.dwl);
                    imageIndex = 1;
                    new ImageDownloadTask().execute();
                } else {
                    checkDialog.dismiss();
                    footer.setText(R.string.nn);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setMessage(R.string.nn);
                    // This later call wins over setCancelable(false), so the dialog can be
                    // dismissed without pressing OK.
                    builder.setCancelable(true);
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Replaces the nn status text with the date shown before the
                                    // check.
                                    footer.setText(lastGoodText);
                                    dialog.cancel();
                                }
                            });
                    AlertDialog updateDialog = builder.create();
                    updateDialog.show();
                }
            } else {
                checkDialog.dismiss();
                Toast.makeText(getActivity(), R.string.nn, Toast.LENGTH_SHORT).show();
                footer.setText(R.string.err);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            showCheckResult(result);
        }

    }
}
