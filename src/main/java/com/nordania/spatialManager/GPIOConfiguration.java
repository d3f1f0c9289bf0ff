/*
 * Shows a dialog with four read-only combo boxes that choose the GPIO 1, GPIO 2, auxiliary Tx and
 * auxiliary Rx function codes, and exchanges these codes with the device as packet 188. Each combo
 * lists names from ANPacket188.gpioFunctions at the codes in its matching int array, so one array
 * maps a combo index to a code in both directions. createContents builds the window and starts a
 * one-second poll, and update fills the combos from an incoming packet and stops the poll. Save
 * sends the chosen codes and restarts the poll until a reply comes back, with the upToDate flag
 * and the timer shared by all three paths.
 */
package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacket188;
import com.nordania.anPackets.ANPacketDecoder;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class GPIOConfiguration
{
	private Shell shell = null;
	private Main main;
	
	/**
	 * Allowed function codes for each combo, in display order; a combo's selection index is a
	 * position in its array, so index 6 of gpio1Functions is code 7.
	 */
	private int[] gpio1Functions = {0,1,2,3,4,5,7,10,12,13,14,15,16,17,18,26,27,28,29,30,31,32,33,34,38,39,40,41,42,43,44,45,46,52,53,54,55};
	private int[] gpio2Functions = {0,1,2,3,4,5,6,8,9,11,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,42,43,44,45,46,51,53,54,55};
	private int[] gpio3Functions = {0,1,2,3,4,5,7,10,12,13,14,15,16,17,18,26,27,28,29,30,33,34,38,39,40,41,42,45,46,52};
	private int[] gpio4Functions = {0,1,2,3,4,5,6,8,9,11,13,14,15,16,17,18,19,20,21,22,23,24,25,26,27,28,29,30,33,34,35,36,37,38,42,45,46,51};
	private int[] auxiliaryTxFunctions = {0,1,2,7,12,38,39,40,41,42,52};
	private int[] auxiliaryRxFunctions = {0,3,4,6,8,9,11,13,14,15,16,17,18,19,20,21,22,23,24,25,27,28,29,30,33,34,38,42,45,46,51};
	
	private int[] orientusGpio1Functions = {0,7,12,13,16,17,18,33,34,39,40,41};
	private int[] orientusGpio2Functions = {0,6,8,9,11,13,16,17,18,20,21,22,33,34};
	private int[] orientusAuxiliaryTxFunctions = {0,7,12,39,40,41};
	private int[] orientusAuxiliaryRxFunctions = {0,6,8,9,11,20,21,22};
	
	private Combo comboGPIO1Function;
	private Combo comboGPIO2Function;
	private Combo comboGPIO3Function;
	private Combo comboGPIO4Function;
	private Button btnSave;

	/**
	 * Polling task created in createContents; it reschedules itself every 1000 ms while upToDate
	 * is false.
	 */
	private Runnable timer;
	/**
	 * False while the shown values may not match the device; it gates both the controls and the
	 * polling.
	 */
	private Boolean upToDate;
	
	public GPIOConfiguration(Main main)
	{
		this.main = main;
		
		// The third and fourth combos draw from the auxiliary Tx and Rx lists, so these
		// assignments decide what createContents adds, what update matches and what Save sends for
		// those two rows.
		gpio3Functions = auxiliaryTxFunctions;
		gpio4Functions = auxiliaryRxFunctions;
	}

	public void open()
	{
		// The shell is built once and reused; the dispose listener sets it back to null, so the
		// next call builds a fresh window and restarts polling.
		if(shell == null)
		{
			createContents();
			shell.pack();
			shell.open();
			shell.layout();
		}
		else
		{
			shell.open();
		}
	}
	
	public void update(final ANPacket packet)
	{
		// Packets are ignored while no window exists, because the combos have not been built.
		if(shell != null)
		{
			// asyncExec moves the widget work onto the SWT display thread, and the inner check
			// skips that work if the window closed before it ran.
			main.display.asyncExec(new Runnable()
			{
				public void run()
				{
					if(shell != null)
					{
						// Each of data[1] to data[4] is looked up in its combo's code list, read
						// as is with no check of packet id or length; a code not in the list
						// leaves index 0 selected, while a code of 7 in data[1] selects GPIO1
						// index 6.
						int index = 0;

						for(int i = 0; i < gpio1Functions.length; i++)
						{
							if(gpio1Functions[i] == packet.data[1])
							{
								index = i;
								break;
							}
						}
						comboGPIO1Function.select(index);

						index = 0;
						
						for(int i = 0; i < gpio2Functions.length; i++)
						{
							if(gpio2Functions[i] == packet.data[2])
							{
								index = i;
								break;
							}
						}
						comboGPIO2Function.select(index);

						index = 0;
	
						for(int i = 0; i < gpio3Functions.length; i++)
						{
							if(gpio3Functions[i] == packet.data[3])
							{
								index = i;
								break;
							}
						}
						comboGPIO3Function.select(index);

						index = 0;

						for(int i = 0; i < gpio4Functions.length; i++)
						{
							if(gpio4Functions[i] == packet.data[4])
							{
								index = i;
								break;
							}
						}
						comboGPIO4Function.select(index);
						
						// A filled form means the device's settings are on screen, so the controls
						// are enabled and polling stops.
						setUpToDate(true);
					}
				}
			});	
		}
	}
	
	/**
	 * Enables or disables all four combos and Save together; false also runs the timer at once to
	 * send the first request, and true cancels any pending timer run through timerExec with -1.
	 */
	private void setUpToDate(Boolean upToDate)
	{
		this.upToDate = upToDate;
		
		comboGPIO1Function.setEnabled(upToDate);
		comboGPIO2Function.setEnabled(upToDate);
		comboGPIO3Function.setEnabled(upToDate);
		comboGPIO4Function.setEnabled(upToDate);
		btnSave.setEnabled(upToDate);
		
		if(!upToDate)
		{
			timer.run();
		}
		else
		{
			main.display.timerExec(-1, timer);
		}
	}
	
	protected void createContents()
	{
		shell = new Shell(main.shell);
		shell.setText(main.messages.getString("gpios"));
		shell.setImage(main.shell.getImage());
		GridLayout gl_shell = new GridLayout(2, false);
		gl_shell.verticalSpacing = 10;
		gl_shell.marginTop = 10;
		gl_shell.marginRight = 10;
		gl_shell.marginLeft = 10;
		gl_shell.marginBottom = 10;
		gl_shell.horizontalSpacing = 10;
		shell.setLayout(gl_shell);
		// Closing the window cancels the pending poll, so the timer does not keep sending for a
		// window that no longer exists.
		shell.addDisposeListener(new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent disposeEvent)
			{
				main.display.timerExec(-1, timer);
				shell.dispose();
				shell = null;
			}
		});
		
		Label lblGPIO1Function = new Label(shell, SWT.NONE);
		lblGPIO1Function.setAlignment(SWT.RIGHT);
		lblGPIO1Function.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGPIO1Function.setText(main.messages.getString("gpio") + "1 " + main.messages.getString("function") + ":");
		
		comboGPIO1Function = new Combo(shell, SWT.READ_ONLY);
		// Items are added in array order, so combo index i shows the name for code
		// gpio1Functions[i].
		for(int i = 0; i < gpio1Functions.length; i++)
		{
			comboGPIO1Function.add(ANPacket188.gpioFunctions[gpio1Functions[i]]);
		}
		comboGPIO1Function.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGPIO1Function.select(0);
		
		Label lblGPIO2Function = new Label(shell, SWT.NONE);
		lblGPIO2Function.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGPIO2Function.setAlignment(SWT.RIGHT);
		lblGPIO2Function.setText(main.messages.getString("gpio") + "2 " + main.messages.getString("function") + ":");
		
		comboGPIO2Function = new Combo(shell, SWT.READ_ONLY);
		for(int i = 0; i < gpio2Functions.length; i++)
		{
			comboGPIO2Function.add(ANPacket188.gpioFunctions[gpio2Functions[i]]);
		}
		comboGPIO2Function.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGPIO2Function.select(0);
		
		Label lblGPIO3Function = new Label(shell, SWT.NONE);
		lblGPIO3Function.setAlignment(SWT.RIGHT);
		lblGPIO3Function.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGPIO3Function.setText("Auxiliary Tx " + main.messages.getString("function") + ":");
		
		comboGPIO3Function = new Combo(shell, SWT.READ_ONLY);
		for(int i = 0; i < gpio3Functions.length; i++)
		{
			comboGPIO3Function.add(ANPacket188.gpioFunctions[gpio3Functions[i]]);
		}
		comboGPIO3Function.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGPIO3Function.select(0);
		
		Label lblGPIO4Function = new Label(shell, SWT.NONE);
		lblGPIO4Function.setAlignment(SWT.RIGHT);
		lblGPIO4Function.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		lblGPIO4Function.setText("Auxiliary Rx " + main.messages.getString("function") + ":");
		
		comboGPIO4Function = new Combo(shell, SWT.READ_ONLY);
		for(int i = 0; i < gpio4Functions.length; i++)
		{
			comboGPIO4Function.add(ANPacket188.gpioFunctions[gpio4Functions[i]]);
		}
		comboGPIO4Function.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		comboGPIO4Function.select(0);
		
		btnSave = new Button(shell, SWT.NONE);
		btnSave.setLayoutData(new GridData(SWT.CENTER, SWT.CENTER, false, false, 2, 1));
		btnSave.setText(main.messages.getString("save"));
		btnSave.addSelectionListener(new SelectionAdapter()
		{
			@Override
			public void widgetSelected(SelectionEvent event)
			{
				try
				{
					// Builds a 13-byte packet 188: data[0] is 1, data[1] to data[4] carry the code
					// at each combo's selected index, and the remaining bytes are zero.
					ANPacket packet = new ANPacket(13, 188);
					
					packet.data[0] = 1;
					packet.data[1] = (byte)gpio1Functions[comboGPIO1Function.getSelectionIndex()];
					packet.data[2] = (byte)gpio2Functions[comboGPIO2Function.getSelectionIndex()];
					packet.data[3] = (byte)gpio3Functions[comboGPIO3Function.getSelectionIndex()];
					packet.data[4] = (byte)gpio4Functions[comboGPIO4Function.getSelectionIndex()];
					
					for(int i = 5; i < 13; i++)
					{
						packet.data[i] = 0;
					}
					
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					// After sending, the form is locked and polling resumes until a reply reaching
					// update refills it.
					setUpToDate(false);
				}
				catch(Exception e)
				{ }
			}
		});
		
		// Each run sends a one-byte id-1 packet holding 188 and schedules itself 1000 ms later,
		// stopping once upToDate turns true.
		timer = new Runnable()
		{
			public void run()
			{
				if(!upToDate)
				{
					ANPacket packet;
						
					packet = new ANPacket(1, 1);
					packet.data[0] = (byte)188;
					
					main.transmitData(ANPacketDecoder.packetEncode(packet));
					
					main.display.timerExec(1000, this);
				}
			}
		};
		
		// This call must follow the timer assignment, because setUpToDate(false) runs the timer
		// straight away.
		setUpToDate(false);
	}
}
