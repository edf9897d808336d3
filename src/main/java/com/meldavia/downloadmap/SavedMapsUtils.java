/*
 * Keeps the metadata of downloaded maps in an info.txt file inside each map's folder. The file
 * holds one comma-separated line: name, max zoom, source URL and source number. getMaxDir finds
 * the highest zoom from the numeric subfolder names. saveSummary writes the line with that
 * folder-based zoom, and loadSavedMapInfo reads it back as a MapInfo whose zoom is the larger of
 * the file value and the current folder value.
 */
package com.meldavia.downloadmap;

import android.app.Activity;

import com.meldavia.thefasttrack.Constants;
import com.meldavia.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class SavedMapsUtils {
    /**
     * Creates the folder if needed, then returns the largest numeric subfolder name, never less
     * than 1; for example subfolders 12, 15 and "tmp" give 15, and an empty folder gives 1.
     */
    public static int getMaxDir(String parentFolder)
    {
        int maxV = 0;
        try
        {
	        File f = new File(parentFolder);
	        f.mkdirs();
	        // If listFiles returns null, the outer catch logs the exception and the method returns
	        // 1.
	        File[] files = f.listFiles();
	        for(int i=0; i < files.length; i++) 
	        {
	         File file = files[i];
	         if(file.isHidden() || !file.canRead() || !file.isDirectory() || file.getName().equals(f.getParent())) continue;
            try {
             int v = Integer.parseInt(file.getName());
             if (v > maxV) maxV = v;
             }
            catch (Exception e){}; 
	          }
        Log.d("TFT", "SavedMapUtils. getMaxDir: "+ maxV);
        }
        catch (Exception e)
        {
    	  Log.d( "MapExplorer", e.getMessage());
        }
        maxV = (maxV > 0)? maxV: 1;         //Минимальное значение 1
	    return maxV;
    }
    
    public static class MapInfo
    {
        public final String mapName;
        public int maxZoom;
        public final String mapSourceURL;
        public final int mapSource;
        
        public MapInfo(String mapName, int maxZoom, String mapSourceURL, int mapSource)
        {
            this.mapName = mapName;
            this.maxZoom = maxZoom;
            this.mapSourceURL = mapSourceURL;
            this.mapSource = mapSource;
        }
        
        public String getMapName()
        {
            return mapName;
        }
        
        public int getMaxZoom()
        {
            return maxZoom;
        }

        public void setMaxZoom(int maxZoom)
        {
            this.maxZoom = maxZoom;
        }

        public String getMapSourceURL()
        {
            return mapSourceURL;
        }

        public int getMapSource()
        {
            return mapSource;
        }       
    }

    /**
     * Returns null if info.txt is missing or no line has exactly four fields; when several lines
     * have four fields, the last one wins.
     */
    public static final MapInfo loadSavedMapInfo(Activity activity, String mapFolder)
    {
        BufferedReader br = null;
        String line = null;
        String cvsSplitBy = "\\,";
        MapInfo retVal = null;

        try 
        {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(
            mapFolder + "/" + "info.txt"),"UTF8"));
            while ((line = br.readLine()) != null) 
            {
                try
                {
                    String[] record = line.split(cvsSplitBy);
                    // getMaxDir runs again for each line; for example, folders up to 14 and a file
                    // value of 16 give maxZoom 16.
                    int maxZoom = getMaxDir(mapFolder); //Максимальный зум - наибольший из каталога и файла
                    if (maxZoom < Integer.valueOf(record[1]))
                        maxZoom = Integer.valueOf(record[1]);
                    // A line with too few fields fails at record[1] and is logged by the catch
                    // below. A line with extra fields, such as a name or URL that contains a
                    // comma, is skipped here.
                    if (record.length == 4)
                        retVal = new MapInfo(record[0], maxZoom, record[2], Integer.valueOf(record[3]));
                }
                catch (Exception e)
                {
                    Log.d("TFT", "SavedMapUtils. loadSavedMapInfo. Error: "+ e.getMessage());
                }
            }
        } 
        catch (FileNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IOException e) 
        {
            e.printStackTrace();
        }
        finally 
        {
            if (br != null) 
            {
                try
                {
                    br.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        return retVal;
    }

    /**
     * Writes into DOWNLOAD_MAPS_DIR/mapName, so that folder must already exist or the open fails
     * and is only printed. It overwrites any earlier file.
     */
    public static final void saveSummary(MapInfo mi)
    {
        String folder_main = Constants.DOWNLOAD_MAPS_DIR + "/" + mi.getMapName() + "/";
        String fileName = folder_main + "info.txt";

        FileOutputStream myOutput = null;
        OutputStreamWriter myOutWriter = null;

        try
        {
            myOutput = new FileOutputStream(fileName);
            // Uses the platform default encoding, while the reader decodes the file as UTF-8.
            myOutWriter = new OutputStreamWriter(myOutput); 
            // Stores the zoom taken from the folders, not mi.maxZoom.
            myOutWriter.append(mi.getMapName() + "," 
                   + getMaxDir(folder_main) + "," 
                   + mi.getMapSourceURL() +"," + mi.getMapSource());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (myOutput != null)
            {
                try
                {
                    // The writer is closed first so that its buffered text is flushed before the
                    // stream closes.
                    myOutWriter.close();
                    myOutput.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

}
