/*
 * Background task that fetches each given tile image over HTTP, writes it as a PNG under a per-map
 * folder tree, and after the last tile records a summary and opens the saved map. doInBackground
 * runs off the UI thread and goes through the tiles in order; downloadImage reads one response
 * into memory and decodes it, and saveImage writes it to disk. Progress goes through
 * publishProgress to onProgressUpdate, which shows the count of finished tiles in the shared
 * ProgressDialog. onPostExecute dismisses that dialog on the UI thread.
 */
package com.meldavia.downloadmap;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.meldavia.thefasttrack.Constants;
import com.meldavia.thefasttrack.TheFastTrackActivity;
import com.meldavia.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class GetXMLTask extends AsyncTask<Triplet, Integer, List<Triplet>> {

	ProgressDialog progressDialog;
	String urlPattern, domainPattern, fileExtension, mapName;
	boolean isExtensionMap = false;
	/**
	 * noOfURLs and rowItems are set in doInBackground and read by onProgressUpdate to show how
	 * many tiles are done.
	 */
	int mapSource, maxZoom, noOfURLs;

	List<Triplet> rowItems;

	TheFastTrackActivity mTFT;
	public GetXMLTask(TheFastTrackActivity _mTFT, int _mapSource, String _mapName, String _urlPattern,
			String _domainPattern, ProgressDialog _progressDialog,
			String _fileExtension, int _maxZoom, boolean _isExtensionMap) {
	    this.mTFT = _mTFT;
	    this.mapSource = _mapSource;
	    this.mapName = _mapName;
	    this.urlPattern = _urlPattern;
	    this.domainPattern = _domainPattern;
	    this.progressDialog = _progressDialog;
	    this.fileExtension = _fileExtension;
	    this.maxZoom = _maxZoom;
	    this.isExtensionMap = _isExtensionMap;

	    Log.d("TFT", "Download Manager. GetXMLTask ");
	}

	/**
	 * Plain text substitution of the {x}, {y} and {z} placeholders: every occurrence is replaced
	 * and all other text is kept. Example: a pattern ending in /{z}/{x}/{y}.png with tile x=3,
	 * y=5, z=4 becomes /4/3/5.png.
	 */
	private String getURL(int x, int y, int z, String url) {
		String u = url;
		u = u.replace("{x}", String.valueOf(x));
		u = u.replace("{y}", String.valueOf(y));
		u = u.replace("{z}", String.valueOf(z));
		return u;
	}


	/**
	 * Layout is <DOWNLOAD_MAPS_DIR>/<mapName>/<z>/<x>; y is the file name.
	 */
	private String getDir(int x, int y, int z) {
		String dirName = Constants.DOWNLOAD_MAPS_DIR + "/" + mapName + "/"
				+ String.valueOf(z) + "/" + String.valueOf(x);
		return dirName;
	}

	/**
	 * Example: tile x=3, y=5, z=4 with extension .png gives DOWNLOAD_MAPS_DIR/<mapName>/4/3/5.png.
	 */
	private String getFileName(int x, int y, int z) {

		 String fileName = getDir(x, y, z) + "/" + String.valueOf(y)
	 				+ fileExtension;


		 return fileName;
	}

	/**
	 * An existing folder is left alone; a mkdirs failure is only logged, so the file write that
	 * follows fails and is caught in saveImage.
	 */
	private void createDir(String _dirName) {

		File folder = new File(_dirName);

		//It will create the main folder and all the missing sub folders
		if(!folder.exists()){
			if(folder.mkdirs())
				Log.d("TFT", "Download Manager. createDir " + _dirName);
			else
	    		Log.d("TFT", "Download Manager. ERROR createDir " + _dirName);

		}
	}

	@Override
	protected List<Triplet>  doInBackground(Triplet... tilesList) {


		// Tiles are processed one at a time, in array order.
		noOfURLs = tilesList.length;
		rowItems = new ArrayList<Triplet>();

		progressDialog.setMax(noOfURLs);


		Log.d("TFT", "Download Manager. doInBackground ");

		for (Triplet tile : tilesList) {
			String url;
			url = com.meldavia.util.HostOverride.url(getURL(tile.getX(), tile.getY(), tile.getZ(), urlPattern));

			// A failed download yields null and writes no tile file; the tile still counts
			// towards the progress shown.
			Bitmap map = downloadImage(url);
			if (map != null) saveImage(map, tile);
			rowItems.add(tile);
		}

		return rowItems;
	}

	/**
	 * The bitmap is re-encoded as PNG at quality 100, which PNG ignores, whatever extension names
	 * the file. A write error is printed and the tile is skipped, while the finally block still
	 * closes the stream.
	 */
	private void saveImage(Bitmap bmp, Triplet tile) {

		FileOutputStream out = null;

		try {
			createDir(getDir(tile.getX(), tile.getY(), tile.getZ()));
			out = new FileOutputStream(getFileName(tile.getX(), tile.getY(),
					tile.getZ()));
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns null when the URL is malformed, the connection or read fails, or the bytes don't
	 * decode as an image; the caller treats null as a failed tile.
	 */
	private Bitmap downloadImage(String urlString){

		// Length of file in bytes
		int lenghtOfFile;
		int count = -1;
		long total = 0;
		Bitmap bitmap = null;

		Log.d("TFT","Download Manager. downloadImage "+urlString);
		try {

            //Setup for reader httpconnection
            URL url = new URL(urlString);
            // One connection gives the length and the body; its stream is closed once read.
            URLConnection connection = url.openConnection();

            // Get file length
            lenghtOfFile = connection.getContentLength();

            //Setup for reader inputstream (where to read from)
            InputStream inputStream = new BufferedInputStream(connection.getInputStream());

            //setup for bitmap - handling of binary
            ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
            BufferedOutputStream outputStream = new BufferedOutputStream(dataStream);

            // Reads in 512-byte chunks; each chunk publishes the percent of the declared content
            // length read so far, for example 2048 of 8192 bytes gives 25.
            byte data[] = new byte[512];
            while ((count = inputStream.read(data)) != -1) {
                total += count;
                // publishing the progress....
                publishProgress((int) (total * 100 / lenghtOfFile));

                outputStream.write(data,0,count);
            }
            inputStream.close();

            // The flush is needed so bytes still held in the buffer reach dataStream before
            // toByteArray reads it.
            outputStream.flush();

            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            // A sample size of 1 decodes at full resolution.
            bmOptions.inSampleSize = 1;
            byte[] bytes = dataStream.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bmOptions);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bitmap;
	}

	@Override
	protected void onProgressUpdate(Integer... progress) {
	    // Progress is computed from rowItems as finished tiles plus the one in flight. Example:
	    // with 9 of 50 done, (10*100)/50 = 20 and the message reads Loading 10/50.
	    progressDialog.setProgress(((rowItems.size()+1)*100 / noOfURLs));

	    if (rowItems != null) {
	    	progressDialog.setMessage("Loading " + (rowItems.size()+1) + "/"
					+ noOfURLs);
	    }
  	}

	@Override
	protected void onPostExecute(List<Triplet> rowItems) {

		// onPostExecute runs on the UI thread, so the dialog can be dismissed and the map opened
		// here.
		progressDialog.dismiss();

		//saving the map summary
		String dirName = Constants.DOWNLOAD_MAPS_DIR+"/"+this.mapName+"/";
		// The summary gets the map name, the value getMaxDir reports for the map folder, the
		// chosen domain pattern and the source id.
		SavedMapsUtils.saveSummary(new SavedMapsUtils.MapInfo(
				mapName,
				SavedMapsUtils.getMaxDir(dirName),
				domainPattern,
				mapSource));

		//opening the saved map
		this.mTFT.myDownloadMapManager.openAfterDownload(dirName);
	}

}
