/*
 * Shows two rainfall map images saved in a private app directory and refreshes them from a remote
 * server when the user pulls to refresh. A refresh first checks network status. VersionCheckTask
 * then fetches a remote version number off the UI thread and compares it with the saved one. If it
 * is newer, or none is saved, the directory is emptied and a chain of MapDownloadTask runs fetches
 * map 1 and then map 2. After map 2 the images are reloaded, the footer shows the directory's
 * modified time, and the fetched version is written to the version file. Fields such as mapIndex,
 * pendingVersion, dir and the dialogs carry state between these steps, so startMapDownload needs
 * onCreateView to have set dir, footer and rootView first.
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

public class RainfallMapFragment extends Fragment
{
	/**
	 * Which map the next MapDownloadTask fetches, 1 or 2; it is reset to 1 before each chain and
	 * after the chain finishes or fails.
	 */
	int mapIndex = 1;
	String mapUrl;
	ProgressDialog progressDialog;
	ProgressDialog checkDialog;
	Date lastModifiedDate;
	SimpleDateFormat dateFormat;
	String formattedDate;
	private SwipeRefreshLayout swipeRefresh;
	private int progress = 0;
	private boolean loading = false;
	ImageView imView2;
	ImageView image;
	Bitmap bitmap;
	Bitmap myBitmap;
	File dir;
	File dir2;
	ContextWrapper cw;
	TextView footer;
	String lastUpdateText = "";
	/**
	 * Remote version text, set in the background by VersionCheckTask, compared by
	 * isUpdateAvailable and later persisted by saveRemoteVersion.
	 */
	String pendingVersion;
	/**
	 * Network status string from the last pull; a download starts only when it equals "enabled",
	 * and any other value is shown as a toast.
	 */
	String refreshStatus;
	uk.co.senab.photoview.PhotoViewAttacher attacher;
	View rootView = null;
	public RainfallMapFragment(){
	}

	/**
	 * Reads the whole response into memory one byte at a time, in a buffer that starts at 50 bytes
	 * and grows, then writes it to file f in dir and overwrites any old copy. Exceptions are
	 * printed and swallowed, so callers only see a failure when decoding the file later fails.
	 */
	private void downloadFile(String fileUrl, String f) 
	{
		try
		{
		File file = new File(dir , f);
		URL myFileUrl = new URL (fileUrl);
		URLConnection ucon = myFileUrl.openConnection();
		InputStream is = ucon.getInputStream();
		BufferedInputStream bis = new BufferedInputStream(is);
		ByteArrayBuffer baf = new ByteArrayBuffer(50);
		int current = 0;
		while((current = bis.read()) != -1){
			baf.append((byte)current);
		}
		// The file is opened only after the whole body has been read, so a failed connection or
		// read creates no file here.
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(baf.toByteArray());
		fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Returns true when no version file exists; otherwise compares both values as integers.
	 * Example: saved "5" and remote "6" gives true, while remote "5" gives false. Text that is not
	 * numeric, or a null pendingVersion, makes parseInt throw, and that exception reaches
	 * VersionCheckTask's catch.
	 */
	public boolean isUpdateAvailable()
	{
		boolean check = true;
		File file = new File(dir,"versionRMS.txt");
		if(file.exists()){
		String ver = readVersion(file);
		String remoteVer = pendingVersion;
		if(Integer.parseInt(ver) >= Integer.parseInt(remoteVer))
		{
			check = false;
		}
		}
		return check;
	}
	/**
	 * Returns the first line of the remote version file: "0" if the URL cannot be opened or read,
	 * and null if the file is empty, since readLine returns null at end of stream. The finally
	 * block closes the reader in every case.
	 */
	public String fetchRemoteVersion()
	{
		URL verurl;
		String ver="0";
		 BufferedReader in = null;
		 try {
		        verurl = new URL("http://203.0.113.10/INSAT/LIVEIMD_RAIN/versionRFM.txt");
		        in = new BufferedReader(new InputStreamReader(verurl.openStream()));

		        ver = in.readLine();
		        if(ver == null)
		        {
		        	in.close();	
		        }
		        
		    } catch (MalformedURLException e) 
		    {
		        	e.printStackTrace();
		    } catch (IOException e) 
		    {
		        	e.printStackTrace();
		    } finally
		    { 
		        	if (in != null)
		        	{
		        		try { 
		        			in.close();
		        		} catch (Exception e) {  }
		        		}
		       }  
		    return ver;
	}

	public void saveRemoteVersion()
	{
		try{
		File file = new File(dir,"versionRMS.txt");
		// Append is false, so each save replaces the previous version text.
		FileOutputStream fOut = new FileOutputStream(new File(file.getAbsolutePath().toString()),false);
		OutputStreamWriter myOutWriter =new OutputStreamWriter(fOut);
		// Writes the version that the check fetched before the maps were downloaded, so the
		// saved value is never newer than the maps.
		myOutWriter.write(pendingVersion);
		myOutWriter.close();
		fOut.flush();
		}
		catch(Exception e){
			e.printStackTrace();	
		}
	}
	
	public void startMapDownload()
	{
		updateFooter();
		new VersionCheckTask().execute();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{

		rootView = inflater.inflate(R.layout.tab_5, container, false);
		cw = new ContextWrapper(getActivity().getApplicationContext());
		// Holds the two map PNGs and versionRMS.txt; updateFooter and MapDownloadTask decide by
		// counting its entries, so any extra file placed here changes their results.
		dir = cw.getDir("imdRainMapState", Context.MODE_PRIVATE);
		dir2 = cw.getDir("imdversion", Context.MODE_PRIVATE);
		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
		swipeRefresh.setColorSchemeResources(R.color.secondary_text);
		swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() 
			{
				// The status is checked at once, and the Handler runs the decision 500 ms later on
				// the UI thread, where startMapDownload creates its dialogs.
				refreshStatus = fetchRefreshState();
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() 
					{
						if(refreshStatus.equals("enabled"))
						{
							startMapDownload();
							swipeRefresh.setRefreshing(false);
						}
						else{
							Toast.makeText(getActivity(), "" + refreshStatus, Toast.LENGTH_SHORT).show();
							swipeRefresh.setRefreshing(false);
						}
					}
		        }, 500);
			}
        });
		footer = (TextView)rootView.findViewById(R.id.footer);
		// Map 2 goes into img and map 1 into img2. If either file is missing, FileInputStream
		// throws and the empty catch skips the rest, leaving later views without a bitmap.
		try 
		{
			File file2 = new File(dir,"SUBDIVISION_RAINFALL_MAP_2.png");
			myBitmap = BitmapFactory.decodeStream(new FileInputStream(file2));
			image = (ImageView) rootView.findViewById(R.id.img);
			image.setImageBitmap(myBitmap);
			File file = new File(dir,"SUBDIVISION_RAINFALL_MAP_1.png");
			myBitmap = BitmapFactory.decodeStream(new FileInputStream(file));
			imView2 = (ImageView) rootView.findViewById(R.id.img2);
			imView2.setImageBitmap(myBitmap);
		} catch(Exception e) 
		{

        }
		// Looked up again because the try block may have thrown before assigning them.
		image = (ImageView) rootView.findViewById(R.id.img);
		imView2 = (ImageView) rootView.findViewById(R.id.img2);
		// Each click builds a new PhotoViewAttacher for the first map, with limits and listeners
		// from setupZoom.
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				setupZoom(image);
			}
		});
		imView2.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				// Consumes the touch and turns swipe refresh off until the finger lifts; ScaleListener
				// also turns it off while the first map is zoomed.
				swipeRefresh.setEnabled(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL);
				return true;
			}
		});
		
		footer.setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View v, MotionEvent event) 
			{
				swipeRefresh.setEnabled(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL);
		        return true;
			}
		});
		updateFooter();
		return rootView;
	}
	
	private String fetchRefreshState()
	{
		return NetworkUtils.getNetworkStatus(getActivity());
	}
	
	/**
	 * Concatenates everything read in chunks of up to 1024 chars. It returns "0" if the file
	 * cannot be opened, "" for an empty file, and "0" if a read fails after opening. The finally
	 * block closes the reader, and a null reader's exception is ignored.
	 */
	public String readVersion(File file) 
	{
		String ver = "0";
		int c;
		InputStreamReader myInReader = null;
		try {
			FileInputStream fIn = new FileInputStream(new File( file.getAbsolutePath().toString()));
			myInReader =new InputStreamReader(fIn);
			char[] inputBuffer = new char[1024]; 
			ver = "";
			try
			{
				while((c = myInReader.read(inputBuffer))>0)
				{
				String readstring = String.copyValueOf(inputBuffer,0,c);
				ver += readstring;
				}
			}
			catch(Exception e)
			{
				// a failed read falls back to version "0"
				ver = "0";
				throw e;
			}
			myInReader.close();	
		} 
		catch(Exception e) 
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				myInReader.close();
			}catch(Exception e){}
		}
		return ver;
	}
	
	/**
	 * Chooses footer text from the number of entries in dir. Example: two maps plus the version
	 * file gives 3, so the modified date is shown; a single file shows the dfl string. A missing
	 * or empty dir puts the placeholder drawable into the img view, and imView2 is pointed at that
	 * view.
	 */
	public void updateFooter()
	{
		if(!dir.exists() || !dir.isDirectory())
		{
			footer.setText(R.string.swd);
			imView2 = (ImageView) rootView.findViewById(R.id.img);
			imView2.setImageResource(R.drawable.earth126);
		}
		else
		{
			int cases = dir.listFiles().length;
			switch(cases)
			{
				// both maps, with or without the version file
				case 3:
				case 2:
					// This is the directory's own timestamp, which changes when entries are
					// created or deleted, so it reflects the last download rather than a map
					// file's time.
					long lastModified = dir.lastModified();
					lastModifiedDate = new Date(lastModified);
					// The hh pattern with a gives a 12-hour clock, so 14:05:09 is shown as
					// 02:05:09 PM.
					dateFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a");
					formattedDate = dateFormat.format(lastModifiedDate);
					footer.setText(String.valueOf(formattedDate));
					lastUpdateText = formattedDate;
					break;
				case 0:
					footer.setText(R.string.swd);
					imView2 = (ImageView) rootView.findViewById(R.id.img);
					imView2.setImageResource(R.drawable.earth126);
					break;
				default:
					footer.setText(R.string.dfl);
					break;
				}
		}
	}
	
	/**
	 * Zoom is limited to 1x to 2x; ScaleListener toggles swipe refresh as the matrix changes, and
	 * taps go to DragListener.
	 */
	public void setupZoom(ImageView img)
	{
		attacher = new uk.co.senab.photoview.PhotoViewAttacher(img);
		attacher.setMaximumScale(2.0F);
		attacher.setMinimumScale(1.0F);
		ScaleListener zoomListener = new ScaleListener();
		attacher.setOnMatrixChangeListener(zoomListener);
		DragListener tapListener = new DragListener();
		attacher.setOnViewTapListener(tapListener);
	}

	private class MapDownloadTask extends AsyncTask<String, Void, Bitmap> 
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... arg0) 
		{
			try{
				
				// The remote file ends in .jpg but is saved under a .png name; BitmapFactory
				// decodes by content, so the name does not affect decoding.
				mapUrl = "http://203.0.113.10/INSAT/LIVEIMD_RAIN/";
				mapUrl += "SUBDIVISION_RAINFALL_MAP_" + mapIndex + ".jpg";
				downloadFile(mapUrl, "SUBDIVISION_RAINFALL_MAP_" + mapIndex + ".png");
				bitmap = BitmapFactory.decodeStream(new FileInputStream(new File(dir,"SUBDIVISION_RAINFALL_MAP_" + mapIndex + ".png")));
				
			} catch (Exception e) 
			{
				e.printStackTrace();
				// A failed download leaves no file, so decoding throws and null is returned, which
				// sends onPostExecute down the failure branch.
				bitmap = null;
			}
			return bitmap;
		}

		protected void onPostExecute(Bitmap result)
		{
			if(result != null)
			{
				// Each successful result starts the next task, so maps are fetched one after
				// another; mapIndex counts them and the chain stops once it reaches 2.
				if(mapIndex < 2)
				{
					progressDialog.setIndeterminate(false);
					progressDialog.setProgressStyle(3);	
					mapIndex++;
					new MapDownloadTask().execute();
				}
				else
				{
					// VersionCheckTask emptied dir before the chain, so exactly 2 entries means
					// both maps were written. The version file is saved later in this branch, so
					// updateFooter sees a count of 2.
					if(dir.listFiles().length == 2)
					{
						try
						{
							File file = new File(dir,"SUBDIVISION_RAINFALL_MAP_2.png");
							myBitmap = BitmapFactory.decodeStream(new FileInputStream(file));
							image = (ImageView) rootView.findViewById(R.id.img);
							image.setImageBitmap(myBitmap);
							File file1 = new File(dir,"SUBDIVISION_RAINFALL_MAP_1.png");
							myBitmap = BitmapFactory.decodeStream(new FileInputStream(file1));
							imView2 = (ImageView) rootView.findViewById(R.id.img2);
							imView2.setImageBitmap(myBitmap);
						} 
						catch(Exception e)
						{
							e.printStackTrace();
						}
						footer.setText(R.string.suc);
						mapIndex = 1;
						updateFooter();
						Toast.makeText(getActivity(), R.string.suc, Toast.LENGTH_SHORT).show();
						try
						{
							saveRemoteVersion();
						}catch(Exception e){
							e.printStackTrace();
						}
						// The progress value returns to 0 so the next download dialog starts from
						// zero.
						progress = 100;
						progressDialog.dismiss();
						progress=0;
					}
				}
			}
			else
			{
				// Either map failing ends the chain here. mapIndex returns to 1 so the next
				// refresh starts with map 1, and any map already saved stays in dir.
				progressDialog.dismiss();
				Toast.makeText(getActivity(), R.string.nn, Toast.LENGTH_SHORT).show();
				footer.setText(R.string.err);
				mapIndex = 1;
				progress=0;
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	
	 private class VersionCheckTask extends AsyncTask<String, Void, Boolean>
	 {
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
		 /**
		  * Starts false, so an exception during the fetch or the comparison is reported as no
		  * update.
		  */
		 Boolean check = false;

		 @Override
		 protected Boolean doInBackground(String... arg0)
		 {
			 try
			 {
				 pendingVersion = fetchRemoteVersion();
				 check = isUpdateAvailable();	
			 }
			 catch(Exception e)
			 {
				 e.printStackTrace();
			 }
			 return check;
		 }

		 protected void onPostExecute(Boolean result)
		 {
			 if(result != null)
			 {
				if(result)
				{
					checkDialog.dismiss();
					// Every entry is deleted, the version file included, so if the chain stops
					// partway no version is saved and the next check counts as an update.
					if(dir.exists()) 
					{
						File[] children = dir.listFiles();
							for (File child : children) 
							{
								child.delete();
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
					 mapIndex = 1;
					 new MapDownloadTask().execute();
				}
				else
				{
					checkDialog.dismiss();
					footer.setText(R.string.nn);
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
					alertDialogBuilder.setCancelable(false);
					alertDialogBuilder.setMessage(R.string.nn);	  
					alertDialogBuilder.setCancelable(true);
					alertDialogBuilder.setPositiveButton(android.R.string.ok,  new DialogInterface.OnClickListener()
					{
					    @Override
					    public void onClick(DialogInterface dialog, int which)
					    {
					    	// OK puts back the footer text from the last updateFooter call that
					    	// found saved maps.
					    	footer.setText(lastUpdateText);
					        dialog.cancel();
					    }
					});
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			 }
			 else
			 {
				 checkDialog.dismiss();
				 Toast.makeText(getActivity(), R.string.nn, Toast.LENGTH_SHORT).show();
				 footer.setText(R.string.err);
			 }
	     }
	 }

	
	// swipe refresh is only enabled while the image is not zoomed in
	private class ScaleListener implements uk.co.senab.photoview.PhotoViewAttacher.OnMatrixChangedListener {
		@Override
		public void onMatrixChanged(RectF rect) 
		{
			if (attacher != null)
			{
				// Uses exact float equality: refresh is enabled only when the scale equals one of
				// these two parsed values, and any other scale, 2.0 at full zoom included,
				// disables it.
				if(attacher.getScale() == Float.parseFloat("0.99999994") || attacher.getScale() == Float.parseFloat("1.0"))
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

	/**
	 * Taps on the zoomed image reach this listener and are ignored.
	 */
	private class DragListener implements uk.co.senab.photoview.PhotoViewAttacher.OnViewTapListener
	{
		@Override
		public void onViewTap(View view, float x, float y) 
		{
			
		}
	}
}
