/*
 * Shows three smoke images cached in a private app directory and refreshes them from a fixed
 * server when that server announces a higher version number. A swipe-to-refresh gesture checks
 * connectivity, then runs VersionCheckTask, which fetches the remote version and compares it with
 * the saved version.txt. If the remote number is higher, the cached files are deleted and
 * ImageDownloadTask runs three times in a chain, once for each index 1, 2 and 3. After the third
 * image, the views and footer are refreshed and the new version is written. The fields
 * pendingVersion, imageIndex and smokeDir carry state between these background and UI-thread
 * steps.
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

public class SmokeFragment extends Fragment {

    /**
     * Holds smoke_1.png to smoke_3.png and, once a download chain succeeds, version.txt;
     * refreshView counts its files to pick the footer text.
     */
    File smokeDir;
    Date lastModifiedDate;
    SimpleDateFormat dateFormat;
    String formattedDate;
    ImageView imageOne,imageTwo,imageThree;
    Bitmap bitmap;
    ContextWrapper contextWrapper;
    TextView footerText;
    View rootView = null;
    ProgressDialog downloadDialog,checkDialog;
    /**
     * The last date shown in the footer; the "no update" alert puts it back when dismissed.
     */
    String lastText = "";
    private int progress = 0;
    File versionDir;
    String savedText = null;
    /**
     * Set on a background thread by checkVersion, then read by isUpdateAvailable, and written to
     * disk by saveRemoteVersion only after all three images have loaded.
     */
    String pendingVersion;

    String status;
    private boolean loading = false;
    /**
     * Shared with ScaleWatcher, which reads the current scale from whichever attacher was created
     * last.
     */
    PhotoViewAttacher attacher;
    Bitmap smokeBitmap;
    /**
     * The image number (1 to 3) that the next ImageDownloadTask fetches; the chained tasks
     * increment it, and both the success and failure endings reset it to 1.
     */
    String imageUrl;int imageIndex = 1;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * The swipe handler only compares this against "enabled"; any other value is shown to the user
     * as a toast.
     */
    private String getConnectionStatus(){
        return NetworkUtils.getNetworkStatus(getActivity());

    }

    /**
     * Reads the whole response one byte at a time into a growable buffer (50 bytes at first), then
     * writes it to smokeDir in one go, replacing any file of that name. Errors are printed and
     * swallowed, so a failed download leaves no new file; the caller finds this out when it tries
     * to decode the file.
     */
    private void downloadFile(String url, String outputFileName) {
        try {
            URL u = new URL(url);

            File outputFile = new File(smokeDir, outputFileName);

            URLConnection uc = u.openConnection();
            InputStream raw = uc.getInputStream();
            InputStream in = new BufferedInputStream(raw);

            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;
            while ((current = in.read()) != -1) {
                baf.append((byte) current);
            }


            // The stream is opened without append, so an existing file of the same name is
            // truncated.
            FileOutputStream fos = new FileOutputStream(outputFile);
            fos.write(baf.toByteArray());
            fos.close();



        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    /**
     * True when no version.txt exists yet, so a first run always downloads. Otherwise the stored
     * and remote numbers are compared as integers: stored "5" and remote "6" gives 5 >= 6 false,
     * so the result stays true. A parse failure throws to the caller instead of returning.
     */
    public boolean isUpdateAvailable(){
        boolean result = true;

        File f = new File(smokeDir, "version.txt");
        if(f.exists()) {
            // readVersion returns the whole file content; saveRemoteVersion writes the number with
            // no newline, so the content parses as it stands.
            int currentVersionNumber = Integer.parseInt(readVersion(f));
            int newVersionNumber =  Integer.parseInt(pendingVersion);

            if(currentVersionNumber >= newVersionNumber) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Returns the first line of the remote version file, "0" if the URL cannot be read, or null at
     * once if the response has no line at all.
     */
    public String fetchRemoteVersion(){
        String remoteVersion = "0";
        BufferedReader reader = null;

        try {
            URL url = new URL("http://203.0.113.10/INSAT/LIVEIMD_SMOKE/version.txt");
            reader = new BufferedReader(new InputStreamReader(url.openStream()));
            remoteVersion = reader.readLine();
            if (remoteVersion == null) {
                return remoteVersion;
            }
            try {
                reader.close();
            } catch (Exception e) {
            }

        } catch (MalformedURLException e) {
            e.printStackTrace();

        } catch (IOException e) {
            e.printStackTrace();

        }
        finally {
            try {
                reader.close();
            } catch (Exception e) {
            }
        }
        return remoteVersion;
    }


    /**
     * Overwrites version.txt with pendingVersion. Once this file exists, smokeDir holds four
     * files, which refreshView also accepts as a complete set.
     */
    public void saveRemoteVersion() {
        try {
            File f = new File(smokeDir, "version.txt");

            OutputStreamWriter outputStreamWriter = null;
            FileOutputStream fos = new FileOutputStream(new File(f.getAbsolutePath().toString()), false);
            outputStreamWriter = new OutputStreamWriter(fos);
            outputStreamWriter.write(pendingVersion);

            outputStreamWriter.close();
            fos.flush();


        }

        catch (Exception e) {

            e.printStackTrace();


        }
    }

    /**
     * Updates the footer from the current cache before the asynchronous check starts, so the
     * footer shows the cached date while the spinner is up.
     */
    public void startCheck(){

        refreshView();

        new VersionCheckTask().execute(new String[0]);

    }

    /**
     * Builds the tab, makes sure the private directories exist, and shows whatever images are
     * already cached. getDir creates a directory that is missing. A single try covers all three
     * image loads, so if smoke_2.png is missing, smoke_1 and smoke_3 are not shown either. The
     * views are looked up again after the try so that the listeners still get attached when the
     * try exits early.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(
                R.layout.tab_2, container, false);

        contextWrapper = new ContextWrapper(getActivity().getApplicationContext());
        smokeDir = contextWrapper.getDir("smoke", Context.MODE_PRIVATE);

        versionDir = contextWrapper.getDir("imdversion", Context.MODE_PRIVATE);
        swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.secondary_text);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The network status is read when the gesture fires; the 500 ms delay only
                // postpones acting on it, and the spinner is stopped in both branches.
                status = getConnectionStatus();
                new Handler().postDelayed(new Runnable() {

                    @Override public void run() {

                        if(status.equals("enabled")) {
                            startCheck();

                            swipeRefresh.setRefreshing(false);
                        } else {
                            Toast.makeText(getActivity(), "" +status, Toast.LENGTH_SHORT).show();
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }, 500);
            }
        });


        footerText = (TextView) rootView.findViewById(R.id.footer);

        // The mapping is fixed: the view with id img shows smoke_2, img2 shows smoke_1, and img3
        // shows smoke_3. onImageDownloaded repeats this mapping.
        try {
            File f = new File(smokeDir, "smoke_2.png");
            bitmap = BitmapFactory.decodeStream(new FileInputStream(f));
            imageOne = (ImageView) rootView.findViewById(R.id.img);
            imageOne.setImageBitmap(bitmap);



            File f2 = new File(smokeDir, "smoke_1.png");
            bitmap = BitmapFactory.decodeStream(new FileInputStream(f2));
            imageTwo = (ImageView) rootView.findViewById(R.id.img2);
            imageTwo.setImageBitmap(bitmap);



            File f3 = new File(smokeDir, "smoke_3.png");
            bitmap = BitmapFactory.decodeStream(new FileInputStream(f3));
            imageThree = (ImageView) rootView.findViewById(R.id.img3);
            imageThree.setImageBitmap(bitmap);

        } catch (Exception e) {
            e.printStackTrace();
        }

        imageOne = (ImageView)rootView.findViewById(R.id.img);
        imageTwo = (ImageView)rootView.findViewById(R.id.img2);
        imageThree = (ImageView)rootView.findViewById(R.id.img3);

        // Each tap creates a new zoom attacher for the first image and replaces the one
        // ScaleWatcher reads.
        imageOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View imageView) {

                attachZoom(imageOne);



            }
        });

        // Returning true consumes every touch. Swipe-to-refresh is off while a finger is down and
        // comes back on when it lifts; ScaleWatcher also turns it off while the image is zoomed.
        imageThree.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View imageThree, MotionEvent event) {
                swipeRefresh.setEnabled(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL);
                return true;
            }
        });

        imageTwo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View imageTwo, MotionEvent event) {
                swipeRefresh.setEnabled(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL);
                return true;
            }
        });

        footerText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View footerText, MotionEvent event) {
                swipeRefresh.setEnabled(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL);
                return true;
            }
        });

        refreshView();

        return rootView;
    }


    /**
     * Concatenates the file's characters in 1024-char chunks and returns them unchanged, so an
     * empty file gives "" and a missing or unreadable file gives "0".
     */
    public String readVersion(File f){
        String result = "0";
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        try {

            inputStream = new FileInputStream(new File(f.getAbsolutePath().toString()));
            inputStreamReader = new InputStreamReader(inputStream);
            char[] inputBuffer = new char[1024];
            result = "";
            int charRead;

            // read returns -1 at end of stream, which ends the loop; it can also end on a
            // 0-character read.
            while ((charRead = inputStreamReader.read(inputBuffer)) > 0) {
                String readstring = String.copyValueOf(inputBuffer, 0, charRead);
                result += readstring;
            }
            try {
                inputStreamReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            result = "0";
            e.printStackTrace();
        } finally {
            try {
                inputStreamReader.close();
            } catch (Exception e) {
            }
        }
        return result;
    }


    /**
     * A single step in the download chain. The network and file work runs in doInBackground on a
     * worker thread, and onPostExecute runs on the UI thread, where it either starts the next step
     * or finishes the chain.
     */
    private class ImageDownloadTask extends AsyncTask {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return downloadImage((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onImageDownloaded((Bitmap) result);
        }

        /**
         * The arguments are ignored; the image to fetch comes from the shared imageIndex field.
         */
        protected Bitmap downloadImage(String... imageParams) {
            try {
                imageUrl = "http://203.0.113.10/INSAT/LIVEIMD_SMOKE/";
                // Remote JPEG 3D_smoke_N.jpg is stored as smoke_N.png; BitmapFactory decodes by
                // content, so the extension does not affect decoding.
                imageUrl += "3D_smoke_" + imageIndex + ".jpg";
                downloadFile(imageUrl, "smoke_" + imageIndex + ".png");

                // A missing file throws FileNotFoundException, and the catch turns it into null.
                // If the data cannot be decoded, decodeStream itself returns null. Either way,
                // onImageDownloaded takes the failure path.
                smokeBitmap = BitmapFactory.decodeStream(new FileInputStream(new File(smokeDir, "smoke_" + imageIndex + ".png")));


            } catch (Exception e) {
                e.printStackTrace();
                smokeBitmap = null;
            }
            // A failed step returns null, not the bitmap left in the field by the previous
            // step.
            return smokeBitmap;
        }

        /**
         * Runs on the UI thread. A non-null image at index 1 or 2 advances the index and starts
         * the next task. At index 3 the chain finishes, and any null result ends it with an error.
         */
        protected void onImageDownloaded(Bitmap image) {
            if (image != null) {
                // Indices 1, 2 and 3 each get one download task, chained from the previous task's
                // result. An index of 3 means the chain has finished.
                if (imageIndex < 3) {
                    downloadDialog.setIndeterminate(false);
                    downloadDialog.setProgressStyle(3);
                    imageIndex += 1;
                    new ImageDownloadTask().execute(new String[0]);
                } else {
                    // The views, footer and version file are only updated when the directory holds
                    // exactly the three images, as it should after the deletion in
                    // onVersionChecked.
                    if (smokeDir.listFiles().length == 3) {
                        try {
                            File f = new File(smokeDir, "smoke_2.png");
                            bitmap = BitmapFactory.decodeStream(new FileInputStream(f));
                            imageOne = (ImageView) rootView.findViewById(R.id.img);
                            imageOne.setImageBitmap(bitmap);



                            File f2 = new File(smokeDir, "smoke_1.png");
                            bitmap = BitmapFactory.decodeStream(new FileInputStream(f2));
                            imageTwo = (ImageView) rootView.findViewById(R.id.img2);
                            imageTwo.setImageBitmap(bitmap);



                            File f3 = new File(smokeDir, "smoke_3.png");
                            bitmap = BitmapFactory.decodeStream(new FileInputStream(f3));
                            imageThree = (ImageView) rootView.findViewById(R.id.img3);
                            imageThree.setImageBitmap(bitmap);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // refreshView then replaces this success text with the directory's
                        // modification date, since the directory now holds three files.
                        footerText.setText(R.string.suc);
                        imageIndex = 1;
                        refreshView();
                        Toast.makeText(getActivity(), R.string.suc, Toast.LENGTH_SHORT).show();
                        try {
                            // Runs after refreshView, so refreshView counts three files here; from
                            // the next call on it counts four, including version.txt.
                            saveRemoteVersion();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // progress is only read when a download dialog is built, so leaving it at
                        // 0 means the next dialog starts from zero.
                        progress = 100;
                        downloadDialog.dismiss();
                        progress = 0;
                    }
                }
            } else {
                // Resetting imageIndex lets the next refresh start again from image 1. Images
                // fetched before the failure stay in smokeDir, so refreshView will report a
                // partial set.
                downloadDialog.dismiss();
                Toast.makeText(getActivity(), R.string.nn, Toast.LENGTH_SHORT).show();

                footerText.setText(R.string.err);

                imageIndex = 1;
                progress = 0;
            }
        }
    }

    /**
     * Chooses the footer from the number of files in smokeDir. Three or four files show the
     * directory's last-modified time. None shows the placeholder message and draws the placeholder
     * image into the view with id img. One or two files, a partial set, show a different message.
     */
    public void refreshView() {

        if (!smokeDir.exists() || !smokeDir.isDirectory()) {
            footerText.setText(R.string.swd);
            imageTwo = (ImageView) rootView.findViewById(R.id.img);
            imageTwo.setImageResource(R.drawable.earth126);

        } else {
            int size;
            if ((size = smokeDir.listFiles().length) == 3 || size == 4) {
                // The directory's modification time changes when entries are added or removed, so
                // it dates the last download rather than any single image.
                long lastModified = smokeDir.lastModified();
                lastModifiedDate = new Date(lastModified);
                dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
                formattedDate = dateFormat.format(lastModifiedDate);
                footerText.setText(String.valueOf(formattedDate));
                lastText = formattedDate;

            } else if(size == 0){

                footerText.setText(R.string.swd);
                imageTwo = (ImageView) rootView.findViewById(R.id.img);
                imageTwo.setImageResource(R.drawable.earth126);

            } else{

                // Reached for one or two files, for example when a download chain stopped after
                // the first image.
                footerText.setText(R.string.dfl);

            }
        }
    }

    /**
     * Shows a spinner while a background step fetches the remote version and compares it with the
     * saved one. onVersionChecked then starts the download chain or tells the user there is
     * nothing new.
     */
    private class VersionCheckTask extends AsyncTask {
        /**
         * Starts as false and keeps that value if fetching or parsing throws, so a failed check is
         * reported as "no update" rather than as an error.
         */
        Boolean cachedResult = false;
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
        protected Object doInBackground(Object[] params) {
            return checkVersion((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onVersionChecked((Boolean) result);
        }

        /**
         * The order matters: pendingVersion must be fetched before isUpdateAvailable reads it.
         */
        protected Boolean checkVersion(String... versionParams) {

            try {
                pendingVersion = fetchRemoteVersion();
                cachedResult = isUpdateAvailable();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return cachedResult;
        }

        /**
         * When an update is available, every cached file, including version.txt, is deleted before
         * the chain starts. This way the three-file count in onImageDownloaded only counts new
         * images, and an interrupted chain is treated as needing a download next time.
         */
        protected void onVersionChecked(Boolean updateAvailable) {
            if (updateAvailable != null) {
                if (updateAvailable) {
                    checkDialog.dismiss();

                    if(smokeDir.exists()) {

                        for (File file : smokeDir.listFiles()) {
                            file.delete();
                        }
                    }

                    footerText.setText(R.string.dwl);
                    downloadDialog = new ProgressDialog(getActivity());
                    downloadDialog.setCanceledOnTouchOutside(false);
                    downloadDialog.setMessage(getActivity().getApplicationContext().getString(R.string.dwl));
                    downloadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    downloadDialog.setProgress(progress);
                    downloadDialog.setIndeterminate(true);
                    downloadDialog.show();

                    footerText.setText(R.string.dwl);
                    // imageIndex is reset before execute, so the first step reads 1 whenever its
                    // background thread runs.
                    imageIndex = 1;
                    new ImageDownloadTask().execute(new String[0]);

                } else {
                    checkDialog.dismiss();
                    footerText.setText(R.string.nn);
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    builder.setCancelable(false);
                    builder.setMessage(R.string.nn);
                    builder.setCancelable(true);
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Puts back the date that was shown before the check replaced
                                    // it with the "no update" text.
                                    footerText.setText(lastText);
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                }
            } else {
                checkDialog.dismiss();
                Toast.makeText(getActivity(), R.string.nn, Toast.LENGTH_SHORT).show();

                footerText.setText(R.string.err);
            }
            return;
        }
    }

    /**
     * Allows zoom on the image between 1x and 2x. ScaleWatcher ties swipe-to-refresh to the zoom
     * level, and TapListener receives taps on the image.
     */
    public void attachZoom(ImageView imageView) {

        attacher = new PhotoViewAttacher(imageView);

        attacher.setMaximumScale(2.0f);
        attacher.setMinimumScale(1.0f);

        PhotoViewAttacher.OnMatrixChangedListener scaleWatcher = new ScaleWatcher();
        attacher.setOnMatrixChangeListener(scaleWatcher);

        PhotoViewAttacher.OnViewTapListener tapListener = new TapListener();
        attacher.setOnViewTapListener(tapListener);

    }

    /**
     * The item id is read, but every item is handled by the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    // Swipe-to-refresh is only allowed while the image is not zoomed in
    private class ScaleWatcher implements PhotoViewAttacher.OnMatrixChangedListener {

        @Override
        public void onMatrixChanged(RectF rect) {
            if (attacher != null) {
                // 0.99999994 is the float just below 1.0; accepting it as well as 1.0 treats a
                // scale that rounds just short of 1.0 as not zoomed.
                if (attacher.getScale() == Float.parseFloat("0.99999994") || attacher.getScale() == Float.parseFloat("1.0")) {
                    swipeRefresh.setEnabled(true);
                } else {

                    swipeRefresh.setEnabled(false);
                }
            }
        }
    }

    /**
     * Taps on a zoomable image reach this listener, and nothing is done with them.
     */
    private class TapListener implements PhotoViewAttacher.OnViewTapListener {

        @Override
        public void onViewTap(View view, float x, float y) {

        }
    }
}
