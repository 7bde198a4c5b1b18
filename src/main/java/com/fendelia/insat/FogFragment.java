/*
 * Shows three fog satellite images cached in a private app directory and refreshes them from a
 * server on pull-to-refresh. A swipe checks the network, then checkForUpdate runs
 * VersionCheckTask, which reads the remote version number and compares it with the local
 * versionFog.txt. When the remote number is higher, the directory is wiped and ImageDownloadTask
 * fetches fog_1, fog_2 and fog_3 one after another, each finished task starting the next. After
 * the third image the views are reloaded from disk, the new version is saved and the footer shows
 * the update time. The tasks share imageIndex, pendingVersion, fogDir and the two progress dialogs
 * through the fragment's fields.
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

public class FogFragment extends Fragment{

	
	
	
	 /**
	  * Downloads and decodes one image per instance, chosen by imageIndex; showResult starts a new
	  * instance for the next index, so only one download runs at a time.
	  */
	 private class ImageDownloadTask extends AsyncTask{

		 
		  @Override
		  protected void onPreExecute() {
			  super.onPreExecute();
			   
		   }
		  
		 @Override
		protected Object doInBackground(Object[] params) {
			// Callers pass an empty String array, so the parameters are ignored; which file to
			// fetch comes from imageIndex.
			return downloadImage((String[])params);
		  }
		  
		 @Override
		protected void onPostExecute(Object result) {
			 // Runs on the main thread, so showResult may touch views and dialogs.
			 showResult((Bitmap)result);
		  }


	

	 /**
	  * Builds the remote name from imageIndex, stores the file under a .png name in fogDir, then
	  * decodes it from disk; for example index 2 fetches fog_2.jpg and saves it as fog_2.png.
	  * downloadFile swallows its own errors, so a failed download surfaces here as a missing file
	  * or an undecodable one, and both end as a null result.
	  */
	 protected Bitmap downloadImage(String... arg0) {
		  
		 try{
		  downloadUrl = "http://203.0.113.10/INSAT/LIVEIMD_FOG/";
		  downloadUrl = downloadUrl +"fog_"+ imageIndex+".jpg";
		  
		   //saving Image Locally for future use
		  downloadFile(downloadUrl,"fog_"+ imageIndex +".png");
		  
		  // decodeStream returns null when the bytes are not an image, which showResult treats as
		  // a failure.
		  decodedBitmap =BitmapFactory.decodeStream(new FileInputStream(new File(fogDir, "fog_"+ imageIndex +".png")));
		 }
		 catch(Exception e){
			 e.printStackTrace();
			 decodedBitmap = null;
		 }
		  return decodedBitmap;
		 }
	/**
	 * A non-null bitmap moves the chain on; a null bitmap stops it, closes the dialog and resets
	 * the counters so the next refresh starts again at index 1.
	 */
	protected void showResult(Bitmap result) {
		  
		  
		  if(result != null)
		  {
						
				 // Indexes run 1, 2, 3: after 1 and 2 the index is raised and a fresh task is
				 // started, because an AsyncTask instance can only be executed once.
				 if(imageIndex < 3)
				 {       					 				  
					  downloadDialog.setIndeterminate(false);
					  imageIndex++;
					  new ImageDownloadTask().execute(new String[0]);
				 }	
				 else
				 {
					 // The finishing step runs only when the directory holds exactly three files;
					 // versionFog.txt was deleted by the wipe and is not written until saveVersion
					 // below, so three files means three images.
					 if(fogDir.listFiles().length==3)
					 {
						 try {
							   
										 	 		// fog_2 goes to the first view, fog_1 to the second
										 	 		// and fog_3 to the third, the same mapping
										 	 		// onCreateView uses.
										 	 		File Imagefile = new File(fogDir, "fog_"+ 2 +".png");
										 	 		bitmap = BitmapFactory.decodeStream(new FileInputStream(Imagefile));
										 	 		firstImage = (ImageView) rootView.findViewById(R.id.img);
										 	 		firstImage.setImageBitmap(bitmap);
										 	 		
										 	 		
										 	 		
										 	 		File Imagefile2 = new File(fogDir, "fog_"+ 1 +".png");
										 	 		bitmap = BitmapFactory.decodeStream(new FileInputStream(Imagefile2));
										 	 		secondImage = (ImageView) rootView.findViewById(R.id.img2);
										 	 		secondImage.setImageBitmap(bitmap);
										 	 		
										 	 		
										 	 		
										 	 		File Imagefile3 = new File(fogDir, "fog_"+ 3 +".png");
										 	 		bitmap = BitmapFactory.decodeStream(new FileInputStream(Imagefile3));
										 	 		thirdImage = (ImageView) rootView.findViewById(R.id.img3);
										 	 		thirdImage.setImageBitmap(bitmap);
										 	 		
							   
						      }	catch (Exception e) {
						        e.printStackTrace();
						      }
						
						
						
				      // refreshFooter runs right after and, with three files present, replaces
				      // this text with the directory's timestamp.
				      footerText.setText(R.string.suc);
					  imageIndex = 1;
					  refreshFooter();
					 
					  Toast.makeText(getActivity(), R.string.suc, Toast.LENGTH_SHORT).show();
					  
					 try {
						  // Writing versionFog.txt makes the directory hold four files, a count
						  // refreshFooter also accepts as complete.
						  saveVersion();
					}catch (Exception e) {
						e.printStackTrace();
					}
					  
					  progress = 100;
					  downloadDialog.dismiss();
					  // Resetting the index here lets the next update begin from fog_1 again.
					  imageIndex = 1;
					  progress = 0;
				    }
				 }
				
		    }
			else
			{
				// Images already saved before the failure stay on disk, and no version file is
				// written, so the next check still reports an update.
				downloadDialog.dismiss();
				Toast.makeText(getActivity(), R.string.err, Toast.LENGTH_SHORT).show();
				
				footerText.setText(R.string.err);
				imageIndex = 1;
				progress = 0;
			}
		  
		 }
	}
	 /**
	  * Reads the response one byte at a time into a growable buffer that starts at 50 bytes, then
	  * writes the whole buffer to fogDir, replacing any file of the same name. Any exception is
	  * printed and dropped, and the caller finds out only from the file being absent.
	  */
	 private void downloadFile(String url, String fileName) {
			   
				  try {
				   
					  
				   
					  File file = new File(fogDir, fileName);
					  
				   
					URL urlObj = new URL(url);
					URLConnection con = urlObj.openConnection();
					InputStream is = con.getInputStream();
					BufferedInputStream bis = new BufferedInputStream(is);
				   
				   
					/*
					 * Read bytes to the Buffer until there is nothing more to read(-1).
					 */
					ByteArrayBuffer baf = new ByteArrayBuffer(50);
					int current = 0;
					// read() returns -1 only at the end of the stream, so the loop keeps every
					// byte including zero values.
					while ((current = bis.read()) != -1) {
						baf.append((byte) current);
					}

					/* Write the bytes read to the local file. */
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(baf.toByteArray());
					fos.close();
					
				  }
				  catch (Exception e) {
				   e.printStackTrace();
				  }
			  }
	 
	 /**
	     * Method checks if update is available or not
	     * returns true if update is available
	     * returns false if update is not available
	     */
	    public boolean isUpdateAvailable() {
			// Starts at true so that a missing local version file, after a first run or an
			// interrupted download, always counts as an update.
			boolean updateStatus = true;
			File versionFile = new File(fogDir,"versionFog.txt");
			if (versionFile.exists()) 
			{
				
				String currentVersion = readFileText(versionFile);
				String availableVersion = pendingVersion;
				// parseInt throws on text that is not a whole number, including a null
				// pendingVersion; the exception reaches checkVersion, which then reports no
				// update. Example: local 12 and remote 13 gives 12 >= 13 false, so an update is
				// reported; a remote value of 0 never does.
				int current = Integer.parseInt(currentVersion);				
				int available = Integer.parseInt(availableVersion);
				if (current >= available) {
					updateStatus = false;
				}
			}
			return updateStatus;
		}
	 /**
		 * Method to fetch version from Server
		 * 
		 */
		public String fetchRemoteVersion() {
			// Returns the first line of the remote version file; "0" when the connection or read
			// fails, and null when the file is empty because readLine then returns null and that
			// value falls through to the final return.
			URL url = null;
			BufferedReader reader = null;
			String responseText = "0";
			try {
				url = new URL("http://203.0.113.10/INSAT/LIVEIMD_FOG/versionFog.txt");
				reader = new BufferedReader(
						new InputStreamReader(url.openStream()));
				responseText = reader.readLine();
				if (responseText != null) {
					return responseText;
				}
				reader.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					// reader is still null when openStream threw, and the resulting exception is
					// swallowed by the empty catch.
					reader.close();
				} catch (Exception e) {

				}
			}
			return responseText;
		}
		/**
		 * Method to save version locally
		 * 
		 */

		public void saveVersion() {
			// Writes pendingVersion as the whole content of versionFog.txt; the false flag
			// truncates the old file instead of appending. It is called only after all three
			// images were saved.
			String dataReturned = "";
			try {
				
				File versionFile = null;
				versionFile = new File(fogDir,"versionFog.txt");
				
				String versionPath = versionFile.getAbsolutePath().toString();
				
				dataReturned = pendingVersion;
			    
				FileOutputStream fos = new FileOutputStream(new File(versionPath), false);
				OutputStreamWriter osw = new OutputStreamWriter(fos);
				osw.write(dataReturned);
				osw.close();

				fos.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	ContextWrapper appContext;
	
	/**
	 * App-private folder holding fog_1.png to fog_3.png and versionFog.txt; its file count drives
	 * refreshFooter.
	 */
	File fogDir;
	File versionDir;
	TextView footerText;
	
	Date modifiedDate;
	SimpleDateFormat dateFormat;
	String formattedDate;
	
	Bitmap bitmap;
	ImageView firstImage;
	ImageView secondImage;
	ImageView thirdImage;
	
	Bitmap decodedBitmap;
	String downloadUrl;
	
	ProgressDialog downloadDialog;
	ProgressDialog checkDialog;
	
	/**
	 * Number of the image being downloaded, kept between 1 and 3 and reset to 1 after success or
	 * failure.
	 */
	int imageIndex = 1;
	private int progress = 0;
	private boolean downloading = false;
	/**
	 * Last update time shown in the footer, restored when the no-update dialog is confirmed.
	 */
	String lastUpdateText ="";
	String imageType = "FOG";
	/**
	 * Remote version read on the background thread by VersionCheckTask and used later by
	 * isUpdateAvailable and saveVersion.
	 */
	String pendingVersion = null;
	
	

	View rootView;
	private SwipeRefreshLayout swipeRefresh;
	String networkStatus;
	
	private String getNetworkStatus() {
		return NetworkUtils.getNetworkStatus(getActivity());
       }
	
	/**
	 * Shows a spinner, fetches and compares versions off the main thread, then either starts the
	 * image download chain or tells the user no update exists.
	 */
	private class VersionCheckTask extends AsyncTask{

		   
		  /**
		   * Stays false if fetching or comparing throws, so an error is reported as no new data.
		   */
		  Boolean updateAvailability = false;
		  
		 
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
		   
			  handleVersionResult((Boolean)result);
		  }

		  /**
		   * Runs on the background thread; the order matters because isUpdateAvailable reads the
		   * pendingVersion set on the line before.
		   */
		  protected Boolean checkVersion(String... arg0) {
		   
			  try {
					  pendingVersion = fetchRemoteVersion();
					  updateAvailability = isUpdateAvailable();
					} 
					catch (Exception e) {
						e.printStackTrace();				    
					}
	
			  
			  return updateAvailability;
		  }
		  
		protected void handleVersionResult(Boolean result) {
		   
			  if (result != null) {			   
			   
				   if (result) {	
					   checkDialog.dismiss();
					   
					    // Deleting every file, the version file included, means an interrupted
					    // download leaves no version behind and forces a full download next time.
					    if (fogDir.exists()) {
				     		File[] fileNames = fogDir.listFiles();
				     		for (File file : fileNames) {
				     		file.delete();
				     		}
				        } 
				     		 			     	  
			     	  	
			     	footerText.setText(R.string.dwl);
			     	
			     				       	
			     	downloadDialog =new ProgressDialog(getActivity());
			     	downloadDialog.setCanceledOnTouchOutside(false);
			     	downloadDialog.setMessage(getActivity().getApplicationContext().getString(R.string.dwl));
					downloadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					downloadDialog.setProgress(progress);
					downloadDialog.setIndeterminate(true);
					downloadDialog.show();
			     	// Starts the chain at imageIndex, which is 1 after any earlier run finished or
			     	// failed.
			     	new ImageDownloadTask().execute(new String[0]);
					   						  
			   

			   } else {    				   		    		   
				   checkDialog.dismiss();    				   
     			   footerText.setText(R.string.nn);    				   
     			   // Tells the user nothing newer exists; OK puts the previous update time back in
     			   // the footer.
     			   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
     			   builder.setCancelable(false);		
				       builder.setMessage(R.string.nn);
				       builder.setCancelable(true);				     
				       
				       builder.setPositiveButton(
				    		    android.R.string.ok,
				    		    new DialogInterface.OnClickListener() {
				    		        public void onClick(DialogInterface dialog, int id) {
				    		        footerText.setText(lastUpdateText);
				    		        dialog.cancel();
				    		        }
				    		    });
				       
				       AlertDialog updateAlert = builder.create();
				       updateAlert.show();
     			   
				   }
			  } else {
				  
				  checkDialog.dismiss();
				  Toast.makeText(getActivity(), String.valueOf(R.string.nn), Toast.LENGTH_SHORT).show();
	     		  footerText.setText(R.string.nn);
			  }
		 }
	}
	
		
 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		if("FOG".equals(imageType))
		{
			
		}
				
        
        rootView = inflater.inflate(R.layout.tab_2,container,false);
        
        // getDir creates the private directory when it does not exist yet, so fogDir can be used
        // directly afterwards.
        appContext = new ContextWrapper(getActivity().getApplicationContext());
		fogDir = appContext.getDir("imdfog", Context.MODE_PRIVATE);
		versionDir = appContext.getDir("imdversion", Context.MODE_PRIVATE);
		   
		swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.activity_main_swipe_refresh_layout);
		swipeRefresh.setColorSchemeResources(R.color.secondary_text);
				
		 swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
		        	        
		        @Override
		        public void onRefresh() {
		        	
		        	networkStatus = getNetworkStatus();
		        	// After a 500 ms delay the status captured at swipe time is checked; anything
		        	// but "enabled" is shown as a toast, which is the "Not connected to Internet"
		        	// text from NetworkUtils. The spinner is stopped at once either way, since the
		        	// dialogs show the real progress.
		        	new Handler().postDelayed(new Runnable() {
		                @Override
		                public void run() {		                	
		                	
		                	if (networkStatus.equals("enabled")) {
		                		checkForUpdate();
		                		swipeRefresh.setRefreshing(false);
		                	} else {
		                		Toast.makeText(getActivity(), ""+networkStatus, Toast.LENGTH_SHORT).show();
		                		swipeRefresh.setRefreshing(false);

		                	}
		                	
		                }
		            }, 500);		        									
		        }
		    });
				
		footerText = (TextView)rootView.findViewById(R.id.footer);
		
		try {
			
			 		// Loads cached images at startup; the first missing file throws and skips the
			 		// rest, so if fog_1 is absent the first view shows fog_2 while the other two
			 		// stay empty.
			 		File Imagefile2 = new File(fogDir, "fog_"+ 2 +".png");
			 		bitmap = BitmapFactory.decodeStream(new FileInputStream(Imagefile2));
			 		firstImage = (ImageView) rootView.findViewById(R.id.img);
			 		firstImage.setImageBitmap(bitmap);
			 		
			 		
			 		File Imagefile1 = new File(fogDir, "fog_"+ 1 +".png");
			 		bitmap = BitmapFactory.decodeStream(new FileInputStream(Imagefile1));
			 		secondImage = (ImageView) rootView.findViewById(R.id.img2);
			 		secondImage.setImageBitmap(bitmap);
			 		
			 		
			 		File Imagefile3 = new File(fogDir, "fog_"+ 3 +".png");
			 		bitmap = BitmapFactory.decodeStream(new FileInputStream(Imagefile3));
			 		thirdImage = (ImageView) rootView.findViewById(R.id.img3);
			 		thirdImage.setImageBitmap(bitmap);
	      }	catch (Exception e) {
	        e.printStackTrace();
	      }
		
		 		// The views are looked up again outside the try so the listeners below attach even
		 		// when loading the cache failed early.
		 		firstImage = (ImageView) rootView.findViewById(R.id.img);
		 		secondImage = (ImageView) rootView.findViewById(R.id.img2);
		 		thirdImage = (ImageView) rootView.findViewById(R.id.img3);
		 
		 		// Only the first image gets pinch zoom, set up on its first click.
		 		firstImage.setOnClickListener(new View.OnClickListener() {
		 		    @Override
		 		    public void onClick(View v) {
		 		    	setupZoom(firstImage);		 			       // zoom functionality
		 		    }   	   
		 		});
		 		
		 		// Pull-to-refresh is disabled while a finger is down on the view and enabled again
		 		// on release or cancel; returning true consumes every touch event.
		 		thirdImage.setOnTouchListener(new View.OnTouchListener() {					
				    @Override
				    public boolean onTouch(View v, MotionEvent event) {
				    	swipeRefresh.setEnabled(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL);
				        return true;
				    }
				});
		 	
		 		secondImage.setOnTouchListener(new View.OnTouchListener() {
					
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
		 	
		 		
		 		
		 		
		refreshFooter();

        return rootView;
	}
		
	// Reads the whole text content of a local file, "0" on failure
	  public String readFileText(File file) {
		   

		    String text = "0";
		    InputStreamReader isr = null;
		    String readString = "";
		    try {
		      FileInputStream fis = new FileInputStream(new File(file
		          .getAbsolutePath().toString()));
		      isr = new InputStreamReader(fis);
    		  char[] inputBuffer = new char[1024];

		      int charRead;
		      while((charRead = isr.read(inputBuffer)) > 0){
		    	  readString += String.copyValueOf(inputBuffer, 0, charRead);
		       }
		        text = readString;	         
		      
		    } catch (Exception e) {
		      e.printStackTrace();
		      text = "0";		      
		    } finally {
					try {
						// isr is null when the file could not be opened, and the resulting
						// exception is swallowed.
						isr.close();
					} catch (Exception ee) {
					}

				}
		    return text;
		  }
		
	
	
	/**
	 * Picks the footer text from the number of entries in fogDir: 3 or 4 shows the time, 0 or a
	 * missing directory shows the start hint and a placeholder globe in the img view, and 1, 2 or
	 * more than 4 shows the dfl message.
	 */
	public void refreshFooter(){
		int fileCount = 0;
		 if(fogDir.exists() && fogDir.isDirectory())
		 {
        	 		  
			 	fileCount = fogDir.listFiles().length;
			 	
	        	if (fileCount == 3 || fileCount == 4) 
	        	{
	        		// The directory's own modification time is used as the update time and printed
	        		// in a 12-hour day/month/year format with AM or PM.
	        		long lastModifiedTime = fogDir.lastModified();
	        		modifiedDate = new Date(lastModifiedTime);
	        		dateFormat = new SimpleDateFormat(
	    					"dd/MM/yyyy hh:mm:ss a");
	    			formattedDate = dateFormat.format(modifiedDate);	    		
	    			footerText.setText(String.valueOf(formattedDate));	    			
	    			lastUpdateText = formattedDate;
	        	}	        
	        	else if (fileCount == 0 )
	        	{
	        		footerText.setText(R.string.swd);
	        		
	        		secondImage = (ImageView) rootView.findViewById(R.id.img);
		 		    secondImage.setImageResource(R.drawable.earth126);
	        	}
	           else
	        	{	        	
	        		footerText.setText(R.string.dfl);
	        	}
		 }
		 else
		 {
			 footerText.setText(R.string.swd);
			 
			   secondImage = (ImageView) rootView.findViewById(R.id.img);
			   secondImage.setImageResource(R.drawable.earth126);
		}	
	}
	
	/**
	 * Updates the footer from the cache first, then starts the version check; AsyncTask.execute
	 * has to be called from the main thread.
	 */
	public void checkForUpdate() {
		
		refreshFooter();
						
		new VersionCheckTask().execute(new String[0]);
		
     }
	PhotoViewAttacher attacher;
	  
    /**
     * Creates a new attacher on each click and replaces the field, so the zoom listener always
     * reads the scale of the latest one. Zoom is limited to between 1x and 2x.
     */
    public void setupZoom(ImageView imageView){        		    	
		    	
		    	attacher = new PhotoViewAttacher(imageView);
		    			    	    
		    	attacher.setMaximumScale(2f); // set the Max Zoom Level to 2x.
		    	attacher.setMinimumScale(1f); // set the Min Zoom Level to 1x.
		    	ZoomChangeListener zoomListener = new ZoomChangeListener();
		    	attacher.setOnMatrixChangeListener(zoomListener);
		    	
		    	// Set the on view tap listener (same as a regular OnClickListener).
		    	ViewTapListener viewListener = new ViewTapListener();
		    	attacher.setOnViewTapListener(viewListener);		    				    	
		    	
		   }
    
// Pull-to-refresh is only allowed while the image is not zoomed in
private class ZoomChangeListener implements PhotoViewAttacher.OnMatrixChangedListener{

	@Override
	public void onMatrixChanged(RectF rect) {
		// Refresh is enabled only when the scale equals one of the two listed values; any other
		// scale, meaning the image is zoomed in, disables it so a drag pans instead of refreshing.
		if (attacher != null) {
												
			if ((attacher.getScale() == Float
					.parseFloat("0.99999994"))
					|| (attacher.getScale() == Float
							.parseFloat("1.0"))) {								
						swipeRefresh.setEnabled(true);
						
					}
					else {
						
						swipeRefresh.setEnabled(false);										
					}
		            						
		}
	}
	
}
		     		    
// Taps on the zoomed image are ignored
private class ViewTapListener implements PhotoViewAttacher.OnViewTapListener{
	@Override
	public void onViewTap(View view, float x, float y) {
		
	}
	
};

	
	/**
	 * Handles no menu items itself and leaves all of them to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		return super.onOptionsItemSelected(item);
	}
	
}
