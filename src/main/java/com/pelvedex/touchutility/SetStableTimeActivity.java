/*
 * Edits three timing settings held as static fields on PELVEDEX. The fields open showing the
 * current values; save parses all three, writes them back, sends the usual stable time to the
 * controller with command 8201 and closes the screen.
 */
package com.pelvedex.touchutility;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Settings activity
 * For set stabletime,cdc time out
 */

public class SetStableTimeActivity extends Activity 
{

	EditText  stabletimeValue1,stabletimeValue2,cdctimeoutvalue;
	Button savebackButton;
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.settingsactivity);
		
		stabletimeValue1 = (EditText)findViewById(R.id.stabletimevalue1);
		stabletimeValue2 = (EditText)findViewById(R.id.stabletimevalue2);
		cdctimeoutvalue = (EditText)findViewById(R.id.CDCtimeoutvalue);
		savebackButton = (Button)findViewById(R.id.settingsavebackbutton);
		
		stabletimeValue1.setText(String.valueOf(PELVEDEX.stabletimeusual));
		stabletimeValue2.setText(String.valueOf(PELVEDEX.stabletimeFW));
		cdctimeoutvalue.setText(String.valueOf(PELVEDEX.cdctimeout));

		savebackButton.setOnClickListener(new View.OnClickListener() 
		{				
					@Override
					public void onClick(View view) 
					{
						// Empty or non-numeric text stores nothing and keeps the screen open.
						int usual, fw, timeout;
						try
						{
							usual = Integer.valueOf(stabletimeValue1.getText().toString());
							fw = Integer.valueOf(stabletimeValue2.getText().toString());
							timeout = Integer.valueOf(cdctimeoutvalue.getText().toString());
						}
						catch(NumberFormatException e)
						{
							Toast.makeText(SetStableTimeActivity.this, "Parameter input error", Toast.LENGTH_SHORT).show();
							return;
						}
						// Fields are written only after all three parses succeed.
						PELVEDEX.stabletimeusual = usual;
						PELVEDEX.stabletimeFW = fw;
						PELVEDEX.cdctimeout = timeout;

						byte[] stabletime = new byte[1];									
						// Only the low eight bits are sent, so 300 becomes 44. The FW stable time
						// and the CDC timeout are stored but not sent by this screen.
						stabletime[0] = (byte)PELVEDEX.stabletimeusual;						
						CallShareLibrary.exeCommand(8201L, stabletime, null);
						
						// The screen closes after the command, whatever the command returns.
						finish();
					}
		});
	}
}
