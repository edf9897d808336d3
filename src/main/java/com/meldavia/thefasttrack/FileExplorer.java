/*
 * Lets the user browse external storage and pick a file whose name matches a regex passed in the
 * "Extension" extra, returning its absolute path as the result intent's action. onCreate resolves
 * the root and pattern and lists the app folder; getDir builds both a newest-first and a
 * name-sorted copy of the entries with matching path lists, and sortByName or sortByDate swaps
 * which pair item and path point to and rebinds the adapter. Tapping a folder lists it; tapping a
 * file asks for confirmation before returning.
 */
package com.meldavia.thefasttrack;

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

import com.meldavia.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileExplorer extends ListActivity {
/**
 * item and path are parallel lists: row i shows item.get(i) and opens path.get(i).
 */
private List<String> item = null;
private List<String> path = null;
private List<String> itemName = null;
private List<String> pathName = null;
private List<String> itemDate = null;
private List<String> pathDate = null;
private TextView myPath;


private String dirName = Environment.getExternalStorageDirectory().getPath() + Constants.APP_DIR;
/**
 * Overwritten in onCreate with the real storage root; shortRootDir stays a fixed alternative
 * spelling of the root.
 */
private String rootDir = "/sdcard/";
private String shortRootDir= "/sdcard";
Context mainContext = null;
private String fileSelected = "";
/**
 * Replaced in onCreate by the intent extra or the default pattern; used as a regular expression,
 * not a plain extension.
 */
private String fileExt = "gpx";


private RadioButton btName;
private RadioButton btDate;

/**
 * Remembers the last chosen order, so getDir lists each new folder the same way.
 */
private boolean byName = true;

@Override
public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.file_explorer);
    mainContext = this;
    myPath = (TextView)findViewById(R.id.path);
    
    // The storage root's full path, as getDir compares it.
    rootDir = Environment.getExternalStorageDirectory().getPath();
    // getDir compares paths as exact strings, so the root is normalised to start with "/".
    if(!rootDir.startsWith("/")) rootDir = "/".concat(rootDir);
	

	fileExt = getIntent().getStringExtra("Extension");
	// The default is anchored with $, so although find searches the whole name, only names ending
	// in gpx match; the dot is a regex wildcard.
	if(fileExt == null) 
	{
		//Default 
		fileExt = "(.gpx)$";
	}

    Log.d("FileExplorer", fileExt);
    Log.d("FileExplorer Root", rootDir);
    
    // Init view
    btName = (RadioButton)findViewById(R.id.bt_ByName);
    btName.setOnClickListener(btNameListener);
    
    btDate = (RadioButton)findViewById(R.id.bt_ByDate);
    btDate.setOnClickListener(btDateListener);
    
    
    // Starts in the app folder; mkdirs in getDir creates it if absent.
    getDir(dirName);
}

private void getDir(String dirPath)
{
    myPath.setText(getResources().getString(R.string.st_folder) + dirPath);
    item = new ArrayList<String>();
    path = new ArrayList<String>();
    try
    {
        File f = new File(dirPath);

        f.mkdirs();
    	File[] files = f.listFiles();
    	// Newest first, so the date lists below follow the entries' dates.
    	Arrays.sort(files, new Comparator<File>() {
    		public int compare(File a, File b) { return Long.compare(b.lastModified(), a.lastModified()); }
    	});

		// No parent row at the root; the check is an exact string comparison with either root
		// spelling.
		if(!dirPath.equals(rootDir) && !dirPath.equals(shortRootDir))
        {
            // Added before the loop, so in date order the parent row stays on top.
            item.add("..".concat(" <").concat(getResources().getString(R.string.st_parent_folder)).concat(">"));
            path.add(f.getParent());
        }

        Log.d("FileExplorer", dirPath);
        for(int i=0; i < files.length; i++)
        {
            File file = files[i];
            // Hidden and unreadable entries are skipped; readable folders are listed, files only
            // when the pattern matches.
            if(!file.isHidden() && file.canRead()){
	            if(file.isDirectory()  && !file.getName().equals(f.getParent())) {
	                path.add(file.getPath());
		            item.add(file.getName() + "/");
					Log.d("FileExplorer", file.getName());
					Log.d("FileExplorer", f.getParent());
	            }
	            else{
	            	Pattern pattern;
	            	// Case-insensitive, so "TRACK.GPX" matches the default.
	            	pattern = Pattern.compile(fileExt, Pattern.CASE_INSENSITIVE);
	            	Matcher matcher = pattern.matcher(file.getName());
	            	
	            	if(matcher.find()){
		            	path.add(file.getPath());
			            item.add(file.getName());
	            	}
	            }
            }
        }
        
		// Date order is the newest-first order of the listing.
		itemDate = new ArrayList<String>(item);
		// Natural String order, which is case-sensitive: uppercase names sort before lowercase
		// ones.
		itemName = new ArrayList<String>(item);
		Collections.sort(itemName);

		pathDate = new ArrayList<String>(path);
		// Paths follow the sorted names, so each row opens the entry it shows.
		pathName = new ArrayList<String>();
		// Each sorted name finds its path through its index in the date list; e.g. newer b.gpx and
		// older a.gpx give itemDate [b.gpx, a.gpx] and itemName [a.gpx, b.gpx], with paths
		// reordered to match.
		for(String name : itemName) pathName.add(path.get(item.indexOf(name)));

		if(byName){
			sortByName();
		}
		else{
			sortByDate();
		}        
        
    }
    catch(Exception e)
    {
        Log.d("FileExplorer", e.getMessage());
    }
    
}

@Override
protected void onListItemClick(ListView l, View v, int position, long id)
{
	// Position is checked against the current path list, which holds one path per listed row.
	if (position>=0 && position < path.size()){
		
		File file = new File(path.get(position));
		
	    if (file.isDirectory())
	    {
	        if(file.canRead())
	            getDir(path.get(position));
	        else
	        {
	            new AlertDialog.Builder(this)
	            .setTitle(file.getName() + " Error" )
	            .setPositiveButton("OK", null)
	            .show();
	        }
	    } else{
	    	// Absolute path is kept for the result; OK returns it, CANCEL only closes the dialog
	    	// and browsing continues.
	    	fileSelected = file.getAbsolutePath();
			new AlertDialog.Builder(this)
		    .setTitle(file.getName())
		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		        	returnFileName();
		        }
		    })
		    .setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		    	dialog.cancel();
		    }
		    })
		    .show();
			}
		}
	}

protected void returnFileName() {
	// The path travels as the intent's action string, not as an extra, so callers read it with
	// getAction.
	setResult(RESULT_OK,(new Intent()).setAction(fileSelected));
	finish();
}


private void sortByName(){
	item = itemName;
	path = pathName;
	// Binding a new adapter is what redraws the list; byName is stored for the next getDir.
	ArrayAdapter<String> fileList =   new ArrayAdapter<String>(mainContext, R.layout.row, item);
	setListAdapter(fileList); 
	byName = true;
}

private void sortByDate(){
	item = itemDate;
	path=pathDate;
	ArrayAdapter<String> fileList =   new ArrayAdapter<String>(mainContext, R.layout.row, item);
	setListAdapter(fileList); 
	byName = false;
	
}

View.OnClickListener btNameListener =
		new View.OnClickListener(){
			public void onClick(View v) {
				sortByName();
			}
    	};
View.OnClickListener btDateListener =
		new View.OnClickListener(){
			public void onClick(View v) {
				sortByDate();

			}
    	};
}
