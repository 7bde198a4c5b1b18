/*
 * Shows two locally cached satellite images in a tab, refreshes them from a remote server when the
 * user pulls down, and reports the status in a footer. A pull-down, after a half-second delay and
 * a connection check, runs VersionCheckTask, which compares a remote version number with the one
 * stored beside the images. If the remote one is newer, the image directory is emptied and
 * ImageDownloadTask fetches three images, one task per image, then records the new version. Fields
 * carry state between these steps: pendingVersion holds the fetched version until it is saved,
 * imageIndex picks the image to fetch, and rootView and footerText must be set by onCreateView
 * before any refresh runs. Tapping the first image makes it zoomable, and the touch and zoom
 * listeners switch swipe-to-refresh off so gestures on the images do not start a refresh.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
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
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.util.ByteArrayBuffer;

import uk.co.senab.photoview.PhotoViewAttacher;

public class SatelliteImageFragment4 extends Fragment {

    TextView footerText;
    Date lastModifiedDate;
    SimpleDateFormat dateFormat;
    String lastModifiedText;
    String connectionStatus;

    ContextWrapper contextWrapper;
    /**
     * imageDir holds the three downloaded images plus the stored version file. introDir gets a
     * marker file once the first-run intro has been shown.
     */
    File imageDir, versionDir, introDir;

    private SwipeRefreshLayout swipeRefresh;
    ImageView imageView1, imageView2;
    String imageUrl;
    Bitmap bitmap, downloadedBitmap;
    /**
     * Index from 1 to 3 of the image the next ImageDownloadTask fetches. It is reset to 1 after a
     * full set or after a failure, so the next refresh starts from the first image.
     */
    int imageIndex = 1;
    ProgressDialog downloadDialog, checkDialog;
    private int progress = 0;
    private boolean isRefreshing = false;
    PhotoViewAttacher attacher;

    /**
     * Footer timestamp from the last successful updateFooter. It is put back in the footer when
     * the "no new images" dialog is dismissed.
     */
    String lastUpdateText = "";
    /**
     * Version string read from the server by the check task. isUpdateAvailable compares it with
     * the stored version, and saveVersion writes it once the images are in.
     */
    String pendingVersion;
    /**
     * Assigned in onCreateView. updateFooter and the download callbacks look views up through it,
     * so they must not run before the view exists.
     */
    View rootView = null;

    /**
     * Reads the whole response one byte at a time into a growable buffer that starts at 50 bytes,
     * then writes it to imageDir under fileName in a single write. Errors are printed and
     * swallowed, so the caller learns of a failure only because no file appears. The local name
     * only names the file; BitmapFactory decodes from the content, not the extension.
     */
    private void downloadFile(String url, String fileName) {
        try {
            File file = new File(imageDir, fileName);
            URL u = new URL(url);
            InputStream is = u.openConnection().getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;
            while (! ((current = bis.read()) == -1) ) {
                baf.append((byte) current);
            }
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(baf.toByteArray());
            fos.close();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The directory's modification time changes whenever entries are added or removed, so it
     * serves as the time of the last download. Reads rootView and footerText, so it must run after
     * onCreateView has set them.
     */
    public void updateFooter() {
        if (imageDir.exists() && imageDir.isDirectory()) {
            int numberOfFiles = imageDir.listFiles().length;
            // A full set is three images (vis_1 to vis_3). saveVersion adds the version file after
            // the images arrive, so a complete directory has 3 files just after download and 4
            // afterwards. Any other nonzero count means a partial set.
            if ( (numberOfFiles == 3) || (numberOfFiles == 4) ) {
                long millis = imageDir.lastModified();
                lastModifiedDate = new Date(millis);
                dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
                lastModifiedText = dateFormat.format(lastModifiedDate);
                footerText.setText(String.valueOf(lastModifiedText));
                lastUpdateText = lastModifiedText;
            }
            else if (numberOfFiles == 0) {
                footerText.setText(R.string.swd);
                imageView2 = (ImageView) rootView.findViewById(R.id.img);
                imageView2.setImageResource(R.drawable.earth126);
            }
            else {
                footerText.setText(R.string.dfl);
            }
        }
        else {
            footerText.setText(R.string.swd);
            imageView2 = (ImageView) rootView.findViewById(R.id.img);
            imageView2.setImageResource(R.drawable.earth126);
        }
    }

    public boolean isUpdateAvailable() {
        boolean result = true;

        // With no stored version file, for example on first use or after the directory was
        // cleared, result stays true and a download goes ahead.
        File versionFile = new File(imageDir, "versionsatCurrVsbl.txt");
        if (versionFile.exists()) {
            String currentVersion = readFile(versionFile);
            String newVersion = pendingVersion;

            // Compared as integers, not strings: stored "9" and remote "10" gives 9 >= 10 false,
            // so an update is reported. Stored "10" with remote "10" reports none.
            if (Integer.parseInt(currentVersion) >= Integer.parseInt(newVersion))
                result = false;
            else
                result = true;
        }
        return result;
    }

    /**
     * Returns only the first line of the remote version file. If the connection fails before
     * readLine, the default "0" is returned, which any stored version of 0 or more treats as
     * nothing new.
     */
    public String fetchRemoteVersion() {
        String remoteVType = "0";
        BufferedReader in = null;

        try {
            URL u = new URL("http://203.0.113.10/INSAT/LIVEIMD_VSBL/versionsatCurrVsbl.txt");
            in = new BufferedReader(new InputStreamReader(u.openStream()));

            // read file
            remoteVType = in.readLine();
            if (remoteVType == null) return remoteVType;
            in.close();
        }
        catch (MalformedURLException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        finally {
            try {
                in.close();
            }
            catch (Exception ex) {
                // raise exception: stream already closed
            }
        }
        return remoteVType;
    }

    /**
     * Writes into imageDir on purpose, so the version lives and is cleared together with the
     * images. The false flag truncates any older version instead of appending to it.
     */
    public void saveVersion() {

        try {
            File folder = imageDir;
            File versionFile = new File(folder, "versionsatCurrVsbl.txt");

            FileOutputStream fOut = new FileOutputStream(new File(versionFile.getAbsolutePath().toString()),
                    false);    // true will be same as Context.MODE_APPEND
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            // The version that the check fetched is stored, not one fetched again at save
            // time. readLine drops the line end, so the file holds only the number that
            // readFile later parses.
            myOutWriter.write(pendingVersion);

            myOutWriter.close();
            fOut.flush();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the version check off the UI thread. onPreExecute shows checkDialog, doInBackground
     * does the network fetch, and onPostExecute on the UI thread dismisses the dialog and either
     * starts the download or reports that nothing is new.
     */
    private class VersionCheckTask extends AsyncTask {
        Boolean result = false;

        protected Boolean checkVersion(String... s) {

            try {
                // pendingVersion has to be set before isUpdateAvailable runs, because that method
                // reads the field instead of taking a parameter.
                pendingVersion = fetchRemoteVersion();
                if (isUpdateAvailable() == true)
                    result = true;
                else
                    result = false;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Runs on the UI thread. checkDialog was created in onPreExecute, so each branch can
         * dismiss it.
         */
        protected void onVersionChecked(Boolean result) {

            if (result != null) {
                if (result == true) {
                    checkDialog.dismiss();
                    // Clearing the directory removes the old images and the stored version
                    // together. If the download then fails, the next check finds no version file
                    // and downloads again.
                    if (imageDir.exists()) {
                        File[] files = imageDir.listFiles();
                        for (File file : files) {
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

                    // Starts the chain of image downloads. imageIndex should be 1 here, which
                    // every finishing path of ImageDownloadTask restores.
                    new ImageDownloadTask().execute(new String[0]);
                }
                else {
                    checkDialog.dismiss();
                    footerText.setText(R.string.nn);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setMessage(R.string.nn);
                    builder.setCancelable(true);
                    builder.setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Puts the previous timestamp back in place of the "no new"
                                    // message once the user has read it.
                                    footerText.setText(lastUpdateText);
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            else {
                checkDialog.dismiss();
                Toast.makeText(getActivity(), String.valueOf(R.string.nn), Toast.LENGTH_SHORT).show();
                footerText.setText(R.string.nn);
            }
        }

        @Override
        protected void onPreExecute() {

            // Built here rather than in doInBackground because dialogs must be created on the UI
            // thread.
            checkDialog = new ProgressDialog(getActivity());
            checkDialog.setCanceledOnTouchOutside(false);
            checkDialog.setMessage(getActivity().getApplicationContext().getString(R.string.check));
            checkDialog.setMessage(getActivity().getApplicationContext().getString(R.string.check));
            checkDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            checkDialog.setIndeterminate(true);
            checkDialog.show();

            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The array is cast back to String[] only to pass it on; checkVersion does not read
            // it.
            return checkVersion((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onVersionChecked((Boolean) result);
        }
    }

    /**
     * updateFooter runs first, so the footer reflects the files on disk before the check replaces
     * the text.
     */
    public void checkForUpdates() {
        updateFooter();
        VersionCheckTask versionCheckTask = new VersionCheckTask();
        versionCheckTask.execute(new String[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.tab_4, container, false);

        contextWrapper = new ContextWrapper(getActivity().getApplicationContext());
        // getDir creates the named private directory if it is missing, so imageDir and introDir
        // exist from here on.
        imageDir = contextWrapper.getDir("imdCurrVsbl", Context.MODE_PRIVATE);
        versionDir = contextWrapper.getDir("imdversion", Context.MODE_PRIVATE);
        introDir = contextWrapper.getDir("intro", Context.MODE_PRIVATE);

        // observe pull down gesture to activate the swipe to refresh listener
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        // set up color scheme
        swipeRefresh.setColorSchemeResources(R.color.secondary_text);
        // set up on pull down listener
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // get network or internet status
                connectionStatus = getConnectionStatus();
                // The connection status is read when the pull starts. The posted runnable acts on
                // it 500 ms later and always ends the refresh spinner, whichever branch runs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The status string is compared with "enabled". Any other value is shown
                        // as-is in a toast and no check starts.
                        if (connectionStatus.equals("enabled")) {
                            checkForUpdates();
                            swipeRefresh.setRefreshing(false);
                        }
                        else {
                            Toast.makeText(getActivity(),
                                    "" + connectionStatus,
                                    Toast.LENGTH_SHORT).show();
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }, 500);    // set a delay of 0.5 second
            }
        });

        // Set up Footer
        footerText = (TextView) rootView.findViewById(R.id.footer);

        // Set up Image
        try {
            // vis_2 goes in the view with id img and vis_1 in img2. The same mapping is used after
            // a download. A missing file throws, leaving the layout's own images in place.
            File imgFile = new File(imageDir, "vis_2.png");
            bitmap = BitmapFactory.decodeStream(new FileInputStream(imgFile));
            imageView1 = (ImageView) rootView.findViewById(R.id.img);
            imageView1.setImageBitmap(bitmap);

            File imgFile2 = new File(imageDir, "vis_1.png");
            bitmap = BitmapFactory.decodeStream(new FileInputStream(imgFile2));
            imageView2 = (ImageView) rootView.findViewById(R.id.img2);
            imageView2.setImageBitmap(bitmap);
        }
        catch (Exception e) { }

        // Looked up again outside the try because a missing image file throws before the fields
        // are assigned, and the listeners below need both views.
        imageView1 = (ImageView) rootView.findViewById(R.id.img);
        imageView2 = (ImageView) rootView.findViewById(R.id.img2);

        // Only the first image gets zoom. Each tap calls setupZoom, which replaces the shared
        // attacher.
        imageView1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setupZoom(imageView1);
            }
        });

        // Consuming every touch here turns swipe-to-refresh off until the finger lifts.
        // MatrixChangeListener also turns it off while the image is zoomed.
        imageView2.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.setEnabled(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL);
                return true;
            }
        });

        // Same as the second image: touching the footer disables swipe-to-refresh until the finger
        // lifts.
        footerText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.setEnabled(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL);
                return true;
            }
        });

        // Set up Intro for First Run
        if (introDir.listFiles().length == 0) {
            // Runs only while introDir is empty. The marker file written below makes later calls
            // skip the intro.
            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
            WebView wv = new WebView(getActivity());
            wv.getSettings().setJavaScriptEnabled(true);
            wv.loadUrl("file:///android_asset/intro.html");

            // Returning true after loading the URL in the same WebView keeps links followed from
            // the intro page inside the dialog.
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;
                }
            });

            alert.setView(wv);
            alert.show();
            // The marker is written right after the dialog is shown, so the intro appears only
            // once even if the user never reads it.
            try {
                File folder = introDir;
                File ifile = new File(folder, "imdintro.txt");

                FileOutputStream iFOut = new FileOutputStream(new File(ifile.getAbsolutePath().toString()),
                        false);    // true will be same as Context.MODE_APPEND
                OutputStreamWriter introOutWriter = new OutputStreamWriter(iFOut);
                introOutWriter.append("DONE");

                introOutWriter.close();
                iFOut.flush();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Run last, once footerText is set, so the footer matches whatever is on disk when the tab
        // opens.
        updateFooter();
        return rootView;
    }

    /**
     * Returns NetworkUtils' status string unchanged. The refresh handler treats only "enabled" as
     * online.
     */
    public String getConnectionStatus() {
        String status = NetworkUtils.getNetworkStatus(getActivity());
        return status;
    }

    /**
     * Fetches one image per run. An AsyncTask instance can execute only once, so onImageDownloaded
     * starts a fresh task for each next image.
     */
    private class ImageDownloadTask extends AsyncTask {

        /**
         * Reads the shared imageIndex to build both the remote name and the local vis_N.png name.
         * With imageIndex 2 it fetches 3Dasiasec_vis_2.jpg and stores vis_2.png.
         */
        protected Bitmap downloadImage(String... params) {

            try {
                // get the image URL string value (URL)
                imageUrl = "http://203.0.113.10/INSAT/LIVEIMD_VSBL/";
                imageUrl += "3Dasiasec_vis_" + String.valueOf(imageIndex) + ".jpg";

                downloadFile(imageUrl, "vis_" + String.valueOf(imageIndex) + ".png");
                // A failed download leaves no file, so opening it throws and the result is null.
                downloadedBitmap = BitmapFactory.decodeStream(new FileInputStream(
                        new File(imageDir, "vis_" + String.valueOf(imageIndex) + ".png")));
            }
            catch (Exception e) {
                e.printStackTrace();
                downloadedBitmap = null;
            }
            return downloadedBitmap;
        }

        protected void onImageDownloaded(Bitmap result) {

            if (result != null) {
                // Moves from image 1 to 2 to 3. The third success falls to the else branch, where
                // all three files should now be in the emptied directory.
                if (imageIndex < 3) {
                    downloadDialog.setIndeterminate(false);
                    downloadDialog.setProgressStyle(3);
                    ImageDownloadTask imageDownloadTask = new ImageDownloadTask();
                    // The index must be raised before execute, because the new task's background
                    // thread reads the field as soon as it starts.
                    imageIndex += 1;
                    imageDownloadTask.execute(new String[0]);
                }
                else {
                    // Three files means vis_1 to vis_3 and nothing else. The version file is not
                    // written until saveVersion below.
                    if (imageDir.listFiles().length == 3) {
                        try {
                            File imgFile = new File(imageDir, "vis_2.png");
                            bitmap = BitmapFactory.decodeStream(new FileInputStream(imgFile));
                            imageView1 = (ImageView) rootView.findViewById(R.id.img);
                            imageView1.setImageBitmap(bitmap);

                            File imgFile2 = new File(imageDir, "vis_1.png");
                            bitmap = BitmapFactory.decodeStream(new FileInputStream(imgFile2));
                            imageView2 = (ImageView) rootView.findViewById(R.id.img2);
                            imageView2.setImageBitmap(bitmap);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }

                        footerText.setText(R.string.suc);
                        // updateFooter right after this sees the 3 images and shows the
                        // directory's new timestamp, replacing the success text just set.
                        imageIndex = 1;
                        updateFooter();
                        Toast.makeText(getActivity(), R.string.suc, Toast.LENGTH_SHORT).show();
                        try {
                            // Saved only after all three images are in, so an interrupted download
                            // leaves no version file and the next check downloads again.
                            saveVersion();
                        }
                        catch (Exception e) { e.printStackTrace(); }
                        progress = 100;
                        downloadDialog.dismiss();
                        imageIndex = 1;
                        progress = 0;
                    }
                }
            }
            else {
                // Any failed image ends the chain. The partial files stay in the directory, so
                // updateFooter will report an incomplete set.
                downloadDialog.dismiss();
                Toast.makeText(getActivity(), R.string.err, Toast.LENGTH_SHORT).show();
                footerText.setText(R.string.err);
                imageIndex = 1;
                progress = 0;
            }
        }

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
    }

    /**
     * Returns the whole file as one string. It falls back to "0" when the file cannot be opened or
     * a read fails, so callers parsing it as a number get 0 in those cases.
     */
    public String readFile(File inputFile) {

        String str = "0";
        InputStreamReader inputStreamReader = null;

        try {
            FileInputStream fis = new FileInputStream(new File(inputFile.getAbsolutePath().toString()));
            inputStreamReader = new InputStreamReader(fis);
            // read file
            try {
                char[] inputBuffer = new char[1024];
                // Cleared only once the file is open, so "0" survives for a file that cannot be
                // opened.
                str = "";
                int charRead;
                // Reads in 1024-char chunks until read returns -1 at end of stream. The short
                // version file fits in one chunk.
                while ((charRead = inputStreamReader.read(inputBuffer)) > 0) {
                    // char to string conversion
                    String readString = String.copyValueOf(inputBuffer, 0, charRead);
                    str += readString;
                }

                try {
                    inputStreamReader.close();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            catch (Exception e) {
                str = "0";
                e.printStackTrace();
            }
            finally {
                try {
                    inputStreamReader.close();
                }
                catch (Exception ex) { }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Keeps pull-to-refresh usable only when the image is not zoomed, so a drag on a zoomed image
     * pans instead of refreshing.
     */
    private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {

        @Override
        public void onMatrixChanged(RectF rect) {

            if (attacher != null) {
                // Exact float comparison with 1.0, the minimum scale set in setupZoom, or the
                // listed value just below it. Any other scale counts as zoomed in and disables
                // swipe-to-refresh.
                if ( ( attacher.getScale() == Float.parseFloat("0.99999994") ) ||
                        (attacher.getScale() == Float.parseFloat("1.0") ) ) {
                    swipeRefresh.setEnabled(true);
                }
                else {
                    swipeRefresh.setEnabled(false);
                }
            }
        }
    }

    /**
     * Registered in setupZoom but does nothing, so taps on a zoomable image have no effect.
     */
    private class ViewTapListener implements PhotoViewAttacher.OnViewTapListener {

        @Override
        public void onViewTap(View view, float x, float y) {
        }
    }

    /**
     * Scale is limited to the range 1.0 to 2.0. The attacher is kept in a field because
     * MatrixChangeListener reads its scale on each change.
     */
    public void setupZoom(ImageView imageView) {

        // A new attacher is made on every tap.
        attacher = new PhotoViewAttacher(imageView);
        attacher.setMaximumScale(2.0f);
        attacher.setMinimumScale(1.0f);

        MatrixChangeListener matrixChangeListener = new MatrixChangeListener();
        attacher.setOnMatrixChangeListener(matrixChangeListener);

        ViewTapListener viewTapListener = new ViewTapListener();
        attacher.setOnViewTapListener(viewTapListener);
    }

    /**
     * Adds no handling of its own and leaves the result to the Fragment default.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }
}
