/*
 * Shows a licence screen whose Exit and Accept buttons end the activity with RESULT_CANCELED or
 * RESULT_OK, so the caller can act on the user's choice.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * The Class LicenceActivity.
 */
public class LicenceActivity extends Activity implements View.OnClickListener
{
    
    /** The exit and accept buttons. */
    Button btnExit, btnAccept;
    
    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.licence);
        btnExit=(Button)findViewById(R.id.btnExit);
        btnAccept=(Button)findViewById(R.id.btnAccept);
        btnExit.setOnClickListener(this);
        btnAccept.setOnClickListener(this);
    }

    public void onClick(View v)
    {
        // Each button sets its result before finish() so the result is in place when the activity
        // closes; clicks from other views do nothing.
        if (v.getId()==R.id.btnExit)
        {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        else if (v.getId()==R.id.btnAccept)
        {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    
}
