/*
 * Shows the contents of every .log file in the app's internal files directory and lets the user
 * email, copy or delete them through the options menu. readLogFiles builds one text block with a
 * header per file, and the email and clipboard actions read that block back from the text view.
 * Deleting the files does not rebuild the text view, so it keeps showing the old content until the
 * activity is created again.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

public class ApplogActivity extends Activity
{
    TextView txtLog;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_applog);
        
        // update content
        txtLog = (TextView) findViewById(R.id.txtLog);
        // The files are read once here, so the text shown is a snapshot of the logs at creation
        // time.
        txtLog.setText(readLogFiles());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);
        boolean handled = false;
        
        try
        {
            MenuInflater infl = getMenuInflater();
            infl.inflate(R.menu.log_options, menu);
            handled = true;
        }
        catch (Exception e)
        {
            ;
        }
        
        // Returning false when inflation fails means no options menu is shown.
        return handled;
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        
        switch (item.getItemId())
        {
        case R.id.itemSend:
        	sendToDeveloper();
            handled = true;
        	break;

        case R.id.itemCopy:
        	copyToClipboard();
            handled = true;
        	break;

        case R.id.itemClear:
        	removeLogFiles();
            handled = true;
        	break;

        default:
            handled = super.onOptionsItemSelected(item);
        	break;
        }

        return handled;
    }

    // send log data as email text
    private void sendToDeveloper()
    {
		String data = txtLog.getText().toString();
		
		// Only an empty view is skipped; the "No data." placeholder counts as text and is sent
		// like a log.
		if ((data != null) && (data.length() != 0))
		{
			// Send email
		    Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","support@vendor.example", null));
		    // ACTION_SENDTO with a mailto URI limits the chooser to email apps, and the log goes
		    // in as the message body.
		    emailIntent.putExtra(Intent.EXTRA_SUBJECT, "[APPLOG] Galrorex Remote");
		    emailIntent.putExtra(Intent.EXTRA_TEXT, data);
		    startActivity(Intent.createChooser(emailIntent, "Send via email..."));
		}
    }

    // copy log data to clipboard
    private void copyToClipboard()
    {
		String data = txtLog.getText().toString();
		
		if ((data != null) && (data.length() != 0))
		{
			// Gets a handle to the clipboard service.
			ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
			
			// Creates a new text clip to put on the clipboard
			ClipData clip = ClipData.newPlainText("log data", data);
			
			// Set the clipboard's primary clip.
			clipboard.setPrimaryClip(clip);
		}
    }

    private void removeLogFiles()
    {
    	File root = getFilesDir();
		File[] files = root.listFiles();

		// Only regular files whose names end in .log are deleted; other files and subdirectories
		// are left alone, and the result of delete is not checked.
		for (File f : files)
		{
			// delete only log files
			if (f.isFile() && f.getName().endsWith(".log"))
				f.delete();
		}
    }
    
    private String readLogFiles()
    {
        StringBuilder fileData = new StringBuilder();
        BufferedReader reader = null;
        
        File root = getFilesDir();
		File[] files = root.listFiles();

		for (File logFile : files)
		{
			// read only log files
			if (logFile.isFile() && logFile.getName().endsWith(".log"))
			{
				// Each file starts with a header such as "> app.log (2048)", the name followed by
				// its size in bytes.
				fileData.append("\n> "+logFile.getName()+" ("+logFile.length()+")\n\n");
				
	            try
		        {
		            // reader is declared outside the loop and reused; the finally block closes
		            // each file's reader before the next file is opened.
		            reader = new BufferedReader(new FileReader(logFile));
		             
		            String line = null;
		            
		            while((line = reader.readLine()) != null)
		            {
		            	fileData.append(line + "\n");
		            }
		        }
		        catch(FileNotFoundException ex)
		        {
		        	ex.printStackTrace();
		        	// A read failure puts the exception message into the text in place of the rest
		        	// of that file, and the loop goes on with the next file.
		        	fileData.append(ex.getMessage() + "\n");
		        }
		        catch(IOException ex)
		        {
		            ex.printStackTrace();
		        	fileData.append(ex.getMessage() + "\n");
		        }
		        finally
		        {
		        	if (reader != null)
		        	{
		            	try
						{
							reader.close();
						}
						catch (IOException e)
						{
						}
		        	}
		        }
			}
		}

        // Empty only when no .log file exists, since each file found adds at least its header.
        if (fileData.length() > 0)
        	return fileData.toString();
        else
        	return "No data.";
    }
}
