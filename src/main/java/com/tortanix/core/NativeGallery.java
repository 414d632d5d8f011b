/*
 * Copies a media file into the device's public gallery folders and reports the outcome to a
 * UtilsListener. saveMedia first calls permissionCheck. Without WRITE_EXTERNAL_STORAGE it requests
 * the permission, caches the listener and returns without saving, so the caller must call
 * saveMedia again after a grant. The activity has to forward onRequestPermissionsResult, which
 * tells the cached listener the grant outcome and then clears it. Listener callbacks always run on
 * newly started threads.
 */
package com.tortanix.core;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class NativeGallery
{
    private static final String TAG = "NativeGallery";
    /**
     * Given to requestPermissions and matched in onRequestPermissionsResult so that answers to
     * other requests are ignored.
     */
    private static final int REQUEST_CODE_FOR_WRITE_CHECK = 0x7F1D;
    /**
     * Listener of the latest pending permission request; a newer request replaces it, and it is
     * cleared after its single callback.
     */
    private static UtilsListener m_cachedListener = null;

    /**
     * Copies in 1 KB chunks and returns false on any exception, including a missing source;
     * try-with-resources closes both streams in either case.
     */
    private static boolean copyFile(File srcFile, File dstFile)
    {
        try (InputStream in = new FileInputStream(srcFile);
             OutputStream out = new FileOutputStream(dstFile))
        {
            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream, which ends the loop.
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }
            return true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Fail to copy file.");
            return false;
        }
    }

    private static File initFolder(String path)
    {
        // Creates a subfolder under DCIM, e.g. path "MyApp" gives DCIM/MyApp; if the folder can't
        // be made, the later copy fails and failure is reported.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), path);

        if (!dir.isDirectory())
            dir.mkdirs();

        return dir;
    }

    /**
     * Runs the listener on a new thread, so listener code never runs on the thread that called
     * saveMedia.
     */
    private static void OnSaveDone(final boolean isImage, final boolean success, final UtilsListener listener)
    {
    	new Thread(new Runnable() {
            
            public void run() {
            	        	
            	if (success)
            		listener.onSucceedInSavingToGallery(isImage);
            	else
            		listener.onFailedToSaveToGallery(isImage);
            }
        }).start();
    	
    }
    
    
    public static boolean permissionCheck(UtilsListener listener)
    {
    	boolean extWritePer = (ContextCompat.checkSelfPermission(Utils.getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
    	
    	if (!extWritePer)
        {
            m_cachedListener = listener;
            ActivityCompat.requestPermissions(Utils.getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            		REQUEST_CODE_FOR_WRITE_CHECK);
        }
    	
    	// Returns the state before any request; false means a request was issued and the answer
    	// will come later through onRequestPermissionsResult.
    	return extWritePer;
    }

    public static final void saveMedia(String path, String sourcePath, boolean isImage, UtilsListener listener)
    {
    	if(!permissionCheck(listener))
    		return;
    	
        // Images go to DCIM/path, while videos ignore path and go straight into Movies.
        File dir = isImage ? initFolder(path) : Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);

        // Keeps the text after the last slash, e.g. "/tmp/clip.mp4" gives "clip.mp4"; with no
        // slash, lastIndexOf returns -1 and the whole string is used. A file with the same name in
        // the target folder is overwritten.
        String name = sourcePath.substring(sourcePath.lastIndexOf("/") + 1);
		
		File srcFile = new File(sourcePath);
		File dstFile = new File( dir, name);
		
		if(copyFile(srcFile, dstFile))
		{
			// Scanning makes the file show up in gallery apps; the completion callback is empty,
			// so success is reported without waiting for the scan.
			MediaScannerConnection.scanFile(Utils.getActivity(), new String[]{ dstFile.getPath() }, null, new MediaScannerConnection.OnScanCompletedListener()
			{
                public void onScanCompleted(String path, Uri uri)
				{
                }
            });
			
			// Deleting the source turns the copy into a move; the result of delete is not checked.
			srcFile.delete();
			OnSaveDone(isImage, true, listener);
		}
		else
		{
			OnSaveDone(isImage, false, listener);
		}
    }

    public static void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // With no pending listener, such as after a result was already delivered, the answer is
        // dropped.
        if (m_cachedListener == null)
            return;

        if (requestCode == REQUEST_CODE_FOR_WRITE_CHECK)
        {
            for (int i=0; i<permissions.length; i++)
            {
                if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permissions[i]))
                {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                    {
                    	 // The null check runs inside the thread because the first delivery clears
                    	 // the cached listener.
                    	 new Thread(new Runnable() {
                             
                     		public void run() {
                     			
                     			if (m_cachedListener != null)
                                {
                                    m_cachedListener
                                            .onSucceedInGrantingPermissionToGallery();
                                    m_cachedListener = null;
                                }
                     			
                     		}
                         }).start();
                    	
                       
                    }
                    else
                    {
                    	
                    	new Thread(new Runnable() {
                            
                    		public void run() {
                    			
                    			if (m_cachedListener != null)
                                {
                                    m_cachedListener.onFailedToGrantPermissionToGallery();
                                    m_cachedListener = null;
                                }
                    		}
                        }).start();
                    	
                    }
                }
            }
        }
    }
}
