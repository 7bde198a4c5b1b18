/*
 * Shows three satellite images cached in a private app directory, and on pull-to-refresh downloads
 * new ones when a remote version number is higher than the one stored locally. A refresh runs
 * VersionCheckTask, which fetches the remote version into pendingVersion on a background thread
 * and compares it with the local version file. If it is newer, the cache directory is emptied and
 * DownloadImagesTask fetches images 1 to 3, each task starting the next and sharing imageIndex as
 * the counter. After the third image it shows all three, refreshes the footer timestamp and saves
 * pendingVersion as the local version. Touch listeners and the zoom listener switch
 * pull-to-refresh off while a gesture or zoom is active.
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

public class SatelliteImageFragment2 extends Fragment{

	String imageUrl;
	Bitmap downloadedBitmap;
	/**
	 * Number of the image the download chain is fetching, from 1 to 3; it forms both the remote
	 * and the local file name and is set back to 1 when a chain starts or ends.
	 */
	int imageIndex = 1;
    Bitmap bitmap;
	TextView footerText; 
	File tempDir;
	ContextWrapper contextWrapper;
	ImageView imageView1; 
	ImageView imageView2;
	ImageView imageView3;
	ProgressDialog checkDialog;
	ProgressDialog downloadDialog; 
	private SwipeRefreshLayout swipeRefresh;
	private int downloadProgress = 0;
	private boolean isDownloading = false;
	/**
	 * Zoom helper for the first image view; it is replaced on each tap of that view and read by
	 * ZoomMatrixListener.
	 */
	PhotoViewAttacher attacher;
	Date lastModified;
	String formattedDate;
	SimpleDateFormat dateFormat;
	/**
	 * Last timestamp written to the footer by updateFooterText; the no-update dialog puts it back
	 * when dismissed.
	 */
	String lastUpdateText = "";
	File versionDir; 
	View rootView=null;
	String pendingText=null;
	String networkStatus;
	/**
	 * Remote version string written by the check task on its background thread, compared by
	 * isUpdateAvailable and later written to disk by saveLocalVersion.
	 */
	String pendingVersion;
	private String getNetworkStatus() {
		return NetworkUtils.getNetworkStatus(getActivity());
		
	}
	
	/**
	 * Fetches the URL and writes its bytes to the named file in tempDir; any exception is only
	 * printed, so the caller finds out about a failure only when decoding the file gives null or
	 * throws.
	 */
	private void downloadFile(String url, String fileNameToSave) {
       	try {
    	   
    	 File file = new File(tempDir, fileNameToSave);
		 URL pdfUrl = new URL(url);
         URLConnection ucon = pdfUrl.openConnection();

         // download the file
		 InputStream is = ucon.getInputStream();
		 BufferedInputStream bis = new BufferedInputStream(is);

		 // The buffer starts at 50 bytes and grows as single bytes are appended, so the whole
		 // response sits in memory before the file is opened and written.
		 ByteArrayBuffer bmArrayBuffer = new ByteArrayBuffer(50);
		 int current = 0;
		 while((current = bis.read()) != -1){
         	bmArrayBuffer.append((byte) current);
         }
		 FileOutputStream fos = new FileOutputStream(file);
		 fos.write(bmArrayBuffer.toByteArray());
		 fos.close();        

    	  } catch (Exception e) { e.printStackTrace(); }
    }
	
	 /**
	  * Reads the whole file as text in 1024-char chunks and returns it; if opening or reading
	  * fails, the result stays "0".
	  */
	 public String readFileText(File f){
			String result="0";
			InputStreamReader isr = null;
			try {
			File myf = new File(f.getAbsolutePath().toString());
	        FileInputStream fIn = new FileInputStream(myf);
	        isr = new InputStreamReader(fIn );
	        char[] inputBuffer = new char[1024];
	        String readString = "";
	        int charRead;
	        while ((charRead = isr.read(inputBuffer))>0){    
	            //--- convert the chars to a String ---
	            String readData = String.copyValueOf(inputBuffer, 0, charRead);
	            readString += readData;
	        }
			result=readString;
	        isr.close();
			}
			catch (Exception e){e.printStackTrace();} 
			finally
			{
				try {isr.close(); } catch (Exception e) {}
			}
	       return result;
	 }
	
	/**
	 * A missing local version file always counts as an update. Otherwise both strings must parse
	 * as integers: with local "5" and fetched "6" it returns true, with "6" and "6" false. A null
	 * or non-numeric value throws NumberFormatException, which checkVersion catches.
	 */
	public boolean isUpdateAvailable()
	{
		boolean isAvailable = true;
		File versionFile = new File(tempDir, "versionsatCurrCol.txt");
		if(versionFile.exists())
		{
			String versionString = readFileText(versionFile); 
			String fetchedString = pendingVersion;
			int currentVersion = Integer.parseInt(versionString);
			int fetchedVersion = Integer.parseInt(fetchedString);
			if(currentVersion >= fetchedVersion)isAvailable = false;
		}
		return isAvailable;
	}
	
	/**
	 * Returns only the first line of the remote version file. It stays "0" when the connection
	 * fails and becomes null when the response is empty.
	 */
	public String fetchRemoteVersion()
	{
		URL versionUrl;
		String retValue = "0";
		BufferedReader in = null;
		try {
			versionUrl = new URL("http://203.0.113.1/INSAT/LIVEIMD_COL/versionsatCurrCol.txt");
			in = new BufferedReader(new InputStreamReader(versionUrl.openStream()));
			retValue =in.readLine();
			if(retValue==null){in.close();}
		} 
		catch (MalformedURLException e) {  		e.printStackTrace();}   
		catch (IOException e) {
			e.printStackTrace();
		}
		finally
		{
			try {
				in.close();} 
			catch (Exception e) {}
		}
		return retValue;
	}
	
	/**
	 * Called only after all three images have downloaded, so a failed chain leaves no version file
	 * and the next check treats an update as available.
	 */
	public void saveLocalVersion()
	{
		try
		{
			File newVersionFile = new File(tempDir, "versionsatCurrCol.txt");
			FileOutputStream outputStream = new FileOutputStream(new File(newVersionFile.getAbsolutePath().toString()),false);
			OutputStreamWriter versionWriter = new OutputStreamWriter(outputStream);
			// The version that the check fetched is written, so it is the value compared earlier,
			// not one fetched again now. The file is overwritten, not appended.
			versionWriter.write(pendingVersion);
			versionWriter.close();
			outputStream.flush();
		}
		catch (Exception e){e.printStackTrace();} 
	}
	
	/**
	 * Refreshes the footer first, then starts the version check, whose result callback may start
	 * the download chain.
	 */
	public void checkForUpdates(){
 		updateFooterText();
		new VersionCheckTask().execute();
		}
     
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    	// Views and directories are set up here because every other method uses rootView,
	    	// tempDir and footerText, so none of them may run before this.
	    	rootView = inflater.inflate(R.layout.tab_2, container, false);
	    	contextWrapper = new ContextWrapper(getActivity().getApplicationContext());   
	    	// getDir creates the private directory if needed, so tempDir always exists once this
	    	// returns.
	    	tempDir = contextWrapper.getDir("imdColTemp", Context.MODE_PRIVATE);
	    	versionDir = contextWrapper.getDir("imdversion", Context.MODE_PRIVATE);
	    	swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
	    	swipeRefresh.setColorSchemeResources(R.color.secondary_text);
	    	
	    	 swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
       	     @Override
       	     public void onRefresh() {
       	    	networkStatus = getNetworkStatus();
                 // The network status is read at once, but acting on it is delayed 500 ms on the
                 // thread that made the Handler; only the string "enabled" starts a check, and any
                 // other status is shown as a toast.
                 new Handler().postDelayed(new Runnable() {
                     public void run() {
                    	 if(networkStatus.equals("enabled"))
                    	 {
                    	 checkForUpdates();
                    	 swipeRefresh.setRefreshing(false);
                    	 }
                    	 else
                    	 {
                    		 Toast.makeText(getActivity(), networkStatus+"", Toast.LENGTH_SHORT ).show();
                    		 swipeRefresh.setRefreshing(false);
                    	 }
                     }
                 }, 500);
       	    	 }
       	     });
		   footerText = (TextView) rootView.findViewById(R.id.footer);

		   // Cached files show in a crossed order: image 2 in the first view, image 1 in the
		   // second, image 3 in the third. A missing file throws, which skips the remaining images
		   // without an error message.
		   try{
	     	   File image = new File(tempDir, "3Dasiasec_dmp_2.png");
	           bitmap = BitmapFactory.decodeStream(new FileInputStream(image));
	           imageView1 = (ImageView) rootView.findViewById(R.id.img);
	           imageView1.setImageBitmap(bitmap);
	           		           
	           image = new File(tempDir, "3Dasiasec_dmp_1.png");
	           bitmap = BitmapFactory.decodeStream(new FileInputStream(image));
	           imageView2 = (ImageView) rootView.findViewById(R.id.img2);
	           imageView2.setImageBitmap(bitmap);
	           		           
	           image = new File(tempDir, "3Dasiasec_dmp_3.png");
	           bitmap = BitmapFactory.decodeStream(new FileInputStream(image));
	           imageView3 = (ImageView) rootView.findViewById(R.id.img3);
	           imageView3.setImageBitmap(bitmap);
	           }
	           catch(Exception e)
	           {
	           }
	    
	    // The views are looked up again because the try block above may have stopped before
	    // assigning them.
	    imageView1 = (ImageView) rootView.findViewById(R.id.img);
	    imageView2 = (ImageView) rootView.findViewById(R.id.img2);
	    imageView3 = (ImageView) rootView.findViewById(R.id.img3);
	
	        // Only the first view gets zoom, and a new attacher is made on each click.
	        imageView1.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	setupZoom(imageView1);
		    }
		    });
	        
	        // Returning true consumes the touch, and refresh stays disabled until the finger
	        // lifts; a zoom change away from scale 1.0 also turns it off.
	        imageView2.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			    	swipeRefresh.setEnabled(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL);
			    	return true;
			    }
			    });
	        imageView3.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			    	swipeRefresh.setEnabled(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL);
			    	return true;
			    }
			    });		
	        footerText.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event) {
			    	swipeRefresh.setEnabled(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL);
			    	return true;
			    	}
			    });
	        
	        updateFooterText();
		return rootView;
	}
	

	/**
	 * Chooses the footer text from how many files tempDir holds. Three or four files (the images,
	 * with or without the version file) show the directory's last-modified time. None shows a
	 * prompt and a placeholder image, and any other count shows a different message.
	 */
	public void updateFooterText()
	{
		if (tempDir.exists() && tempDir.isDirectory())
		{
			 int nTemp = tempDir.listFiles().length;
			 if (nTemp ==3 || nTemp ==4)
			 {
					long lastModified = tempDir.lastModified();	
					this.lastModified = new Date(lastModified);
					// Twelve-hour clock with an AM/PM marker, for example 05/03/2020 02:07:09 PM.
					dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
					formattedDate = dateFormat.format(this.lastModified);
	    	    	footerText.setText(String.valueOf(formattedDate));
		    		lastUpdateText =formattedDate;
			 }
			 else 
			 {
					// An empty cache puts the placeholder drawable into the view with id img, the
					// one that otherwise shows image 2.
					if(nTemp == 0)
					{
		    	    footerText.setText(R.string.swd);
		    	    imageView2 = (ImageView) rootView.findViewById(R.id.img);
		    	    imageView2.setImageResource(R.drawable.earth126);
		    	    
			    	}
					else 
					{
				    	    footerText.setText(R.string.dfl);		
					}
			 }
		}
		else
	    {
			footerText.setText(R.string.swd);
	    	imageView2 = (ImageView) rootView.findViewById(R.id.img);
	    	imageView2.setImageResource(R.drawable.earth126);
	    }
	}
	
	/**
	 * Runs the version check off the main thread, then on the main thread either starts the
	 * download chain or says no update is needed.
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
		
	    /**
	     * If the fetch or the comparison throws, updateNeeded keeps its initial false, so errors
	     * are reported the same way as no update.
	     */
	    protected Boolean checkVersion(String... unused) {
	    try {
	    pendingVersion = fetchRemoteVersion();
	    updateNeeded = isUpdateAvailable(); 
	     }
	    catch (Exception e){e.printStackTrace();} 
	    return updateNeeded;
	    }
		
	    /**
	     * A true result empties tempDir before downloading, version file included, so the new
	     * images are the only files present when the chain ends.
	     */
	    protected void showResult(Boolean result) {	
	    if(result!=null){
	    	 if(result == true)
		        {
		     checkDialog.dismiss();
		     if (tempDir.exists())
		         {
		             File[] files = tempDir.listFiles();
		             for(File file : files){file.delete(); }   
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
	    	 new DownloadImagesTask().execute();
	    			      } 

					 else if(result == false)
					 {
				        checkDialog.dismiss();
				        footerText.setText(R.string.nn);
				        // The OK button puts the footer back to the last timestamp, replacing the
				        // no-update message set just above.
				        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
				        alertDialog.setCancelable(false);
 				        alertDialog.setMessage(R.string.nn);
 				        alertDialog.setCancelable(true);
						   alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog,int id) {
					                	footerText.setText(lastUpdateText);
					                	dialog.cancel(); 	}
					                 });
					 
					 AlertDialog alert = alertDialog.create();
					        alert.show();
					 
					 }
	    	 }
	    	 else 
	    	 {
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
	        showResult((Boolean) result);
	    }   
	}
	
	/**
	 * Each instance downloads the image numbered by imageIndex; on success, showImage starts a new
	 * instance for the next number until three are done.
	 */
	private class DownloadImagesTask extends AsyncTask<String, Void, Bitmap> {

		
		@Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

	    protected Bitmap downloadImage(String... unused) {

	        try {                
	            // With imageIndex 2 this fetches the remote file 3Dasiasec_dmp_2.jpg and saves it
	            // as 3Dasiasec_dmp_2.png; the decoder reads the content, not the extension.
	            imageUrl = "http://203.0.113.1/INSAT/LIVEIMD_COL/";
	            	imageUrl += "3Dasiasec_dmp_"+imageIndex+".jpg";
	                downloadFile(imageUrl, "3Dasiasec_dmp_"+imageIndex+".png");
	                downloadedBitmap = BitmapFactory.decodeStream(new FileInputStream(new File(tempDir, "3Dasiasec_dmp_"+imageIndex+".png")));
	            	 }
	                catch (Exception e) {  		e.printStackTrace(); downloadedBitmap = null;}        

	           return downloadedBitmap; 
	    }

	    protected void showImage (Bitmap result) {			
	    	 
	    	if(result!=null)
	    	 {
	    		// Images 1 and 2 raise the counter and start the next task; only after image 3
	    		// does the chain show the images and finish.
	    		if(imageIndex < 3)
		    	{
	    			downloadDialog.setIndeterminate(false);
	    			downloadDialog.setProgressStyle(3);
	    			imageIndex++;
	    			new DownloadImagesTask().execute();
	    					    	}
	    			else
				    {
					    File nFiles[] = tempDir.listFiles();
						// Only the three images can be here: showResult emptied the directory,
						// including the version file, and saveLocalVersion runs only after this
						// check. A missing image returns null and ends the chain in the error branch
						// below.
						if(nFiles.length == 3)
						{
							try{
						           	   File image = new File(tempDir, "3Dasiasec_dmp_2.png");
						                bitmap = BitmapFactory.decodeStream(new FileInputStream(image));
						                imageView1 = (ImageView) rootView.findViewById(R.id.img);
						                imageView1.setImageBitmap(bitmap);

							           image = new File(tempDir, "3Dasiasec_dmp_1.png");
						                bitmap = BitmapFactory.decodeStream(new FileInputStream(image));
						                imageView2 = (ImageView) rootView.findViewById(R.id.img2);
						                imageView2.setImageBitmap(bitmap);
						                		           
						                image = new File(tempDir, "3Dasiasec_dmp_3.png");
						                bitmap = BitmapFactory.decodeStream(new FileInputStream(image));
						                imageView3 = (ImageView) rootView.findViewById(R.id.img3);
					                imageView3.setImageBitmap(bitmap);
						                }
						                catch(Exception e)
						                {
						                	e.printStackTrace();
						                }

						// updateFooterText runs while there are three files, so the footer gets
						// the timestamp and replaces the success text set just before.
						footerText.setText(R.string.suc);
						imageIndex = 1;
						updateFooterText();
						Toast.makeText(getActivity(), R.string.suc, Toast.LENGTH_SHORT).show();
						try
						{
							saveLocalVersion();
						}
						catch (Exception e){e.printStackTrace();} 
						downloadProgress = 100;
						downloadDialog.dismiss();
						downloadProgress = 0;
				    }
			    	
				    }
	    		}
	    		else{
	    		    // Any image that fails to decode ends the chain here. Files already saved stay
	    		    // in tempDir, and no version is saved.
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
	        showImage((Bitmap) result);
	    }    


	        
	}
    
	// Enables pull-to-refresh only while the image is not zoomed in
	private class ZoomMatrixListener implements PhotoViewAttacher.OnMatrixChangedListener {

		@Override
		public void onMatrixChanged(RectF rect) {
			if(attacher!=null)
			{
	    	
			// The minimum scale is 1.0, so the scale counts as unzoomed only when it equals 1.0 or
			// the float just below it exactly; any larger scale disables pull-to-refresh.
			if(attacher.getScale() == Float.parseFloat("0.99999994") || attacher.getScale() == Float.parseFloat("1.0"))
				swipeRefresh.setEnabled(true);
			else
				swipeRefresh.setEnabled(false);
			}
		}
	}

	private class TapListener implements PhotoViewAttacher.OnViewTapListener {

		@Override
		public void onViewTap(View view, float x, float y) {
		}
		
	}
	
	 /**
	  * Limits zoom to between 1x and 2x and links the matrix listener, which reads the attacher
	  * field this method sets.
	  */
	 public void setupZoom(ImageView imageView) {
	       
	        attacher = new PhotoViewAttacher(imageView);
	        attacher.setMaximumScale(2.0f);
	        attacher.setMinimumScale(1.0f);
	       
	        ZoomMatrixListener mMatrixChangeListener = new ZoomMatrixListener();
			 attacher.setOnMatrixChangeListener(mMatrixChangeListener);
	        TapListener mTapListener = new TapListener();
	        attacher.setOnViewTapListener(mTapListener);
	       
	     }
	 
	    /**
	     * Defers every menu item to the superclass, so this fragment handles none of them itself.
	     */
	    @Override
		public boolean onOptionsItemSelected(MenuItem item) {
			int id = item.getItemId();
			return super.onOptionsItemSelected(item);
		}
}
