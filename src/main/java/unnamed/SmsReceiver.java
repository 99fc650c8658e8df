package unnamed;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * <code>SmsReceiver</code> continuously receives incoming text messages.
 * Each text message is parsed and posted to the <code>SmsService</code>
 * provided in the constructor; receive errors are reported to it as well.
 */
public final class SmsReceiver extends Thread implements MessageHandler {
	
	// keep reference to parent class
	private SmsService listener = null;
	
	// connection to listen to incoming messages 
	private Connection connection = null;

	static {
		// This local array goes out of scope once the static block finishes.
		char[] dialChars = {'+', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F', '*', '#'};
	}

	/**
	 * Create a new SMS receiver.
	 * @param listener SmsService object implementing <code>postIncoming(Message msg)</code>
	 * @param name identifier for monitoring and debugging
	 */
	public SmsReceiver(SmsService listener, String name) {
		super(name);
		this.listener = listener;
	}
	
	/**
	 * Initialises connection and registers for event, then starts the receiver thread.
	 * @param url spec the connection url
	 */
	public final void open(String url) throws IOException {
		
		EngineManager.addListener(this, 1);

		// try to open as messaging
		if ( url.startsWith("sms://") ) {
			this.connection = (MessageConnection) Connector.open(url);
		}
		
		start();
	}

	/**
	 * Closes connection.
	 */
	public final void close() {
		// Setting the field to null ends the receive loop once the blocked receive() returns or
		// throws.
		try {
			if ( this.connection == null )
				return;
			this.connection.close();
			this.connection = null;
		} catch (IOException e) {
			// intentionally ignore all
		}
	}
	
	/**
	 * The main receiver loop. Waits until the ready event arrived, then
	 * receives messages until the connection is closed.
	 */
	public final void run() {

		// wait for the ready event
		while ( !ready ) {
			// Polls every second. ready is static and not volatile, so it is shared by all
			// receivers.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ie) {}
		}
		
		// connection type defines operation mode
		if ( this.connection != null ) {
			if ( this.connection instanceof MessageConnection ) {

				// blocking receiver loop
				Message msg;
				
				while ( this.connection != null ) {
					try {
						msg = ((MessageConnection)this.connection).receive();
						
						// A message that arrives during close is dropped.
						if ( this.connection != null ) {
						
							if ( msg != null ) {
								if ( msg instanceof TextMessage ) {
									// extract sender and contents
									String sender = msg.getAddress();
									// Removes any scheme or path before the last '/'.
									if ( sender.indexOf('/') > 0 ) {
										sender = sender.substring(sender.lastIndexOf('/') + 1);
									}

									// get the port number if needed
									String port = null;
									if ( sender.indexOf(':') > 0 ) {
										// Only suffix "0" keeps port 0; any other suffix is mapped
										// to 16381.
										if ( sender.substring(sender.indexOf(':') + 1, sender.length()).equals("0") ) {
											port = "0";
										} else {
											port = "16381";
										}
										sender = sender.substring(0, sender.indexOf(':'));
									}

									// parse the text payload
									Message2 result = GpsSentenceParser.parseSentence(sender, ((TextMessage) msg).getPayloadText(), port);

									// post into the event processing queue
									if ( this.listener != null )
										this.listener.postIncoming(result);

								} else {
									throw new IOException("Unsupported message contents");
								}
							} else {
								throw new IOException("Message error");
							}
						}
	
					} catch ( SecurityException se ) {
						if ( this.listener != null )
							this.listener.onReceiveError(100, se.getMessage());
						pauseAfterError();
					} catch ( IOException ioe ) {
						if ( this.listener != null )
							this.listener.onReceiveError(10, ioe.getMessage());
						pauseAfterError();
					} catch ( Throwable t ) {
						if ( this.listener != null )
							this.listener.onReceiveError(1, t.getMessage());
						pauseAfterError();
					}
				} 
			}
		}

		// free this reference
		this.listener = null;
	}


	public final boolean handle(AppEvent event) {
		switch ( event.getType() ) {
			case 1001:
				ready = true;
				// Unregisters after the first ready event, because it is needed only once.
				EngineManager.removeListener(this, 1);
				return true;
		}
		return false;
	}

	// waits one polling interval before the next receive attempt
	private static void pauseAfterError() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ie) {}
	}

	private static boolean ready = false;
}
