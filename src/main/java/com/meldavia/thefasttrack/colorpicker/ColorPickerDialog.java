/*
 * Shows a dialog that edits the drawing colour and stroke width of either a track or a route. Each
 * constructor stores the manager it receives, takes the starting colour from it and records which
 * kind it is in type. onCreate reads the stroke width from that same manager. Width changes are
 * written to the manager at once while the slider moves, while the colour is reported through the
 * listener when it is picked in the ColorPickerView or when the button is pressed, and either way
 * the dialog closes.
 */
package com.meldavia.thefasttrack.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.meldavia.thefasttrack.R;
import com.meldavia.thefasttrack.RouteManager;
import com.meldavia.thefasttrack.TrackManager;

public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }
    
    public interface OnStrokeChangedListener {
        void strokeChanged(int strokeWidth);
    }
    
    private OnColorChangedListener mListener;
    private int mInitialColor;
    
    private RouteManager mRM;
    private TrackManager mTM;
    
    /**
     * These are mutable statics, not constants, and type is compared against them.
     */
    public static int TRK = 0;
    public static int RTE = 1;
    /**
     * Only the manager matching type is set; the other stays null, so every access must check type
     * first.
     */
    private int type = ColorPickerDialog.TRK;

    
    public ColorPickerDialog(Context context,
                             OnColorChangedListener listener,
                             RouteManager _mRM ) {
        super(context);

        mListener = listener;
        mRM = _mRM;
        
        mInitialColor = mRM.getColor();
        type = RTE;
        
    }

    public ColorPickerDialog(Context context,
            OnColorChangedListener listener,
            TrackManager _mTM ) {
    	super(context);
    	
    	mListener = listener;
    	mTM = _mTM;

    	mInitialColor = mTM.getColor();
    	type = TRK;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
	     // Wraps the caller's listener so that one pick both reports the colour and closes the
	     // dialog.
	     OnColorChangedListener colorListener = new OnColorChangedListener() {
	            public void colorChanged(int color) {
	                mListener.colorChanged(color);
	                dismiss();
	            }
	     };       
        
        // Define pickup dialog layout and components       		
		setContentView(R.layout.track_edit_prop);		
		ColorPickerView mCP = (ColorPickerView) findViewById(R.id.track_edit_prop_color);
		mCP.setColorPickerView(getContext(), colorListener, mInitialColor);
		
        setTitle(getContext().getResources().getString(R.string.tt_track_drawing));
        
        Button mBt = (Button) findViewById(R.id.bt_track_prop);
        SeekBar sStrokeWidth = (SeekBar) findViewById(R.id.track_edit_prop_size);
        // Setting the initial progress before attaching the listener keeps this value from being
        // written back to the manager; SeekBar clamps it to the bar's range.
        sStrokeWidth.setProgress( type== TRK ? mTM.getStrokeWidth() : mRM.getStrokeWidth());

        sStrokeWidth.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			// Applies each width at once, so moving the slider changes the manager even if no
			// colour is then chosen.
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				
				if (type == TRK)
					mTM.setStrokeWidth(progress);
				else
					mRM.setStrokeWidth(progress);

			}
		});

        // Attach actions to objects
        mBt.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Reports the colour currently held by the picker's centre paint.
                colorListener.colorChanged(mCP.getmCenterPaint().getColor());
                dismiss();
            }
        });
        
    }
    
}
