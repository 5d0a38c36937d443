/*
 * Shows a slider dialog for editing one integer value whose current value, minimum and maximum
 * come from the shared DeviceStatus list items, and mirrors the edit to the device. onCreate reads
 * DeviceStatus into fields before drawing the widgets. Each user slider move maps the 0–100
 * progress into the min..max range and enqueues a list-item-select command through the shared
 * NetServiceManager. Accept and Cancel enqueue enter/exit commands and set the result. The
 * activity closes when a session status event reports the main screen opened or the dialog
 * accepted, and it receives those events only between onStart and onStop.
 */
package com.galrorex.fcdremote2;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galrorex.android.log.Log;
import com.galrorex.android.net.fcd.DeviceStatus;
import com.galrorex.android.net.fcd.FcdSessionThread;
import com.galrorex.android.net.fcd.NetServiceManager;

public class GenericValueActivity extends Activity implements View.OnClickListener,
                                                              SeekBar.OnSeekBarChangeListener,
                                                              NetServiceManager.OnNetServiceEventListener
{
    private static final String TAG = "GenericValueActivity";

    

    // Widgets
    TextView lbTitle;
    TextView lbValue;

    Button btnAccept;
    Button btnCancel;
    
    SeekBar valueSlider;
    
    // Other members
    NetServiceManager netServiceManager;
    DeviceStatus deviceStatus;

    /**
     * The defaults give a 0..100 range with value 0; updateData overwrites them from DeviceStatus
     * before the first draw.
     */
    int minValue = 0;
    int maxValue = 100;
    int currentValue = 0;
    
    int returnValue = -5;
    
    String title = null;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.generic_value);
        
        netServiceManager = NetServiceManager.getInstance();
        deviceStatus = DeviceStatus.getInstance();
        lbTitle = (TextView) findViewById(R.id.lbTitle);
        lbValue = (TextView) findViewById(R.id.lbValue);
        btnAccept = (Button) findViewById(R.id.btnAccept);
        btnAccept.setOnClickListener(this);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        
        valueSlider = (SeekBar) findViewById(R.id.valueSlider);
        valueSlider.setOnSeekBarChangeListener(this);
        
        // updateData must run before updateDialog so the slider position is computed from the
        // device's range rather than from the defaults.
        updateData();
        updateDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are received only while started; the matching unregister in onStop stops delivery
        // to a stopped activity.
        netServiceManager.registerListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        netServiceManager.unregisterListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
    {
        // setProgress in updateDialog also fires this callback with fromUser false, so this check
        // keeps programmatic moves from sending another command.
        if (fromUser)
        {
            // The user is interacting with the control
            currentValue=minValue+(maxValue-minValue)*progress/100;
            netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_LIST_ITEM_SELECT,
                                                    Integer.toString(currentValue));
            
            updateDialog();
        }
        
    }

    public void onStartTrackingTouch(SeekBar seekBar)
    {
        
    }

    public void onStopTrackingTouch(SeekBar seekBar)
    {
        
    }

    public void onClick(View v)
    {
        switch(v.getId())
        {
        case R.id.btnAccept:
            // Accept does not call finish; the activity closes when onNetServiceEvent sees the
            // dialog accepted or the main screen opened.
            netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_PRESS_ENTER, null);
            setResult(Activity.RESULT_OK);
            break;
            
        case R.id.btnCancel:
            netServiceManager.enqueueCommandRequest(FcdSessionThread.DeviceCommand.CMD_PRESS_EXIT, null);
            setResult(Activity.RESULT_CANCELED);
            break;

        default:
            break;
        }
    }

    
    private void updateDialog()
    {
        // Inverse of the mapping in onProgressChanged: value 30 in 10..60 gives 20*100/50 = 40, so
        // the slider sits at 40%.
        int progress = (currentValue-minValue)*100/(maxValue-minValue);
        
        lbTitle.setText(title);
        lbValue.setText(Integer.toString(currentValue));
        valueSlider.setProgress(progress);
    }
    
    /**
     * Update data values from DeviceStatus
     */
    private void updateData()
    {
        if (deviceStatus.guiListTitle!=null)
            title=deviceStatus.guiListTitle;
        // Each item's title holds a decimal number: id 1 is the current value, id 2 the minimum,
        // id 3 the maximum, and any other id is only logged. Ids that are absent leave the earlier
        // values in place.
        for (DeviceStatus.GuiListItem itm : deviceStatus.guiListItems)
        {
            if (itm.id==1)
                currentValue=Integer.valueOf(itm.title);
            else if (itm.id==2)
                minValue=Integer.valueOf(itm.title);
            else if (itm.id==3)
                maxValue=Integer.valueOf(itm.title);
            else
                Log.w(TAG, "updateData Unexpected item in guiListItems id:"+itm.id+" val:"+itm.title);
        }
    }

    // NetServiceManager.OnNetServiceEventListener
    public void onNetServiceEvent(NetServiceManager manager, int eventType, Object eventParam)
    {
        switch (eventType)
        {
        // FCD session event
        case NetServiceManager.EVENT_SESSION_STATUS_UPDATE:
            // Only session status updates are handled; other event types are ignored.
            FcdSessionThread.FcdSessionEvent event = (FcdSessionThread.FcdSessionEvent)eventParam;

            switch (event.eventType)
            {
            case STAT_UI_SCREEN_MAIN_OPENED:
                finish();
                break;

            case STAT_UI_DIALOG_ACCEPTED:
                Log.w(TAG, "STAT_UI_DIALOG_ACCEPTED val:"+event.value);
                finish();
                break;

            default:
                break;
            }
            break;
        }
    }

}
