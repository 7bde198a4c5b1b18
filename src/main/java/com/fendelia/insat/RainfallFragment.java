/*
 * Shows two rainfall map images kept in a private app directory and replaces them when the server
 * reports a newer version. A pull-to-refresh first checks network status and then runs
 * CheckVersionTask, which fetches the remote version into pendingVersion and compares it with the
 * one saved on disk. If it is newer, or nothing is saved, the map directory is emptied and
 * DownloadMapTask runs once for map index 1 and again for index 2. After the second map, the task
 * shows both images and saves pendingVersion. The fields mapIndex, pendingVersion and
 * downloadDialog carry state between these asynchronous steps, and updateStatusView turns the
 * directory's file count into the footer text.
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

import uk.co.senab.photoview.PhotoViewAttacher;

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

public class RainfallFragment extends Fragment  {
    String status;
    TextView statusText;
    Date lastModifiedDate;
    SimpleDateFormat dateFormat;
    String formattedDate;
    PhotoViewAttacher zoomer;
    ContextWrapper contextWrapper;
    File mapDir;
    File versionDir;
    private SwipeRefreshLayout refreshLayout;
    Bitmap currentBitmap;
    ImageView primaryMapView;
    ImageView secondaryMapView;
    Bitmap downloadedBitmap;
    ProgressDialog downloadDialog;
    ProgressDialog checkDialog;
    String mapUrl;
    int mapIndex = 1;
    private int progress = 0;
    private boolean busy = false;
    String lastStatus = "";
    String pendingVersion;
    View rootView = null;
    /**
     * Returns the network status string from NetworkUtils; callers treat only "enabled" as online
     * and show any other value to the user as is.
     */
    private String readStatus() {
        return NetworkUtils.getNetworkStatus(getActivity());
    }

    /**
     * Reads the whole response one byte at a time into a growing buffer and writes the file only
     * after the read ends, so a failed read leaves no new file behind. Errors are printed and
     * swallowed, so callers find out about a failure only when decoding the file afterwards fails.
     */
    private void downloadFile(String url, String outputFileName) {


        try {
            File file = new File(mapDir, outputFileName);

            URL location = new URL(url);
            URLConnection connection = location.openConnection();
            InputStream input = connection.getInputStream();
            BufferedInputStream bufferedInput = new BufferedInputStream(input);
            ByteArrayBuffer content = new ByteArrayBuffer(50);

            int current = 0;
            while ((current = bufferedInput.read()) != -1) {
                content.append((byte) current);
            }

            FileOutputStream fileOutput = new FileOutputStream(file);
            fileOutput.write(content.toByteArray());
            fileOutput.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns true when no version file is saved, or when the saved number is smaller than
     * pendingVersion (saved "5", server "6" gives true). A non-numeric value on either side, such
     * as "" from an empty file or null from an empty response, makes parseInt throw;
     * CheckVersionTask catches that and treats it as no update.
     */
    public boolean isUpdateAvailable() {
        boolean updateAvailable = false;
        File localVersionFile = new File(mapDir, "versionRMSD.txt");

        if (localVersionFile.exists()) {
            String localVersionString = readFile(localVersionFile);
            // Offline, the check fetched "0". That is never greater than a
            // stored version, so being offline reads as "no update".
            String serverVersionString = pendingVersion;

            int localVersionValue = Integer.parseInt(localVersionString);
            int serverVersionValue = Integer.parseInt(serverVersionString);

            if (localVersionValue < serverVersionValue) {
                updateAvailable = true;
            }

        } else updateAvailable = true;


        return updateAvailable;
    }
    /**
     * Returns only the first line of the remote version file, or "0" if the connection fails, or
     * null if the response is empty.
     */
    public String fetchRemoteVersion() {
        BufferedReader reader = null;
        String lineRead = "0";

        try {
            URL reportURL = new URL("http://203.0.113.10/INSAT/LIVEIMD_RAIN/versionRFMD.txt");

            reader = new BufferedReader(new InputStreamReader(reportURL.openStream()));

            if ((lineRead = reader.readLine()) != null) {
                reader.close();
            }
        } catch (MalformedURLException s) {
            s.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // If openStream failed, reader is still null, so this close throws and the empty catch
            // absorbs it.
            try {
                reader.close();
            } catch (Exception e) {
                //do nothing
            }
        }


        return lineRead;
    }
    /**
     * Overwrites the version file, because append is false, inside mapDir itself, so the map
     * directory holds three files once a download is complete.
     */
    public void saveLocalVersion() {
        try {
            File versionFile = new File(mapDir, "versionRMSD.txt");
            FileOutputStream outputStream = new FileOutputStream(new File(versionFile.getAbsolutePath().toString()), false);
            OutputStreamWriter osw = new OutputStreamWriter(outputStream);
            // Writes the version that the check fetched, before the maps were downloaded, so
            // the saved value is never newer than the maps.
            osw.write(pendingVersion);
            osw.close();
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Refreshes the footer first, then starts the asynchronous check, which may go on to download.
     */
    public void startMapDownload() {
        updateStatusView();
        new CheckVersionTask().execute();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The last two arguments ensure LayoutParams are inflated
        // properly.
        rootView = inflater.inflate(
                R.layout.tab_6, container, false);

        // Both directories are created under the app's private storage with MODE_PRIVATE; only
        // mapDir is used by the rest of this class.
        contextWrapper = new ContextWrapper(getActivity().getApplicationContext());
        mapDir = contextWrapper.getDir("imdRainMapStateD", Context.MODE_PRIVATE);
        versionDir = contextWrapper.getDir("imdversion", Context.MODE_PRIVATE);
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.secondary_text);

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                status = readStatus();
                // The network status is read at once, but acting on it is deferred by 500 ms on
                // the UI thread; the spinner is stopped in both branches so it never stays on.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (status.equals("enabled")) {
                            startMapDownload();
                            refreshLayout.setRefreshing(false);

                        } else {
                            Toast.makeText(getActivity(),
                                    "" + status, Toast.LENGTH_SHORT).show();
                            refreshLayout.setRefreshing(false);
                        }
                    }

                }, 500);
            }
        });
        statusText = (TextView) rootView.findViewById(R.id.footer);


        // Map 2 goes into the img view and map 1 into img2. On first run the files are missing,
        // and the exception is swallowed before the views are looked up.
        try {
            File b = new File(mapDir, "S_RAINFALL_MAP_2.png");
            currentBitmap = BitmapFactory.decodeStream(new FileInputStream(b));
            primaryMapView = (ImageView) rootView.findViewById(R.id.img);
            primaryMapView.setImageBitmap(currentBitmap);
            b = new File(mapDir, "S_RAINFALL_MAP_1.png");
            currentBitmap = BitmapFactory.decodeStream(new FileInputStream(b));
            secondaryMapView = (ImageView) rootView.findViewById(R.id.img2);
            secondaryMapView.setImageBitmap(currentBitmap);
        } catch (Exception e) {
        }
        // Looked up again outside the try so the listeners below can attach even when loading the
        // saved maps failed.
        primaryMapView = (ImageView) rootView.findViewById(R.id.img);
        secondaryMapView = (ImageView) rootView.findViewById(R.id.img2);


        // Each tap builds a new zoom attacher for the first map through setupZoom.
        primaryMapView.setOnClickListener(new View.OnClickListener() {
            /**
             * Called when a view has been clicked.
             *
             * @param v The view that was clicked.
             */
            @Override
            public void onClick(View v) {
                setupZoom(primaryMapView);
            }
        });


        // Consumes every touch on this map and on the footer and turns pull-to-refresh off until
        // the finger lifts; ZoomChangeListener also turns it off while the first map is zoomed.
        secondaryMapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                refreshLayout.setEnabled(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL);
                return true;
            }
        });
        statusText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                refreshLayout.setEnabled(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL);
                return true;
            }
        });
        updateStatusView();
        return rootView;
    }
    /**
     * Reads the file in 1024-char chunks and concatenates them; an empty file gives "", and any
     * exception gives "0".
     */
    public String readFile(File file) {
        String returnString = "0";
        InputStreamReader isr = null;
        char[] inputBuffer;

        try {
            FileInputStream inStream = new FileInputStream(new File(file.getAbsolutePath().toString()));
            isr = new InputStreamReader(inStream);
            inputBuffer = new char[1024];
            returnString = "";
            int charRead;

            while ((charRead = isr.read(inputBuffer)) > 0) {
                //---convert the chars to a String---
                String readString = String.copyValueOf(inputBuffer, 0, charRead);
                returnString += readString;

            }



        } catch (Exception e) {
            returnString = "0";
            e.printStackTrace();
        } finally {
            try {
                isr.close();
            } catch (Exception e) {
            }
        }

        return returnString;
    }

    /**
     * Picks the footer text from the number of files in mapDir. Two maps, with or without the
     * version file (2 or 3 files), show the directory's last-modified time, and that text is kept
     * in lastStatus for later restoring. An empty or missing directory shows the R.string.swd text
     * and a placeholder image on the img view. Any other count, such as 1 after a partial
     * download, shows R.string.dfl.
     */
    public void updateStatusView() {
        if (mapDir.exists() && mapDir.isDirectory()) {
            int files = mapDir.listFiles().length;

            if (files == 2 || files == 3) {
                long date = mapDir.lastModified();
                lastModifiedDate = new Date(date);
                dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");

                formattedDate = dateFormat.format(lastModifiedDate);

                statusText.setText(String.valueOf(formattedDate));
                lastStatus = formattedDate;
            } else if (files == 0) {
                statusText.setText(R.string.swd);
                secondaryMapView = (ImageView) rootView.findViewById(R.id.img);
                secondaryMapView.setImageResource(R.drawable.earth126);

            } else {

                statusText.setText(R.string.dfl);
            }
        } else {

            statusText.setText(R.string.swd);
            secondaryMapView = (ImageView) rootView.findViewById(R.id.img);
            secondaryMapView.setImageResource(R.drawable.earth126);
        }
    }

    /**
     * Scale is limited to between 1x and 2x. The matrix listener keeps pull-to-refresh in step
     * with the zoom level.
     */
    public void setupZoom(ImageView view){

        zoomer = new PhotoViewAttacher(view);
        zoomer.setMaximumScale(2.0f);
        zoomer.setMinimumScale(1.0f);



        ZoomChangeListener listener = new ZoomChangeListener();

        zoomer.setOnMatrixChangeListener(listener);

        TapListener tapListener = new TapListener();

        zoomer.setOnViewTapListener(tapListener);

    }
    // Pull-to-refresh only stays enabled while the map is at its unzoomed scale
    private class ZoomChangeListener implements PhotoViewAttacher.OnMatrixChangedListener {
        @Override
        public void onMatrixChanged(RectF rect) {
            if(zoomer != null) {
                // Only these two exact scale values count as unzoomed; any other scale disables
                // the swipe gesture.
                if (zoomer.getScale() == (Float.parseFloat("0.99999994")) || (zoomer.getScale() == (Float.parseFloat("1.0")))) {
                    refreshLayout.setEnabled(true);
                } else {
                    refreshLayout.setEnabled(false);
                }
            }
        }

    }


    private class TapListener implements PhotoViewAttacher.OnViewTapListener {
        @Override
        public void onViewTap(View view, float x, float y) {

        }


    }


    /**
     * Downloads one map per run, chosen by mapIndex, and chains the next run from onPostExecute.
     */
    private class DownloadMapTask extends AsyncTask<String, Integer, Bitmap> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected Bitmap doInBackground(String... params) {

            try {
                // mapIndex is read here on the worker thread. onPostExecute advances it on the UI
                // thread before it starts the next task, so each task reads the index of its own
                // map.
                mapUrl = "http://203.0.113.10/INSAT/LIVEIMD_RAIN/";

                mapUrl += "S_RAINFALL_MAP_" + mapIndex + ".jpg";
                // The file is saved with a .png name even though the URL ends in .jpg;
                // BitmapFactory decodes by content, so the name does not affect decoding.
                downloadFile(mapUrl, "S_RAINFALL_MAP_" + mapIndex + ".png");


                // A null or failed decode makes the task return null, which onPostExecute treats
                // as a failed download.
                downloadedBitmap = BitmapFactory.decodeStream(new FileInputStream(new File(mapDir, "S_RAINFALL_MAP_" + mapIndex + ".png")));


            } catch (Exception e) {
                e.printStackTrace();
                downloadedBitmap = null;
            }


            return downloadedBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap results) {


            if (results != null) {
                // Starts one task per map index until the index reaches 2. The completion branch
                // below runs only when the directory then holds exactly two files.
                if (mapIndex < 2) {
                    downloadDialog.setIndeterminate(false);
                    downloadDialog.setProgressStyle(3);
                    mapIndex++;
                    new DownloadMapTask().execute();
                } else {
                    // The count is 2 here because CheckVersionTask deleted the version file
                    // together with the old maps, and saveLocalVersion writes it again only below.
                    int files = mapDir.listFiles().length;
                    if (files == 2) {
                        try {
                            File b = new File(mapDir, "S_RAINFALL_MAP_2.png");
                            currentBitmap = BitmapFactory.decodeStream(new FileInputStream(b));
                            primaryMapView = (ImageView) rootView.findViewById(R.id.img);
                            primaryMapView.setImageBitmap(currentBitmap);
                            b = new File(mapDir, "S_RAINFALL_MAP_1.png");
                            currentBitmap = BitmapFactory.decodeStream(new FileInputStream(b));
                            secondaryMapView = (ImageView) rootView.findViewById(R.id.img2);
                            secondaryMapView.setImageBitmap(currentBitmap);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        statusText.setText(R.string.suc);
                        // Resets the index so the next refresh starts again at map 1.
                        mapIndex = 1;
                        // Now that the directory holds two files, this replaces the success text
                        // just set with the directory's timestamp.
                        updateStatusView();
                        Toast.makeText(getActivity(),
                                R.string.suc, Toast.LENGTH_SHORT).show();
                        try {
                            // The version is saved only after both maps are on disk, so a failed
                            // download leaves no version file and the next check sees an update
                            // again.
                            saveLocalVersion();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        progress = 100;
                        downloadDialog.dismiss();
                        progress = 0;
                    }
                }

            } else {

                // On any failed map the chain stops, and the index and progress are reset for the
                // next attempt.
                downloadDialog.dismiss();
                Toast.makeText(getActivity(),
                        R.string.nn, Toast.LENGTH_SHORT).show();
                statusText.setText(R.string.err);
                mapIndex = 1;
                progress = 0;
            }
        }
    }


    /**
     * Shows a spinner while checking the remote version and then either starts the download chain
     * or reports that there is nothing new.
     */
    private class CheckVersionTask extends AsyncTask<String, Integer, Boolean> {
        Boolean updateAvailable = false;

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
                // pendingVersion must be set before isUpdateAvailable runs, since it compares
                // against that field; saveLocalVersion later writes the same value.
                pendingVersion = fetchRemoteVersion();
                updateAvailable = isUpdateAvailable();

            } catch (Exception e) {
                e.printStackTrace();
            }


            // Stays false if fetching or parsing throws, so errors look the same as "no update".
            return updateAvailable;
        }

        @Override
        protected void onPostExecute(Boolean results) {

            if (results != null) {
                if (results) {
                    checkDialog.dismiss();
                    if (mapDir.exists()) {
                        // Clears every file, including the saved version, so the completion check
                        // in DownloadMapTask can count exactly the two new maps.
                        for (File file : mapDir.listFiles()) file.delete();
                    }
                    statusText.setText(R.string.dwl);
                    downloadDialog = new ProgressDialog(getActivity());
                    downloadDialog.setCanceledOnTouchOutside(false);
                    downloadDialog.setMessage(getActivity().getApplicationContext().getString(R.string.dwl));
                    downloadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    downloadDialog.setProgress(progress);
                    downloadDialog.setIndeterminate(true);
                    downloadDialog.show();
                    statusText.setText(R.string.dwl);
                    mapIndex = 1;
                    new DownloadMapTask().execute();
                } else {
                    checkDialog.dismiss();
                    statusText.setText(R.string.nn);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setMessage(R.string.nn);
                    builder.setCancelable(true);
                    builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Restores the footer to the last timestamp shown before the check
                            // replaced it.
                            statusText.setText(lastStatus);
                            dialog.cancel();
                        }
                    });

                    AlertDialog dialog = builder.create();

                    dialog.show();
                }
            } else {
                checkDialog.dismiss();
                Toast.makeText(getActivity(),
                        R.string.nn, Toast.LENGTH_SHORT).show();
                statusText.setText(R.string.err);
            }


        }
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }
}
