/*
 * Loads the bundled changelog raw resource as text and shows it in a single text view when the
 * activity is created.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class ChangelogActivity extends Activity
{
    TextView txtChangelog;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_changelog);
		
		txtChangelog = (TextView) findViewById(R.id.txtChangeLog);
		txtChangelog.setText(readChangelogFile());
	}
	
    private String readChangelogFile()
    {
		StringBuilder text = new StringBuilder();
        InputStream in = null;
        
        try
        {
            in = getResources().openRawResource(R.raw.changelog);
            BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            String line;
     
            while (( line = reader.readLine()) != null) {
                // readLine strips line endings, so each line gets a "\n" back and the result ends
                // with a newline whenever any line was read.
                text.append(line+"\n");
            }
        }
        catch (Exception e)
        {
        	// return whatever was read so far
        }
        finally
        {
        	try
        	{
	            // Closing the raw stream is enough here, as the reader only wraps it.
	            if (in != null)
	            	in.close();
        	}
        	catch (IOException e)
        	{
        	}
        }

        return text.toString();
    }

}
