/*
 * Shows three satellite images in a tab and keeps them cached as files in a private app directory.
 * Pull-to-refresh first checks the connection. VersionCheckTask then compares a remote version
 * number with the one stored beside the images; if the remote one is newer, it empties the
 * directory and ImageDownloadTask chains itself to fetch images 1, 2 and 3 one at a time. When all
 * three files exist, the views are repainted from disk, the footer shows the directory's time and
 * the new version is stored. Both tasks share imageIndex, pendingVersion, progress and the dialogs
 * through fragment fields.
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

public class SatelliteImageFragment5 extends Fragment
{
    SimpleDateFormat dateFormat;
    ImageView imageView1;
    ImageView imageView2;
    ImageView imageView3;
    Bitmap currentBitmap;
    ContextWrapper contextWrapper;
    Bitmap downloadedBitmap;
    TextView footerView;
    ProgressDialog downloadDialog;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * 1-based number of the image being fetched. The download chain reads it, raises it to at most
     * 3, and sets it back to 1 on completion or failure.
     */
    int imageIndex = 1;
    Date lastModifiedDate;
    String formattedDate;
    /**
     * Given to the download dialog when it is built; both the finish path and the failure path put
     * it back to 0.
     */
    private int progress = 0;
    ProgressDialog checkDialog;
    private boolean refreshLocked = false;
    /**
     * Footer text restored when the "no new images" alert is confirmed; refreshLastUpdated sets it
     * to the formatted date.
     */
    String lastStatusText = "";
    String imageUrl;
    /**
     * Remote version text, set in the background by the check task. isUpdateAvailable compares
     * against it, and saveRemoteVersion writes it only after a full set has downloaded.
     */
    String pendingVersion;

    /**
     * imageDir holds the three images and the version file; onCreateView obtains both directories
     * through getDir, which creates them if absent.
     */
    File imageDir, versionDir;
    String connectionStatus;
    View rootView = null;

    /**
     * Created by setupZoom for the first image; MatrixChangeListener reads its scale.
     */
    PhotoViewAttacher photoAttacher;

    String defaultMessage = null;

    private String getConnectionStatus()
    {
       // onRefresh compares the returned text with "enabled" and shows any other value as a toast.
       return  NetworkUtils.getNetworkStatus(getActivity());
    }

    /**
     * Reads the whole response into memory one byte at a time through a buffered stream, then
     * writes it to fileName inside imageDir. Exceptions are printed and swallowed, so callers see
     * a failure only when decoding the file afterwards.
     */
    private void downloadFile(String fileURL, String fileName) 
    {
        try 
        {
            File file = new File( imageDir, fileName);

            URL url = new URL(fileURL);
            URLConnection urlConnection = url.openConnection();
            InputStream is = urlConnection.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            ByteArrayBuffer baf = new ByteArrayBuffer(50);
            int current = 0;
            while ((current = bis.read()) != -1) 
            {
                baf.append((byte) current);
            }

            // The file is opened only after the body has been fully read, so a transfer that fails
            // partway creates no file under this name.
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(baf.toByteArray());
            fos.close();
        } 
        
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Returns true when no version file is stored. Otherwise both strings are parsed as integers:
     * stored 5 with remote 6 gives true, while 6 with 6 gives false. A non-numeric value makes
     * parseInt throw, and runVersionCheck catches that.
     */
    public boolean isUpdateAvailable()
    {
        boolean updateAvailable = true;

        File vFile = new File(imageDir, "versionsatwv.txt");
        if (vFile.exists())
        {
            String vStored = readVersionFile(vFile);
            String vRemote = pendingVersion;
            // fetchRemoteVersion returns "0" on failure, so with a stored file a network error
            // never counts as newer. readVersionFile returns "0" on a read error, so any remote
            // version above 0 then counts as newer.
            if(Integer.parseInt(vStored) >= Integer.parseInt(vRemote))
                updateAvailable = false;
        }
        return updateAvailable;
    }

    /**
     * Returns the first line of the remote version file, without its line terminator, or "0" if
     * opening or reading fails. An empty response makes readLine return null, and that null is
     * what gets returned.
     */
    public String fetchRemoteVersion()
    {
        URL versionUrl;
        String strTemp = "0";
        BufferedReader in = null;
        try {
            versionUrl = new URL("http://103.233.24.79/INSAT/LIVEIMD_WV/versionsatwv.txt");
            in = new BufferedReader(new InputStreamReader(versionUrl.openStream()));

            strTemp = in.readLine();
            if (strTemp != null)
                return strTemp;

            in.close();
        } catch (MalformedURLException me) {
            me.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                // in is still null if the stream never opened; the resulting exception is
                // swallowed here.
                in.close();
            } catch (Exception e) {

            }
        }
        return strTemp;
    }

    /**
     * Overwrites the version file with pendingVersion, since append is false. No newline is added,
     * so readVersionFile reads back exactly the digits that were written.
     */
    public void saveRemoteVersion()
    {
        try
        {
            String filename = "versionsatwv.txt";
            File vFile = new File(imageDir, filename);
            FileOutputStream out = new FileOutputStream(new File(vFile.getAbsolutePath().toString()), false);
            OutputStreamWriter vWriter = new OutputStreamWriter(out);
            vWriter.write(pendingVersion);
            vWriter.close();
            out.flush();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Spinner shown on the UI thread, version fetch and compare on a background thread, result
     * handled back on the UI thread. The task is a raw AsyncTask, so the overrides cast between
     * Object and the typed helpers.
     */
    private class VersionCheckTask extends AsyncTask
    {

        /**
         * Starts false, so an exception during the fetch or the compare leads to the "no new
         * images" branch.
         */
        Boolean updateAvailable = false;

        @Override
        protected void onPreExecute()
        {
            checkDialog = new ProgressDialog(getActivity());
            checkDialog.setCanceledOnTouchOutside(false);
            checkDialog.setMessage(getActivity().getApplicationContext().getString(R.string.check));
            checkDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            checkDialog.setIndeterminate(true);
            checkDialog.show();
            super.onPreExecute();
        }

        protected Boolean runVersionCheck(String... params)
        {
            try
            {
                pendingVersion = fetchRemoteVersion();
                updateAvailable = isUpdateAvailable();
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return updateAvailable;
        }

        /**
         * On true, empties imageDir and starts the download chain at image 1. On false, shows the
         * no-update alert. The null branch handles a missing result.
         */
        protected void showVersionResult(Boolean result)
        {
            if(result != null)
            {
                if (result)
                {
                    checkDialog.dismiss();
                    if (imageDir.exists())
                    {
                        // This also deletes the version file. Until saveRemoteVersion runs at the
                        // end of a complete download, each later check therefore reports an
                        // update.
                        for (File file : imageDir.listFiles())
                        {
                            file.delete();
                        }
                    }
                    footerView.setText(R.string.dwl);
                    downloadDialog = new ProgressDialog(getActivity());

                    // Prepare it for use
                    downloadDialog.setCanceledOnTouchOutside(false);
                    downloadDialog.setMessage(getActivity().getApplicationContext().getString(R.string.dwl));
                    downloadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    downloadDialog.setProgress(progress);
                    downloadDialog.setIndeterminate(true);
                    downloadDialog.show();

                    footerView.setText(R.string.dwl);

                    imageIndex = 1;

                    // Download the images
                    new ImageDownloadTask().execute(new String[0]);


                }
                else
                {
                    checkDialog.dismiss();
                    footerView.setText(R.string.nn);
                    AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );
                    builder.setCancelable(false);
                    builder.setMessage(R.string.nn);
                    builder.setCancelable(true);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Puts back the date that was shown before the check replaced it.
                            footerView.setText(lastStatusText);
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
            else
            {
                checkDialog.dismiss();
                Toast.makeText( getActivity(), R.string.nn, Toast.LENGTH_SHORT).show();
                footerView.setText(R.string.err);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            // execute receives a String[] as its varargs array, so this cast of objects succeeds.
            return runVersionCheck((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            showVersionResult((Boolean) result);
        }
    }

    /**
     * Each instance fetches the single image numbered imageIndex, then decides in onPostExecute
     * whether to start another instance.
     */
    private class ImageDownloadTask extends AsyncTask
    {

        protected void onPreExecute()
        {
            super.onPreExecute();
        }

        protected Bitmap downloadImage(String... params)
        {
            try
            {
                // Base path plus index. For index 2 this fetches 3Dasiasec_wv_2.jpg and saves it
                // as 3Dasiasec_wv_2.png; BitmapFactory decodes by content, not by file name.
                imageUrl = "http://103.233.24.79/INSAT/LIVEIMD_WV/";

                imageUrl += "3Dasiasec_wv_"+imageIndex+".jpg";

                downloadFile(imageUrl, "3Dasiasec_wv_"+imageIndex+".png");

                // Decoding the saved file checks the download. A missing file throws and is caught
                // here, and undecodable data makes decodeStream return null. Either way the chain
                // ends through the failure branch.
                downloadedBitmap = BitmapFactory.decodeStream( new FileInputStream(new File(imageDir, "3Dasiasec_wv_"+imageIndex+".png")));
            }
            catch(Exception e)
            {
                e.printStackTrace();
                downloadedBitmap = null;
            }

            return downloadedBitmap;
        }

        /**
         * After images 1 and 2 it starts the next download. After image 3 it repaints only if
         * imageDir holds exactly three files.
         */
        protected void showDownloadResult(Bitmap result)
        {
            if(result != null)
            {
               if (imageIndex < 3)
               {
                   // Fetch the next image
                   downloadDialog.setIndeterminate(false);
                   downloadDialog.setProgressStyle(3);

                   // Each successful download advances imageIndex and then starts the next task,
                   // so images are fetched one after another, never in parallel.
                   imageIndex++;
                   new ImageDownloadTask().execute(new String[0]);

               }
               else
               {
                   File[] list = imageDir.listFiles();

                   // Exactly three, because the directory was emptied before the chain began and
                   // the version file is written only after this check. Any other count skips the
                   // whole block, including dismissing the dialog.
                   if (list.length == 3)
                         {
                             try
                             {
                                // Get the cached file
                                File f = new File(imageDir, "3Dasiasec_wv_2.png");
                                currentBitmap = BitmapFactory.decodeStream( new FileInputStream(f));
                                imageView1 = (ImageView) rootView.findViewById(R.id.img);
                                imageView1.setImageBitmap(currentBitmap);

                                f = new File(imageDir, "3Dasiasec_wv_1.png");
                                currentBitmap = BitmapFactory.decodeStream( new FileInputStream(f));
                                imageView2 = (ImageView) rootView.findViewById(R.id.img2);
                                imageView2.setImageBitmap(currentBitmap);

                                f = new File(imageDir, "3Dasiasec_wv_3.png");
                                currentBitmap = BitmapFactory.decodeStream( new FileInputStream(f));
                                imageView3 = (ImageView) rootView.findViewById(R.id.img3);
                                imageView3.setImageBitmap(currentBitmap);

                             }
                             catch(Exception e)
                             {
                                 e.printStackTrace();
                             }

                            footerView.setText(R.string.suc);

                            imageIndex = 1;
                            // The directory holds three files here, so the footer switches to the
                            // directory time, replacing the success text set just above.
                            refreshLastUpdated();

                            Toast.makeText(getActivity(), R.string.suc, Toast.LENGTH_SHORT).show();

                            try
                            {
                                // Stores the version that the check fetched, not one fetched again
                                // now.
                                // Storing it only after a complete set is what keeps the next
                                // check from downloading again.
                                saveRemoteVersion();
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }

                            // Update to 100% and close the download dialog
                            progress = 100;
                            downloadDialog.dismiss();
                            progress = 0;


                         }
               }
            }
            else
            {
                // Any image failing ends the chain. Files already fetched stay and no version file
                // exists, so the next check downloads again, and the footer later shows the
                // partial-set text.
                downloadDialog.dismiss();
                Toast.makeText(getActivity(), R.string.nn, Toast.LENGTH_SHORT).show();
                footerView.setText(R.string.err);
                imageIndex = 1;
                progress = 0;
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return downloadImage((String[]) objects);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            showDownloadResult((Bitmap) result);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Builds the tab: private directories, pull-to-refresh wiring, cached images, touch
        // handling and the footer.
        rootView = inflater.inflate(R.layout.tab_2, container, false);
        contextWrapper = new ContextWrapper(getActivity().getApplicationContext());
        imageDir = contextWrapper.getDir("imdwv", Context.MODE_PRIVATE);
        versionDir = contextWrapper.getDir("imdversion", Context.MODE_PRIVATE);

        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);

        swipeRefresh.setColorSchemeResources(R.color.secondary_text);


        swipeRefresh.setOnRefreshListener(
            new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh()
                {

                    // The status is read at once but acted on 500 ms later by a Handler created on
                    // the main thread.
                    connectionStatus = getConnectionStatus();

                    new Handler().postDelayed(new Runnable()
                    {
                        public void run() {

                            if(connectionStatus.equals("enabled"))
                            {
                                checkForUpdates();
                                // The refresh spinner is hidden right after the check starts; the
                                // check's own dialog shows progress from then on.
                                swipeRefresh.setRefreshing(false);
                            }
                            else
                            {
                                Toast.makeText( getActivity(), "" + connectionStatus, Toast.LENGTH_SHORT).show();
                                swipeRefresh.setRefreshing(false);
                            }

                        }
                    }, 500);
                }
            });

        footerView = (TextView) rootView.findViewById(R.id.footer);

        // The first missing file throws, and the empty catch leaves that view and any later ones
        // with their layout images. Because the order is 2, 1, 3, a missing image 2 skips all
        // three.
        try {
            File f = new File(imageDir, "3Dasiasec_wv_2.png");
            currentBitmap = BitmapFactory.decodeStream( new FileInputStream(f));
            imageView1 = (ImageView) rootView.findViewById(R.id.img);
            imageView1.setImageBitmap(currentBitmap);

            f = new File(imageDir, "3Dasiasec_wv_1.png");
            currentBitmap = BitmapFactory.decodeStream( new FileInputStream(f));
            imageView2 = (ImageView) rootView.findViewById(R.id.img2);
            imageView2.setImageBitmap(currentBitmap);

            f = new File(imageDir, "3Dasiasec_wv_3.png");
            currentBitmap = BitmapFactory.decodeStream( new FileInputStream(f));
            imageView3 = (ImageView) rootView.findViewById(R.id.img3);
            imageView3.setImageBitmap(currentBitmap);
        } catch (Exception e) {

        }

        // Looked up again because the try block may have exited before assigning these fields.
        imageView1 = (ImageView) rootView.findViewById(R.id.img);
        imageView2 = (ImageView) rootView.findViewById(R.id.img2);
        imageView3 = (ImageView) rootView.findViewById(R.id.img3);
        // Zoom is attached to the first image only, and only once it is clicked.
        imageView1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                setupZoom(imageView1);
            }
        });

        imageView2.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                // Consumes every touch on this view and turns pull-to-refresh off until the finger
                // lifts; MatrixChangeListener also turns it off while the first image is zoomed.
                swipeRefresh.setEnabled(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL);
                return true;
            }
        });

        imageView3.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                swipeRefresh.setEnabled(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL);
                return true;
            }
        });

        footerView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                swipeRefresh.setEnabled(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL);
                return true;
            }
        });

        // Sets the footer from the cached files, and puts a placeholder in the top view when
        // nothing is cached.
        refreshLastUpdated();

        return rootView;
    }

    /**
     * Limits zoom to between 1x and 2x. The matrix listener toggles pull-to-refresh, and the tap
     * listener does nothing.
     */
    public void setupZoom(ImageView iv) {
        photoAttacher = new PhotoViewAttacher(iv);
        photoAttacher.setMaximumScale(2.0f);
        photoAttacher.setMinimumScale(1.0f);
        photoAttacher.setOnMatrixChangeListener(new MatrixChangeListener());
        photoAttacher.setOnViewTapListener(new ViewTapListener());
    }

    /**
     * Updates the footer first; the check task's onPreExecute then runs on this calling UI thread.
     */
    public void checkForUpdates()
    {
        refreshLastUpdated();
        new VersionCheckTask().execute(new String[0]);
    }

    private class MatrixChangeListener implements PhotoViewAttacher.OnMatrixChangedListener
    {
        @Override
        public void onMatrixChanged(RectF rect)
        {
            // Pull-to-refresh only works while the image is not zoomed
            if(photoAttacher!=null)
            {
                // Exact float comparison: a scale of 1.0, or 0.99999994 (the largest float below
                // 1.0), counts as unzoomed. A scale of 1.2, for example, disables refresh.
                if(photoAttacher.getScale() == Float.parseFloat("0.99999994") || photoAttacher.getScale() == Float.parseFloat("1.0"))
                    swipeRefresh.setEnabled(true);
                else
                    swipeRefresh.setEnabled(false);
            }
        }
    }

    private class ViewTapListener implements PhotoViewAttacher.OnViewTapListener
    {
        @Override
        public void onViewTap(View view, float x, float y)
        {
        }
    }

    /**
     * Reads the whole file in 1024-char chunks and concatenates them. On any error, such as a
     * missing file, it returns "0". If opening fails, vReader is still null and closing it throws
     * inside the silent catch.
     */
    public String readVersionFile(File file)
    {
        String strTemp = "0";
        InputStreamReader vReader = null;
        try
        {
            FileInputStream in = new FileInputStream(new File(file.getAbsolutePath().toString()));

            vReader = new InputStreamReader(in);
            int numRead = 0;
            char[] inputBuffer = new char[1024];
            // Cleared first, so an empty file yields "", which parseInt in isUpdateAvailable
            // rejects.
            strTemp = "";

            while((numRead = vReader.read(inputBuffer)) > 0)
            {
                String readData = String.copyValueOf(inputBuffer, 0, numRead);
                strTemp+=readData;
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
            strTemp = "0";
        }
        finally
        {
            try{
                vReader.close();
            }
            catch(Exception ee)
            {

            }
        }
        return strTemp;
    }


    /**
     * Chooses the footer by file count in imageDir. Three or four files (three images, plus the
     * version file once saved) show the directory time. Zero shows a placeholder. One, two or more
     * than four show the partial-set text. A missing directory is treated like an empty one.
     */
    public void refreshLastUpdated()
    {
        if (imageDir.exists() && imageDir.isDirectory())
        {
            int len = imageDir.listFiles().length;

            if (len == 3 || len == 4) {
                // Uses the directory's own modification time, not the time of any single image.
                long lastModified = imageDir.lastModified();
                lastModifiedDate = new Date(lastModified);
                // hh with a gives a 12-hour clock followed by an AM/PM marker.
                dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
                formattedDate = dateFormat.format(lastModifiedDate);
                footerView.setText(String.valueOf(formattedDate));
                lastStatusText = formattedDate;
            } else if (len == 0) {
                footerView.setText(R.string.swd);
                // imageView2 is re-pointed at the top view R.id.img here; the touch listener set
                // earlier stays on the img2 view.
                imageView2 = (ImageView) rootView.findViewById(R.id.img);
                imageView2.setImageResource(R.drawable.earth126);
            } else {
                footerView.setText(R.string.dfl);
            }
        } else {
            footerView.setText(R.string.swd);
            imageView2 = (ImageView) rootView.findViewById(R.id.img);
            imageView2.setImageResource(R.drawable.earth126);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item id is read but not used; handling falls through to the default implementation.
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

}
