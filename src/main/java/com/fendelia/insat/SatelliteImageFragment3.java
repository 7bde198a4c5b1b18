/*
 * Shows three satellite images cached in a private app directory and, on swipe-to-refresh,
 * downloads them again when the server's version number is newer than the stored one. The refresh
 * goes from a network check to startVersionCheck, then to VersionCheckTask, which fetches and
 * compares the number in the background and, back on the UI thread, either reports nothing new or
 * clears the cache and starts a chain of ImageDownloadTask runs for images 1 to 3. After the third
 * image, the views are reloaded and the version is saved. onCreateView must run first, because it
 * sets cacheDir, rootView and footerText, which every later step uses.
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

public class SatelliteImageFragment3 extends android.support.v4.app.Fragment
{
    /**
     * Turned on and off by the touch listeners and the zoom listener, so a drag on an image is not
     * taken as a pull to refresh.
     */
    private SwipeRefreshLayout swipeRefresh;

    /**
     * The refresh handler compares this status with "enabled" and otherwise shows it to the user
     * as a toast.
     */
    private String getNetworkState()
    {
        return NetworkUtils.getNetworkStatus(getActivity());
    }
	
	ImageView imageView;
	ImageView imageView2;
	ImageView imageView3;
	ContextWrapper contextWrapper;
	/**
	 * Holds the three images and the stored version file, so it normally has 3 entries just after
	 * a download and 4 once the version is saved; refreshImageStatus relies on these counts.
	 */
	File cacheDir;
	File versionDir;
	ProgressDialog downloadDialog;
	ProgressDialog checkDialog;
	String networkState;
    Date lastModifiedDate;
    SimpleDateFormat dateFormat;
	String lastModifiedText;
    private int downloadProgress = 0;
    private boolean refreshEnabled = false;
	TextView footerText;
	String imageUrl;
	String lastUpdatedText = "";
	Bitmap currentBitmap;
	Bitmap downloadedBitmap;
	View rootView = null;
	/**
	 * Which image (1 to 3) the running ImageDownloadTask fetches; it is set to 1 before a chain
	 * and again after success or failure.
	 */
	int imageIndex = 1;
	String pendingText = null;
	/**
	 * Written by VersionCheckTask on its background thread, then read by isNewVersionAvailable in
	 * that same task and by saveVersion after the last image arrives.
	 */
	String pendingVersion;

    /**
     * Reads the whole response into a growable byte buffer, starting at a capacity of 50, before
     * it opens the file, so a failure while reading leaves no file. Every exception is printed and
     * swallowed; callers only see the failure when decoding the file throws or returns null.
     */
    private void downloadFile(String imageurl, String filename)
	{
		 try{
			 File file = new File(cacheDir, filename);
			    URL url = new URL(imageurl);

			    URLConnection ucon = url.openConnection();
			    InputStream is = ucon.getInputStream();
			    BufferedInputStream bis = new BufferedInputStream(is);

			    ByteArrayBuffer baf = new ByteArrayBuffer(50);
			    int current = 0;
			    // read() gives each byte as 0 to 255 and -1 at end of stream, so the cast back to
			    // byte keeps the original value.
			    while ((current = bis.read()) != -1) {
			            baf.append((byte) current);
			    }

			    FileOutputStream fos = new FileOutputStream(file);
			    fos.write(baf.toByteArray());
			    fos.close();
	        }
		 catch(Exception ex)
			 {
			    ex.printStackTrace();
			 }
	}

    /**
     * Returns true when no version is stored yet, for example on first run or after the cache was
     * cleared. Otherwise it compares as integers: stored "5" against remote "6" gives true, and
     * against "5" gives false. Text that is not a number, or a null pendingVersion, makes parseInt
     * throw; checkVersion catches that and reports false.
     */
    public boolean isNewVersionAvailable()
    {
        boolean available = true;
        File file = new File(cacheDir, "versionsatCurrTemp.txt");
        if(file.exists())
        {
            String oldVersion = readVersionFile(file);
            String newVersion = pendingVersion;
            if(Integer.parseInt(oldVersion) >= Integer.parseInt(newVersion))
                available = false;
        }
        return available;
    }

    /**
     * Returns the remote file's first line. It stays "0" if opening or reading fails before
     * readLine assigns a value, and it is null when the remote file is empty.
     */
    public String fetchRemoteVersion()
    {
        String mLine = "0";
        BufferedReader in = null;

        try
        {
            URL versionUrl = new URL("http://203.0.113.10/INSAT/LIVEIMD_TEMP/versionsatCurrTemp.txt");
            in = new BufferedReader(new InputStreamReader(versionUrl.openStream()));
            // readLine drops the line terminator, so the stored version has no trailing newline.
            mLine = in.readLine();
            if (mLine == null)
            {
                try
                {
                    if (in != null)
                    {
                        in.close();
                    }
                }
                catch (Exception ex)
                {
                }

            }
        }
        catch (MalformedURLException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        finally
        {
            try
            {
                if (in != null)
                {
                    in.close();
                }
            }
            catch (Exception ex) {}
        }
        return mLine;
    }

    /**
     * Writes the number that the check fetched, not one fetched again. The file is overwritten
     * (append false), and readLine's result has no newline, so readVersionFile gets back a string
     * parseInt accepts.
     */
    public void saveVersion() {
        try {
            File file = new File(cacheDir, "versionsatCurrTemp.txt");
            FileOutputStream fOut = new FileOutputStream(new File(file.getAbsolutePath().toString()), false);
            OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
            myOutWriter.write(pendingVersion);
            myOutWriter.close();
            fOut.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the footer from the current cache first, then starts the check asynchronously and
     * returns at once.
     */
    public void startVersionCheck() {
        refreshImageStatus();
        new VersionCheckTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.tab_2, container, false);
        contextWrapper = new ContextWrapper(getActivity().getApplicationContext());
        // getDir creates the directory if it is missing, so cacheDir exists after this even on
        // first launch.
        cacheDir = contextWrapper.getDir("imdCurrTemp", Context.MODE_PRIVATE);
        versionDir = contextWrapper.getDir("imdversion", Context.MODE_PRIVATE);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
        swipeRefresh.setColorSchemeResources(R.color.secondary_text);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                networkState = getNetworkState();
                // The Handler is bound to the UI thread's looper, because onRefresh runs there, so
                // the check starts on the UI thread 500 ms after the pull. networkState is read
                // before the delay.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (networkState.equals("enabled")) {
                            startVersionCheck();
                            swipeRefresh.setRefreshing(false);
                        } else {
                            Toast.makeText(getActivity(), networkState + "", Toast.LENGTH_SHORT).show();
                            swipeRefresh.setRefreshing(false);
                        }
                    }
                }, 500);
            }
        });
        footerText = (TextView) rootView.findViewById(R.id.footer);

        // Fills img from file 2, img2 from file 1 and img3 from file 3. The first missing or
        // unreadable file, as on first launch, throws and skips the rest silently, which is why
        // the views are looked up again below.
        try {
            File file = new File(cacheDir, "3Dasiasec_ir1_temp_2.png");
            currentBitmap = BitmapFactory.decodeStream(new FileInputStream(file));
            imageView = (ImageView) rootView.findViewById(R.id.img);
            imageView.setImageBitmap(currentBitmap);

            File file1 = new File(cacheDir, "3Dasiasec_ir1_temp_1.png");
            currentBitmap = BitmapFactory.decodeStream(new FileInputStream(file1));
            imageView2 = (ImageView) rootView.findViewById(R.id.img2);
            imageView2.setImageBitmap(currentBitmap);

            File file2 = new File(cacheDir, "3Dasiasec_ir1_temp_3.png");
            currentBitmap = BitmapFactory.decodeStream(new FileInputStream(file2));
            imageView3 = (ImageView) rootView.findViewById(R.id.img3);
            imageView3.setImageBitmap(currentBitmap);
        }
        catch (Exception e) {
        }

        imageView = (ImageView) rootView.findViewById(R.id.img);
        imageView2 = (ImageView) rootView.findViewById(R.id.img2);
        imageView3 = (ImageView) rootView.findViewById(R.id.img3);
        // Only the first image can zoom, and its attacher is built on the first click rather than
        // on creation.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setupZoom(imageView);
            }
        });
        // These listeners consume every touch and disable swipe refresh until the finger lifts.
        // ZoomChangeListener also disables it while the image is zoomed.
        imageView2.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                swipeRefresh.setEnabled(arg1.getAction() == MotionEvent.ACTION_UP || arg1.getAction() == MotionEvent.ACTION_CANCEL);
                return true;
            }
        });
        imageView3.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                swipeRefresh.setEnabled(arg1.getAction() == MotionEvent.ACTION_UP || arg1.getAction() == MotionEvent.ACTION_CANCEL);
                return true;
            }
        });
        footerText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                swipeRefresh.setEnabled(arg1.getAction() == MotionEvent.ACTION_UP || arg1.getAction() == MotionEvent.ACTION_CANCEL);
                return true;
            }
        });
        // Sets the footer to the cache time or to a status message as soon as the view exists.
        refreshImageStatus();
        return rootView;
    }
	
	 /**
	  * Reads the whole file in chunks of 1024 chars and joins them. On any exception it returns
	  * "0" and drops whatever was read before the failure.
	  */
	 public String readVersionFile( File ver_file)
	    {
	    	InputStreamReader inputStreamReader= null;
	        String versionText = "0";
	        try {
	        	
	            FileInputStream fIn = new FileInputStream(new File( ver_file.getAbsolutePath().toString() ));
	            inputStreamReader = new InputStreamReader(fIn);
	            char[] inputBuffer = new char[1024];
	            versionText = "";
	            int charRead;
	            while ((charRead = inputStreamReader.read(inputBuffer))>0) {
	                // char to string conversion
	                String readstring = String.copyValueOf(inputBuffer,0,charRead);
	                versionText += readstring;
	            }
	        } 
	        catch ( Exception x) {
	            x.printStackTrace();
	            versionText = "0";
	        } 
	        finally {
	        	// If opening the file failed, the reader is still null; the NullPointerException
	        	// from close is caught here and ignored.
	        	try { inputStreamReader.close(); } catch (Exception x) {}
	        }
	        
	    	
	    	return versionText;
	    	
	    }
	
	
	

    /**
     * Picks the footer text from the number of entries in cacheDir. With 3 or 4 (three images,
     * with or without the version file) it shows the directory's last-modified time on a 12-hour
     * clock with an AM/PM marker. With 0, or when the directory is gone, it asks for a download
     * and shows a placeholder picture. Any other count shows a different message.
     */
    public void refreshImageStatus() {
        if (cacheDir.exists() && cacheDir.isDirectory()) {
            int numFiles = cacheDir.listFiles().length;
            if (numFiles == 3 || numFiles == 4) {
                long lastModified = cacheDir.lastModified();
                lastModifiedDate = new Date(lastModified);
                // lastUpdatedText keeps this value, so the "no new version" dialog can restore it
                // to the footer.
                dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
                lastModifiedText = dateFormat.format(lastModifiedDate);
                footerText.setText(String.valueOf(lastModifiedText));
                lastUpdatedText = lastModifiedText;
            } else if (numFiles == 0) {
                footerText.setText(R.string.swd);
                // The placeholder goes on the view with id img, and imageView2 is pointed at that
                // view.
                imageView2 = (ImageView) rootView.findViewById(R.id.img);
                imageView2.setImageResource(R.drawable.earth126);
            } else {
                footerText.setText(R.string.dfl);
            }
        } else {
            footerText.setText(R.string.swd);
            imageView2 = (ImageView) rootView.findViewById(R.id.img);
            imageView2.setImageResource(R.drawable.earth126);
        }
    }

    /**
     * Read by ZoomChangeListener, which always checks the most recently built attacher.
     */
    uk.co.senab.photoview.PhotoViewAttacher photoAttacher;
	
	 /**
	  * Each call builds a new PhotoViewAttacher and replaces photoAttacher.
	  */
	 public void setupZoom(ImageView image)
	 {
		 photoAttacher= new uk.co.senab.photoview.PhotoViewAttacher( image );
		 // Scale is kept between 1x and 2x, so the base scale that allows refreshing is also the
		 // minimum.
		 photoAttacher.setMaximumScale(2.0F);
		 photoAttacher.setMinimumScale(1.0F);

		 ZoomChangeListener changeListener = new ZoomChangeListener();
		 photoAttacher.setOnMatrixChangeListener(changeListener);
		 
		 ViewTapListener tapListener = new ViewTapListener();
		 photoAttacher.setOnViewTapListener(tapListener);
	 }

    private class ZoomChangeListener implements uk.co.senab.photoview.PhotoViewAttacher.OnMatrixChangedListener
    {
        @Override
        public void onMatrixChanged(RectF zoomRect)
        {
            // swipe-to-refresh is only allowed while the image is at its base scale
            if (photoAttacher != null)
            {
                // Exact equality: refresh is enabled only when getScale() is exactly 1.0f or 0.99999994f,
                // the float just below it. Any other value disables it.
                if ((photoAttacher.getScale() == Float.parseFloat("0.99999994")) || (photoAttacher.getScale() == Float.parseFloat("1.0")))
                {
                    swipeRefresh.setEnabled(true);
                }
                else
                {
                    swipeRefresh.setEnabled(false);
                }
            }
        }

    }

    private class ViewTapListener implements uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener
    {
        @Override
        public void onViewTap(View view, float v, float v2)
        {
        }
    }
    /**
     * checkVersion runs on a background thread, and onVersionChecked runs on the UI thread with
     * its result.
     */
    private class VersionCheckTask extends AsyncTask<String, Void, Boolean> {

        Boolean result = false;

        protected Boolean checkVersion(String... path) {
            try {
                // If the fetch fails, pendingVersion is "0". A stored version then compares as not
                // newer, but with no stored file a download still starts and fails on its first
                // image.
                pendingVersion = fetchRemoteVersion();
                result = isNewVersionAvailable();

            } catch (Exception e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onPreExecute() {
            // A new spinner dialog is made for each check and cannot be closed by touching outside
            // it. The result handler dismisses it on every path.
            checkDialog = new ProgressDialog(getActivity());
            checkDialog.setCanceledOnTouchOutside(false);
            checkDialog.setMessage(getActivity().getApplicationContext().getString(R.string.check));
            checkDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            checkDialog.setIndeterminate(true);
            checkDialog.show();
            super.onPreExecute();
        }

        protected void onVersionChecked(Boolean result) {
            if (result != null) {
                if (result) {
                    checkDialog.dismiss();
                    // delete all files
                    if (cacheDir.exists()) {
                        File[] files = cacheDir.listFiles();
                        for (File file : files) {
                            file.delete();
                        }
                    }
                    footerText.setText(R.string.dwl);
                    downloadDialog = new ProgressDialog(getActivity());
                    downloadDialog.setCanceledOnTouchOutside(false);
                    downloadDialog.setMessage(getActivity().getApplicationContext().getString(R.string.dwl));
                    downloadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    downloadDialog.setProgress(downloadProgress);
                    downloadDialog.setIndeterminate(true);
                    downloadDialog.show();
                    footerText.setText(R.string.dwl);
                    imageIndex = 1;
                    new ImageDownloadTask().execute();
                } else {
                    checkDialog.dismiss();
                    footerText.setText(R.string.nn);
                    // The later setCancelable(true) takes effect, so Back can close this dialog.
                    // In that case the OK handler does not run and the footer keeps the "nothing
                    // new" text.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setCancelable(false);
                    builder.setMessage(R.string.nn);
                    builder.setCancelable(true);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            footerText.setText(lastUpdatedText);
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
            } else {
                checkDialog.dismiss();
                Toast.makeText(getActivity(), R.string.nn, Toast.LENGTH_SHORT).show();
                footerText.setText(R.string.err);
            }
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return checkVersion(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onVersionChecked(result);
        }

    }

    /**
     * One task fetches one image. Each run starts the next from onPostExecute, so the three
     * downloads run one after another, never at once.
     */
    private class ImageDownloadTask extends AsyncTask<String, Void, Bitmap> {
        /**
         * Fetches the remote ".jpg" for imageIndex, saves it under the matching ".png" name, and
         * decodes it. downloadedBitmap is set to null when this throws before the decode.
         */
        protected Bitmap downloadImage(String... path) {
            try {
                imageUrl = "http://203.0.113.10/INSAT/LIVEIMD_TEMP/";
                // Only the local name ends in .png; the bytes are saved unchanged, and
                // BitmapFactory detects the format from the content.
                imageUrl = imageUrl + "3Dasiasec_ir1_temp_" + imageIndex + ".jpg";
                downloadFile(imageUrl, "3Dasiasec_ir1_temp_" + imageIndex + ".png");
                File file = new File(cacheDir, "3Dasiasec_ir1_temp_" + imageIndex + ".png");
                // decodeStream returns null for data it cannot decode, which ends the chain
                // through the failure branch just like a thrown exception.
                downloadedBitmap = BitmapFactory.decodeStream(new FileInputStream(file));
            } catch (Exception e) {
                e.printStackTrace();
                downloadedBitmap = null;
            }
            return downloadedBitmap;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected void onImageDownloaded(Bitmap result) {
            // A null bitmap stops the chain. While imageIndex is below 3, the index is advanced
            // and another task is started.
            if (result != null) {
                if (imageIndex < 3) {
                    downloadDialog.setIndeterminate(false);
                    downloadDialog.setProgressStyle(3);
                    ImageDownloadTask imageDownloadTask = new ImageDownloadTask();
                    // imageIndex goes up before execute, so the new task's background work sees
                    // the next index; for example, after image 1 the next task fetches image 2.
                    imageIndex++;
                    imageDownloadTask.execute();
                } else {
                    // The version file was deleted before the chain, so three downloaded images
                    // give exactly 3 entries. With any other count, none of the steps below run,
                    // including dismissing the dialog.
                    if (cacheDir.listFiles().length == 3) {
                        try {
                            File file = new File(cacheDir, "3Dasiasec_ir1_temp_2.png");
                            currentBitmap = BitmapFactory.decodeStream(new FileInputStream(file));
                            imageView = (ImageView) rootView.findViewById(R.id.img);
                            imageView.setImageBitmap(currentBitmap);

                            File file1 = new File(cacheDir, "3Dasiasec_ir1_temp_1.png");
                            currentBitmap = BitmapFactory.decodeStream(new FileInputStream(file1));
                            imageView2 = (ImageView) rootView.findViewById(R.id.img2);
                            imageView2.setImageBitmap(currentBitmap);

                            File file2 = new File(cacheDir, "3Dasiasec_ir1_temp_3.png");
                            currentBitmap = BitmapFactory.decodeStream(new FileInputStream(file2));
                            imageView3 = (ImageView) rootView.findViewById(R.id.img3);
                            imageView3.setImageBitmap(currentBitmap);
                        }
                         catch (Exception e) {
                            e.printStackTrace();
                        }
                        footerText.setText(R.string.suc);
                        imageIndex = 1;
                        // Runs while there are still 3 entries, so the footer shows the new cache
                        // time before saveVersion adds the fourth file.
                        refreshImageStatus();
                        Toast.makeText(getActivity(), R.string.suc, Toast.LENGTH_SHORT).show();
                        try {
                            // The version is saved only after the third image. A chain that stops
                            // earlier leaves no stored version, so the next check downloads
                            // everything again.
                            saveVersion();
                        }
                         catch (Exception e) {
                            e.printStackTrace();
                        }
                        downloadProgress = 100;
                        downloadDialog.dismiss();
                        downloadProgress = 0;
                    }
                }
            } else {
                // Images saved before the failure stay in cacheDir, and with no version file the
                // next refresh starts a full download again.
                downloadDialog.dismiss();
                Toast.makeText(getActivity(), R.string.nn, Toast.LENGTH_SHORT).show();
                footerText.setText(R.string.err);
                imageIndex = 1;
                downloadProgress = 0;
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return downloadImage(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            onImageDownloaded(result);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }

}
