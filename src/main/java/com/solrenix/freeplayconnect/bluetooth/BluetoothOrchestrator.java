/*
 * Manages the Bluetooth link to a FreePlay mixer and turns mixer settings into Banjo packets.
 * connect builds a BluetoothService around serviceHandler, then connectBondedDevice picks a device
 * whose name fits the model, trying A2DP-connected devices before bonded ones. Outgoing packets
 * take one of two paths: most go into pendingPackets, which processQueue sends one at a time,
 * waiting each packet's delay in between. BanjoSinglePacket queries go into singlePackets, and the
 * next one is sent only after a response echoes the active query. Incoming bytes go from
 * serviceHandler to the assembler, whose responses come back through onResponse and on to every
 * BanjoListener. createService hands the new service whatever serviceHandler holds, so
 * createServiceHandler must run before connect, and connectProfile must run before
 * connectBondedDevice.
 */
package com.solrenix.freeplayconnect.bluetooth;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;

import com.solrenix.freeplayconnect.R;
import com.solrenix.freeplayconnect.WelcomeActivity;
import com.solrenix.freeplayconnect.state.MixerChannel;
import com.solrenix.freeplayconnect.state.StateDictator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class BluetoothOrchestrator implements BanjoResponseListener
{
	private NotificationManager notificationManager;
	
	
	public enum FreePlayModel 
	{
		Boom, Solo, Ruthless,
	}
	

	/**
	 * Per-slot flags checked by the gain setters: a true slot still records its value in values
	 * but sends nothing. The setters use slots 2 (output), 3 (effects), 4 (send), and
	 * setChannelValue uses whatever index it is given.
	 */
	private boolean[] overridden = new boolean[5];
	/**
	 * Last gain asked for in each slot, kept even when the matching overridden flag blocked the
	 * send.
	 */
	private double[] values = new double[5];
	/**
	 * Sent in place of a channel's gain by updateChannelGain when a Boom channel is muted.
	 */
	private float mutedGain = -240F;
	private FreePlayModel model;
	private BluetoothService service = null;
	private boolean supported = true;
	/**
	 * Filled from the service's device-name message (what 4), then read by detectModel and
	 * sendChannelGain.
	 */
	String deviceName = "";
	boolean connected = false;
	boolean connecting = false;
	private int scanTimeout = 0;
	
	
	public FreePlayModel getModel() 
	{
		return model;
	}

	
	/**
	 * Both output channels, 0x103 and 0x104, go in one multi-value packet at parameter index 1.
	 * The packet is overridable, so a queued output gain that it matches is replaced instead of
	 * sent twice.
	 */
	public void setOutputGain(float gain) 
	{
		values[2] = gain;

		if (!overridden[2]) 
		{
			int[] channels = { 0x103, 0x104 };
			int[] indexes = { 1, 1 };
			sendPacket(BanjoCommunication.multiValuePacket(channels, indexes, gain), true);
		}
	}
	
	
	public void setEffectType(int effectType) 
	{
		sendPacket(BanjoCommunication.effectTypePacket(effectType), true);
		StateDictator.trackEvent( "banjo.setEffectType" , String.valueOf( effectType ) );
	}
	
	
	/**
	 * channelIndex indexes values, overridden and BanjoCommunication.channelIds, so anything
	 * outside 0..4 throws ArrayIndexOutOfBoundsException at the first line.
	 */
	public void setChannelValue( int channelIndex, float gain )
	{
		values[channelIndex] = gain;

		if (!overridden[channelIndex]) 
		{
			sendValue( BanjoCommunication.channelIds[channelIndex], 1, gain);
		}
	}

	
	public void sendValue(int channel, int param, double value) 
	{
		sendValue( channel, param, value, 0);
	}

	
	/**
	 * A delay of 0 or less keeps the packet's default delay. A positive delay is used as the
	 * time the queue waits after this packet.
	 */
	public void sendValue(int channel, int param, double value, int delay) 
	{
		BanjoDualPacket packet = BanjoCommunication.valuePacket(channel, param, value);
		
		if (delay > 0)
		{
			packet.setDelay(delay);
		}
		
		sendPacket(packet, true);
	}

	
	/**
	 * One receiver serves both actions, so the single unregisterReceiver call in unregister
	 * removes both registrations.
	 */
	public void register(Activity activity) 
	{
		activity.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
		activity.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
	}
	
	
	/**
	 * The proxy arrives later through profileListener, which stores it in profile;
	 * connectBondedDevice reads profile, so it fails until this callback has run.
	 */
	public void connectProfile(Context context)
	{
		adapter.getProfileProxy( context , profileListener , BluetoothProfile.A2DP );
	}
	
	
	@Override
	public void onResponse(BanjoResponse response) 
	{
		if (response.getSize() == 12 && (0xFF & response.getByte(10)) > 1) 
		{
			// No action is taken for this response.
		}

		// Single-query handshake: a BanjoPacket response whose values 2 and 3 equal the active
		// query's clears that query and sends the next one from singlePackets.
		if ((this.activePacket != null) && (response.getType() == BanjoResponse.ResponseType.BanjoPacket))
		{
			if ((response.getValue(2) == this.activePacket.getValue(2))
					&& (response.getValue(3) == this.activePacket.getValue(3))) 
			{
				this.activePacket = null;
				processSingleQueue();
			}
		}
		
		
		// Listeners hear every response, and only after the query queue has been advanced.
		for (BanjoListener listener : this.listeners) 
		{
			listener.onResponse(response);
		}
	}

	
	public void setModel(FreePlayModel model) 
	{
		this.model = model;
	}

	
	/**
	 * Field initializers run before this body, so adapter already holds the default adapter here;
	 * it is null only on hardware without Bluetooth. The assembler is given this orchestrator as
	 * its response listener.
	 */
	public BluetoothOrchestrator() 
	{
		if (adapter == null) 
		{
			supported = false;
		}
		
		profileListener = new BluetoothProfile.ServiceListener() 
		{
			@Override
			public void onServiceDisconnected(int profile) {}
			
			@Override
			public void onServiceConnected(int profile, BluetoothProfile proxy) 
			{
				BluetoothOrchestrator.this.profile = proxy;
			}
		};
		
		this.pendingPackets = new ArrayList<PendingPacket>(0);
		this.singlePackets = new ArrayList<PendingPacket>(0);
		assembler = new BanjoPacketAssembler(this);
	}

	
	/**
	 * Writes at once, bypassing both queues; nothing is written and the sequence is not advanced
	 * while disconnected. The sequence is raised before use, so the first sequenced packet carries
	 * 1, and after 255 it wraps: 255 becomes 256, which is reset to 0.
	 */
	public void sendPacket(PendingPacket packet) 
	{
		if (this.isConnected())
		{
			if (packet.isSequenced()) 
			{
				this.sequence += 1;
				
				if (this.sequence == 256) 
				{
					this.sequence = 0;
				}

				packet.setSequence(this.sequence);
				service.write(packet.getSequencedBytes());
			} 
			else
			{
				service.write(packet.getBytes());
			}
		}
	}

	
	/**
	 * Queued path used by most setters; the packet is dropped rather than held when no link is up.
	 */
	public void sendPacket(PendingPacket packet, boolean overridable)
	{
		if (this.isConnected()) 
		{
			this.addPending(packet, overridable);
		}
	}


	/**
	 * Keeps at most one listener per class: a new instance replaces any registered instance of the
	 * same class.
	 */
	public synchronized void addListener(BanjoListener listener) 
	{
		for (int i = 0; i < listeners.size(); i += 1) 
		{
			BanjoListener oldListener = listeners.get(i);
			
			if (oldListener.getClass() == listener.getClass()) 
			{
				listeners.remove(oldListener);
			}
		}
		
		if (!listeners.contains(listener)) 
		{
			listeners.add(listener);
		}
	}


	public void sendChannelLevel(MixerChannel channel)
	{
		for (MixerChannel.ChannelIndex index : channel.getChannelIndexes())
		{
			sendValue(index.channel, 16, channel.getFxGain().floatValue());
		}
	}

	
	/**
	 * The gain is always stored on the channel, but nothing is sent for a muted channel when the
	 * connected device is named "FreePlay", ignoring case.
	 */
	public void sendChannelGain( MixerChannel channel, float gain )
	{
		channel.setGain(gain);

		if (!channel.isMuted() || !this.deviceName.equalsIgnoreCase("FreePlay"))
		{
			for (MixerChannel.ChannelIndex index : channel.getChannelIndexes()) 
			{
				sendValue(index.channel, index.subchannel, channel.getGain(), channel.getPan().intValue());
			}
		}
	}

	
	/**
	 * The band's EQ gain is cut to an int before it goes into each EQ packet.
	 */
	public void setChannelEq( MixerChannel channel, int band )
	{
		for (MixerChannel.ChannelIndex index : channel.getChannelIndexes()) 
		{
			sendPacket(BanjoCommunication.eqPacket(index.channel, band, channel.getEqGain(band).intValue()), true);
		}
	}

	
	public void setFeedbackEliminator(boolean on) 
	{
		// On Boom the flag is inverted, so turning the eliminator on sends false.
		if (model == FreePlayModel.Boom)
		{
			sendPacket(BanjoCommunication.feedbackEliminatorPacket(!on), false);
		} 
		else 
		{
			sendPacket(BanjoCommunication.feedbackEliminatorPacket(on), false);
		}
		
		StateDictator.trackEvent( "banjo.setFeedbackEliminator", on ? "On" : "Off");
	}
	
	
	public void setSideMonitor(boolean left, boolean right) 
	{
		sendPacket(BanjoCommunication.sideMonitorPacket(left, right), false);
		this.updateSideMonitor(left, right);
	}

	
	private void updateSideMonitor(boolean left, boolean right) 
	{
		// Both true gives "Both", right only "Right", left only "Left", neither "Mute".
		StateDictator.trackEvent( "banjo.setSideMonitor", ((!left || !right)? ((right) ? "Right" : ((left) ? "Left" : "Mute")) : "Both"));
	}

	
	public void setFxGain(float gain) 
	{
		this.values[3] = gain;

		if (!this.overridden[3]) 
		{
			// Channel 256, parameter 256, with a 120 ms wait after it in the queue.
			this.sendValue(256, 256, gain, 120);
		}
	}

	
	public void setEqType(int type) 
	{
		this.sendPacket(BanjoCommunication.eqTypePacket(type), true);
		StateDictator.trackEvent( "banjo.setEQType" , String.valueOf(type));
	}

	
	public void unregister(Activity activity)
	{
		activity.unregisterReceiver(this.bondReceiver);
	}
	

	public synchronized void removeListener(BanjoListener listener) 
	{
		this.listeners.remove(listener);
	}

	
	/**
	 * Boom receives mute as a gain value (mutedGain when muted, the stored gain otherwise); other
	 * models get explicit mute packets through sendMute.
	 */
	public void updateChannelGain(MixerChannel channel)
	{
		if (model == FreePlayModel.Boom)
		{
			for (MixerChannel.ChannelIndex index : channel.getChannelIndexes()) 
			{
				sendValue(index.channel, index.subchannel, channel.isMuted() ? this.mutedGain : channel.getGain());
			}
		}
		else
		{
			this.sendMute(channel);
		}
	}


	private void sendMute(MixerChannel channel)
	{
		for (MixerChannel.ChannelIndex index : channel.getChannelIndexes())
		{
			this.sendPacket(BanjoCommunication.mutePacket(index.channel, index.subchannel, channel.isMuted()), false);
		}
	}

	
	public void setPhonesOverride(boolean on) 
	{
		this.sendPacket(BanjoCommunication.phonesOverridePacket(on), false);
		StateDictator.trackEvent( "banjo.setPhonesOverrideState", !on ? "Off" : "On");
	}

	
	/**
	 * The connected flag is set only by serviceHandler on state 3, so a service that exists but
	 * has not reached that state does not count.
	 */
	public boolean isConnected()
	{
		return (this.service != null && this.connected );
	}

	
	private void notifyStatus(String status)
	{
		for (BanjoListener listener : this.listeners) 
		{
			listener.onStatusChanged(status);
		}
	}

	
	/**
	 * Uses id 0, the same id showConnectedNotification posts under. notificationManager is fetched
	 * only there, so this does nothing before any notification was shown.
	 */
	final void cancelNotification()
	{
		if (notificationManager != null)
		{
			notificationManager.cancel(0);
		}
	}
	
	
	/**
	 * The same gain goes to parameters 1 and 2 of channel 256, each followed by a 250 ms wait, so
	 * the pair holds the queue for at least 500 ms.
	 */
	public void setSendGain(float gain) 
	{
		this.values[4] = gain;

		if (!this.overridden[4]) 
		{
			this.sendValue(256, 1, gain, 250);
			this.sendValue(256, 2, gain, 250);
		}
	}

	
	public void setFootswitchType(int type)
	{
		this.sendPacket(BanjoCommunication.footswitchTypePacket(type), true);
		StateDictator.trackEvent( "banjo.setFootswitchType" , String.valueOf(type));
	}

	
	public void setMonitor(boolean on) 
	{
		this.sendPacket(BanjoCommunication.monitorPacket(on), true);
	}
	
	
	public boolean isConnecting() 
	{
		return (service != null && connecting);
	}

	
	/**
	 * Goes through queuePacket, which routes it by packet type.
	 */
	public void requestProduct( int productId )
	{
		this.queuePacket(BanjoCommunication.requestPacket(productId, 16));
	}

	
	public boolean isQueueStalled()
	{
		return this.queueStalled;
	}
	
	
	public int getScanDelay()
	{
		// Boom waits 3000 ms; Solo, Ruthless and an unset model wait 1000 ms; with no link or
		// connection attempt the delay is 0.
		return (this.isConnected() || this.isConnecting() ? (this.model == FreePlayModel.Boom ? 3000 : 1000) : 0 );
	}
	
	
	public void sendSingleValue( int hash )
	{
		this.queuePacket(BanjoCommunication.singleValuePacket(hash));
	}

	
	public boolean isServiceConnected() 
	{
		// State 3 is the same value serviceHandler treats as connected.
		return (service != null && service.getState() == 3 );
	}

	
	public boolean isSupported() 
	{
		return supported;
	}

	
	public boolean isBluetoothEnabled() 
	{
		return adapter.isEnabled();
	}

	
	public void checkBluetoothEnabled()
	{
		if (!this.isBluetoothEnabled())
		{
			// Nothing is done when Bluetooth is off.
		}
	}

	
	public void connect() 
	{
		// connecting is set before disconnect runs, and disconnect leaves that flag alone, so a
		// second connect call during the delays below is refused.
		if (isBluetoothEnabled() && !this.isConnected() && !this.isConnecting())
		{
			this.connecting = true;
			disconnect();
			createService();

			// Each new Handler binds to the calling thread's Looper, so connect must be called
			// from a thread that has one, such as the main thread.
			Handler handler = new Handler();
			
			// Device selection runs twice, at 250 ms and 500 ms, and listening starts at 1250 ms.
			handler.postDelayed(new Runnable() 
			{
				@Override
				public void run() 
				{
					connectBondedDevice();
				}
			}, 250L);
			
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					connectBondedDevice();
				}
			}, 500L);
			
			handler.postDelayed(new Runnable() 
			{
				@Override
				public void run() 
				{
					startListening();
				}
			}, 1250L);
		}
	}

	
	public void createService() 
	{
		// Set to 5000 here and lowered to 4500 once connectBondedDevice runs.
		this.scanTimeout = 5000;
		service = new BluetoothService( this.serviceHandler );
	}

	
	public void startListening() 
	{
		// Starts the service only from state 0.
		if (service != null && service.getState() == 0 )
		{
			service.start();
		}
	}
	
	/**
	 * Timers are cancelled before the service stops, so no queued send fires on a null service.
	 * Waiting packets and queries are dropped and the queues freed, so a new link starts with empty
	 * queues instead of one stalled on a send or query of the old link. The receiver registrations
	 * and listeners stay in place.
	 */
	public synchronized void disconnect() 
	{
		if (this.service != null) 
		{
			if (this.pendingTimer != null) 
			{
				pendingTimer.cancel();
				pendingTimer = null;
			}

			if (this.idleTimer != null)
			{
				idleTimer.cancel();
				idleTimer = null;
			}

			pendingPackets.clear();
			singlePackets.clear();
			activePacket = null;
			sending = false;
			
			if (this.retryTimer != null)
			{
				retryTimer.cancel();
				retryTimer = null;
			}

			this.service.stop();
			this.service = null;
			this.connected = false;
		}
	}

	
	/**
	 * Devices already connected on the A2DP profile are tried before the bonded list. A device is
	 * chosen only when its name fits the model: "FreePlay" for Boom, "Reach" for Solo. No device
	 * is ever chosen for Ruthless or when the model is null, nor once disconnect has dropped the
	 * service that connect made. This needs profile to be set, which connectProfile arranges.
	 */
	public boolean connectBondedDevice() 
	{
		BluetoothDevice device;
		String name = null;
		this.scanTimeout = 4500;
		
		if (this.model != null && this.service != null) 
		{
			// The first matching device wins and the method returns at once, so the bonded list is
			// read only when no connected device matches.
			Iterator<BluetoothDevice> deviceIterator = this.profile.getConnectedDevices().iterator();
			
			while (deviceIterator.hasNext()) 
			{
				device = deviceIterator.next();
				name = device.getName();

				if ((model.equals(FreePlayModel.Boom) && "FreePlay".equals(name)) || (model.equals(FreePlayModel.Solo) && "Reach".equals(name))) 
				{
					this.service.connect( device , false );
					
					// Listening starts 2 s after the connect request, on a Handler bound to the
					// calling thread.
					new Handler().postDelayed(new Runnable() 
					{
						@Override
						public void run() 
						{
							BluetoothOrchestrator.this.startListening();
						}
					}, 2000L);
					
					return true;
				}
			}
			
			Set<BluetoothDevice> devices = this.adapter.getBondedDevices();

			if (devices.size() > 0) 
			{
				deviceIterator = devices.iterator();

				while (deviceIterator.hasNext()) 
				{
					device = deviceIterator.next();
					name = device.getName();

					if ((model.equals(FreePlayModel.Boom) && "FreePlay".equals(name)) || (model.equals(FreePlayModel.Solo) && "Reach".equals(name))) 
					{
						this.service.connect( device , false );
						
						new Handler().postDelayed(new Runnable() 
						{
							@Override
							public void run() 
							{
								BluetoothOrchestrator.this.startListening();
							}
						}, 2000L);
						
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	public FreePlayModel detectModel() 
	{
		// Names must match exactly, including case; any other name gives null, and with a null
		// model connectBondedDevice chooses no device.
		return deviceName.equals("Reach") ? FreePlayModel.Solo : deviceName.equals("FreePlay") ? FreePlayModel.Boom : null;
	}
	
	
	public void createServiceHandler() 
	{
		this.serviceHandler = new Handler()
		{
			@Override
			public void handleMessage(Message message) 
			{
				// what 1 carries a state in arg1, what 2 a received chunk, what 4 the device name
				// and what 5 a text status.
				switch (message.what) 
				{
					case 1:
						switch (message.arg1) 
						{
							// State 3 is connected. Solo models are sent the single query one
							// second later, which starts the query handshake in onResponse.
							case 3:
								connected = true;
								connecting = false;
								BluetoothOrchestrator.this.notifyStatus("Connected to " + deviceName + ".");
								new Handler().postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										if( model == FreePlayModel.Solo )
										{
											sendSingleQuery();
										}
									}
								}, 1000L );
								break;
							case 2:
								BluetoothOrchestrator.this.notifyStatus("Connecting...");
								break;
							case 1:
							case 0:
								// Cleared before the listeners hear of it, so they see the link down.
								connected = false;
								connecting = false;
								BluetoothOrchestrator.this.notifyStatus("Not connected.");
								BluetoothOrchestrator.this.cancelNotification();
								break;
						}
						break;
					case 2:
						// arg1 holds the chunk's byte count. The assembler gets the bytes before
						// the listeners see them raw, so responses it completes reach listeners
						// first.
						byte[] data = (byte[]) message.obj;
						BluetoothOrchestrator.this.handleData(data, message.arg1);

						for (BanjoListener listener : BluetoothOrchestrator.this.listeners)
						{
							listener.onDataReceived(data, message.arg1);
						}
						break;
					case 4:
						BluetoothOrchestrator.this.deviceName = message.getData().getString("device_name");
						BluetoothOrchestrator.this.notifyStatus("Connected to " + deviceName);
						break;
					case 5:
						BluetoothOrchestrator.this.notifyStatus(message.getData().getString("toast"));
						break;
				}
			}
		};
	}

	
	/**
	 * Queued without override, so it waits its turn behind queued packets. processQueue's idle
	 * timer calls this 5 s after the queue drains, which queues a status request, sends it, drains
	 * the queue again and rearms the timer, so an idle link is polled about every 5 s plus that
	 * packet's delay.
	 */
	public void requestStatus()
	{
		sendPacket(BanjoCommunication.statusRequestPacket(), false);
	}

	
	public void refreshState() 
	{
		this.requestState();
	}
	
	
	public void requestState() 
	{
		this.queuePacket(BanjoCommunication.stateRequestPacket());
	}

	
	public void sendSingleQuery()
	{
		// Both queries are BanjoSinglePacket instances, so they go to the single queue and wait
		// for a matching response.
		this.queuePacket( new BanjoSinglePacket( 160, 256, new int[] { 2 } ) );
	}
	
	
	public void sendExtendedQuery()
	{
		this.queuePacket( new BanjoSinglePacket( 160, 256, new int[] { 256 } ) );
	}
	
	
	public void sendReset()
	{
		sendPacket( BanjoCommunication.resetPacket() , false);
	}


	/**
	 * Discovery slows a connection down, so it is stopped before connecting.
	 */
	public void prepareConnection()
	{
		adapter.cancelDiscovery();
	}


	public void clearFeedbackEliminator()
	{
		sendPacket( BanjoCommunication.clearFeedbackPacket() , false);
	}


	/**
	 * Keeps the bonded devices that fit the selected model, for hasPairedDevice.
	 */
	public void refreshPairedDevices()
	{
		// Cleared first so devices no longer bonded drop out; with Ruthless or a null model the
		// list stays empty.
		pairedDevices.clear();

		for (BluetoothDevice device : adapter.getBondedDevices())
		{
			if ((model == FreePlayModel.Boom && "FreePlay".equals(device.getName())) || (model == FreePlayModel.Solo && "Reach".equals(device.getName())))
			{
				pairedDevices.add(device);
			}
		}
	}


	public boolean hasPairedDevice()
	{
		return !pairedDevices.isEmpty();
	}

	
	private final BroadcastReceiver bondReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			
			// Only devices named "FreePlay" or "Reach" post a notification. The notification
			// appears after bonding finishes (BOND_BONDING to BOND_BONDED) or
			// whenever the link connects.
			if ( ("FreePlay".equals(device.getName())) || ( "Reach".equals(device.getName())) )
			{
				if ( BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
				{
					int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
					int previousBondState = intent.getIntExtra( BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

					// Only a finished BONDING to BONDED change counts; other bond changes post
					// nothing.
					if ((bondState == BluetoothDevice.BOND_BONDED) && (previousBondState == BluetoothDevice.BOND_BONDING)) 
					{
						showConnectedNotification(context);
					}
				}
				
				if ( BluetoothDevice.ACTION_ACL_CONNECTED.equals(action))
				{
					showConnectedNotification(context);
				}
			}
		}
	};
	
	
	private void showConnectedNotification(Context context) 
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder( context ).setSmallIcon(R.drawable.ic_stat_discplayer)
				.setLargeIcon( BitmapFactory.decodeResource( context.getResources(), R.drawable.ic_launcher ) )
				.setContentTitle("FreePlay Connected").setContentText("Tap to return to mixer.").setOngoing(false);
	
		Intent intent = new Intent( context, WelcomeActivity.class);
		// Same action and category as the launcher entry, so tapping opens the app through
		// WelcomeActivity.
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
		// Kept so cancelNotification can remove this notification later.
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(0, builder.getNotification());
	}
	

	private synchronized void queuePacket(PendingPacket packet) 
	{
		// Single queries go to their own queue; any other packet joins pendingPackets without
		// override. Both are dropped while disconnected.
		if (this.isConnected() && packet instanceof BanjoSinglePacket)
		{
			this.singlePackets.add(packet);
			this.processSingleQueue();
		}
		else if (this.isConnected()) 
		{
			this.addPending(packet, false);
		}
	}
	
	
	private synchronized void addPending(PendingPacket packet, boolean overridable) 
	{
		this.queueStalled = false;

		// An overridable packet replaces a queued packet that it matches.
		if (overridable)
		{
			for (int i = 0; i < this.pendingPackets.size(); i += 1)
			{
				// The replacement takes the matched packet's place in line and returns without
				// calling processQueue.
				if (this.pendingPackets.get(i).matches(packet)) 
				{
					this.pendingPackets.set(i, packet);
					return;
				}
			}
		}

		this.pendingPackets.add(packet);
		this.processQueue();
	}


	final synchronized void processQueue() 
	{
		// sending stays true while the last packet's delay runs, so this returns at once and the
		// timer task drains the queue later.
		if (!this.sending)
		{
			if (this.pendingPackets.isEmpty())
			{
				// A fresh idle timer is armed each time the queue drains; the branch below cancels
				// it as soon as a packet arrives.
				this.idleTimer = new Timer();
				TimerTask task = new TimerTask() 
				{
					@Override
					public void run() 
					{
						BluetoothOrchestrator.this.requestStatus();
					}
				};
				this.idleTimer.schedule(task, 5000L);

				// Null when disconnect ran while this timer's task was waiting to run.
				if (this.pendingTimer != null)
				{
					this.pendingTimer.cancel();
					this.pendingTimer = null;
				}
			} 
			else 
			{
				this.queueStalled = false;

				if (idleTimer != null) 
				{
					this.idleTimer.cancel();
				}
				
				this.idleTimer = null;
				// Oldest first. For two setSendGain packets: the first is sent at 0 ms, its timer
				// fires at 250 ms and sends the second, and the queue is empty at about 500 ms.
				PendingPacket packet = this.pendingPackets.remove(0);
				
				// The last packet's timer is done, so its thread is ended before a new one starts.
				if (this.pendingTimer != null)
				{
					this.pendingTimer.cancel();
				}
				this.pendingTimer = new Timer();
				
				TimerTask task = new TimerTask() 
				{
					@Override
					public void run() 
					{
						// Runs on the timer's thread and reenters under the same lock, so it
						// cannot interleave with addPending.
						BluetoothOrchestrator.this.sending = false;
						BluetoothOrchestrator.this.processQueue();
					}
				};
				
				this.pendingTimer.schedule(task, packet.getDelay());
				this.sending = true;
				this.sendPacket(packet);
			}
		}
	}

	
	final synchronized void processSingleQueue()
	{
		if ((!this.singlePackets.isEmpty()) && (this.activePacket == null))
		{
			// singlePackets is filled only by queuePacket, and only with BanjoSinglePacket
			// instances, so this cast holds.
			this.activePacket = ((BanjoSinglePacket)this.singlePackets.remove(0));
			this.sendPacket(this.activePacket);

			if (this.timeoutHandler != null)
			{
				// Drops the previous query's timeout, so only the newest query's timeout is
				// waiting.
				this.timeoutHandler.removeCallbacksAndMessages(null);
			}

			this.timeoutHandler = new Handler();
			this.timeoutHandler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					if (BluetoothOrchestrator.this.activePacket != null)
					{
						BluetoothOrchestrator.this.processSingleQueue();
					}
				}
			}, 500L);
		}
	}
	
	
	/**
	 * size is not passed on; the assembler takes the whole array and sends completed responses to
	 * onResponse.
	 */
	private void handleData(byte[] data, int size) 
	{
		assembler.append(data);
	}

	/**
	 * Replaced for each query that processSingleQueue sends.
	 */
	private Handler timeoutHandler;
	

	private Handler serviceHandler;
	/**
	 * Null until the A2DP proxy connects through profileListener.
	 */
	BluetoothProfile profile;
	private BluetoothProfile.ServiceListener profileListener;
	private List<PendingPacket> pendingPackets;
	private List<PendingPacket> singlePackets;
	private BanjoPacketAssembler assembler;
	/**
	 * Last sequence number sent, kept in 0..255.
	 */
	private int sequence = 0;
	private Timer pendingTimer = null;
	private Timer idleTimer = null;
	private Timer retryTimer = null;
	/**
	 * True from the moment a queued packet is sent until its delay timer fires.
	 */
	boolean sending = false;
	boolean queueStalled = false;
	/**
	 * Query sent and waiting for its echo; while it is set, no other single query is sent.
	 */
	BanjoSinglePacket activePacket = null;
	/**
	 * Null where the device has no Bluetooth, which the constructor records in supported.
	 */
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	List<BanjoListener> listeners = new ArrayList<BanjoListener>(0);
	/**
	 * Filled only by refreshPairedDevices and read by hasPairedDevice.
	 */
	private final List<BluetoothDevice> pairedDevices = new ArrayList<BluetoothDevice>(0);

}
