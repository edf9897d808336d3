/*
 * Screen that lists the readable, non-hidden subfolders of one directory and lets the user pick
 * one, then returns its absolute path to the caller. getDir builds two orderings of the folder
 * names and paths, one alphabetical and one newest first, and the two radio buttons switch which
 * pair backs the list. item and path always point at the same ordering, so one list position
 * indexes both. Picking a folder asks for confirmation before returnFileName ends the activity
 * with RESULT_OK.
 */
package com.meldavia.downloadmap;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.meldavia.thefasttrack.R;
import com.meldavia.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MapExplorer extends ListActivity{

    Context mainContext;
    private TextView myPath;

    /**
     * item and path are the names and full paths currently shown; switching the sort repoints them
     * rather than copying.
     */
    private List<String> item = null;
    private List<String> path = null;
    private List<String> itemName = null;
    private List<String> pathName = null;
    private List<String> itemDate = null;
    private List<String> pathDate = null;

    /**
     * Absolute path of the folder last tapped; returnFileName sends it back as the result intent's
     * action.
     */
    private String fileSelected = "";
	private RadioButton btName;
	private RadioButton btDate;

    private String dirName; // root directory

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_explorer);
        mainContext = this;
        myPath = (TextView)findViewById(R.id.path);

        // The caller may pass the root folder as the Directory extra; without it, a folder on
        // external storage is used.
        dirName = getIntent().getStringExtra("Directory");
        if(dirName==null)
        	dirName= Environment.getExternalStorageDirectory().getPath()+"/TheFastTrack/";

        Log.d("MapExplorer", dirName);

        btName = (RadioButton) findViewById(R.id.bt_ByName);
        btName.setOnClickListener(btNameListener);

        btDate = (RadioButton) findViewById(R.id.bt_ByDate);
        btDate.setOnClickListener(btDateListener);

        getDir(dirName);
    }

    private void getDir(String dirPath)
    {
    	myPath.setText(getResources().getString(R.string.st_folder) + dirPath);

        item = new ArrayList<String>();
        path = new ArrayList<String>();

        try{
        	File f = new File(dirPath);
        	// mkdirs creates the folder on first use and changes nothing if it already exists.
        	f.mkdirs();
        	// listFiles returns null when the path can't be listed; the sort then throws, and the
        	// catch below only logs it.
        	File[] files = f.listFiles();
        	// Newest first, so the date lists below follow the folders' dates.
        	Arrays.sort(files, new Comparator<File>() {
        		public int compare(File a, File b) { return Long.compare(b.lastModified(), a.lastModified()); }
        	});


            Log.d("MapExplorer", dirPath);

            for(int i=0; i < files.length; i++)
                    {
                    File file = files[i];

                    // Only folders are listed; plain files and hidden or unreadable entries are
                    // dropped.
                    if(!file.isHidden() && file.canRead() && file.isDirectory())
                            {
                            if (!file.getName().equals(f.getParent())) { //it's not the parent directory
                                path.add(file.getPath());
                                item.add(file.getName());

                                Log.d("MapExplorer", file.getName());
                                Log.d("MapExplorer", f.getParent());
                        }
                    }
            }
            // The "date" lists keep the newest-first order of the folders.
            itemDate = new ArrayList<String>(item);

            itemName = new ArrayList<String>(item);
            Collections.sort(itemName);

            pathDate = new ArrayList<String>(path);

            // Every path is dirPath plus a separator plus the name, so sorting paths gives the
            // same order as sorting names, and position i still matches in itemName and pathName.
            pathName = new ArrayList<String>(path);
            Collections.sort(pathName);


            // byName keeps the choice made with the radio buttons when the list is rebuilt; it
            // starts true, so the first listing is alphabetical.
            if(byName)
            	sortByName();
            else
            	sortByDate();

    	} catch (Exception e)
    	{
        Log.d("MapExplorer", e.getMessage());
    	}
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Position is checked against path, the list currently shown, so it matches the adapter's
        // rows.
        if(position>=0&&position<path.size())
        {
                File file = new File(path.get(position));
                if (file.isDirectory())
                {
                	fileSelected = file.getAbsolutePath();

                	AlertDialog.Builder alert = new AlertDialog.Builder(this);

                	alert.setTitle(file.getName());
                	alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                	  public void onClick(DialogInterface dialog, int id) {
                	    returnFileName();
                	  }
                	});
                	alert.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                	  public void onClick(DialogInterface dialog, int id) {
                	    dialog.cancel();
                	  }
                	});

                	alert.show();
                }
        }
    }

    protected void returnFileName() {
		// The chosen path travels as the intent's action string, not as an extra.
		setResult(RESULT_OK, new Intent().setAction(fileSelected));
		finish();
	}

    private boolean byName = true;
    View.OnClickListener btNameListener =
            new View.OnClickListener() {
                    public void onClick(View v) {
                	sortByName();
                }
            };

    View.OnClickListener btDateListener =
            new View.OnClickListener() {
                    public void onClick(View v) {
                	sortByDate();
                    }
            };




	/**
	 * Switching only repoints item and path at the prebuilt lists and sets a new adapter; nothing
	 * is read from disk again.
	 */
	private void sortByName(){
		item = itemName;
		path = pathName;
		ArrayAdapter<String> fileList = new ArrayAdapter<String>(mainContext, R.layout.row, item);
		setListAdapter(fileList);
		byName = true;
	}

	private void sortByDate(){
		item = itemDate;
		path = pathDate;
		ArrayAdapter<String> fileList = new ArrayAdapter<String>(mainContext, R.layout.row, item);
		setListAdapter(fileList);
		byName = false;
	}




}
