package com.nordania.spatialManager;

import com.nordania.anPackets.ANPacket;
import com.nordania.anPackets.ANPacketDecoder;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * TCP or UDP link to the device: a client when an address is given, a server on the port when it
 * is null. A TCP server serves the client that connects; a UDP server answers the last peer heard.
 */
public class NetworkConnection implements Runnable {
	private ConnectionEvents events;
	private Boolean udpServer;
	private ServerSocket serverSocket = null;
	private volatile Socket socket = null;
	private DatagramSocket datagramSocket = null;
	private volatile SocketAddress peer = null;
	private volatile Boolean running = true;
	private ANPacketDecoder packetDecoder = new ANPacketDecoder();
	private long communicationsRedrawTimeout = 0;

	public NetworkConnection(InetAddress address, int port, Boolean udp, ConnectionEvents events) throws IOException {
		this.events = events;
		// Only a UDP link without an address learns its peer from incoming datagrams.
		udpServer = udp && address == null;

		if (udp) {
			if (address != null) {
				datagramSocket = new DatagramSocket();
				peer = new InetSocketAddress(address, port);
			} else {
				datagramSocket = new DatagramSocket(port);
			}
		} else if (address != null) {
			socket = new Socket(address, port);
		} else {
			serverSocket = new ServerSocket(port);
		}

		// Sockets are opened before the thread starts, so a failed connect or bind throws from the
		// constructor.
		new Thread(this).start();
	}

	public void run() {
		try {
			if (datagramSocket != null) {
				events.updateStatusMessage(udpServer ? "Waiting for client" : "Connected");
				DatagramPacket datagram = new DatagramPacket(packetDecoder.buffer, 0);

				while (true) {
					// Each datagram lands after the bytes still held by the decoder, so a packet
					// split across datagrams is completed.
					datagram.setData(packetDecoder.buffer, packetDecoder.bufferLength, packetDecoder.bufferSpace());
					datagramSocket.receive(datagram);

					if (udpServer) {
						if (peer == null) {
							events.updateStatusMessage("Connected");
						}
						// Replaced on every datagram, so transmitData answers whoever sent last.
						peer = datagram.getSocketAddress();
					}
					received(datagram.getLength());
				}
			}

			if (serverSocket != null) {
				events.updateStatusMessage("Waiting for client");
				socket = serverSocket.accept();

				// A client accepted while stop() runs is closed here, so the read below ends.
				if (!running) {
					socket.close();
				}
			}

			events.updateStatusMessage("Connected");
			InputStream inputStream = socket.getInputStream();
			int length;

			// read() returns -1 when the peer closes, ending the loop.
			while ((length = inputStream.read(packetDecoder.buffer, packetDecoder.bufferLength, packetDecoder.bufferSpace())) > 0) {
				received(length);
			}

			if (running) {
				events.updateStatusMessage("Connection closed");
			}
		} catch (IOException e) {
			// After stop() the close itself raises the exception, so it is not shown as an error.
			if (running) {
				events.updateStatusMessage("Error, " + e.getMessage());
			}
		}

		// Closing by stop() is not reported back as a closed connection.
		if (running) {
			stop();
			events.connectionClosed();
		} else {
			events.updateStatusMessage("Disconnected");
		}
	}

	private void received(int length) {
		packetDecoder.bufferLength += length;

		ANPacket packet;
		while ((packet = packetDecoder.packetDecode()) != null) {
			events.networkEventANPacketReceived(packet);
		}

		long currentTime = System.currentTimeMillis();

		// Statistics are pushed at most once per redraw period, and only when data arrives.
		if (communicationsRedrawTimeout < currentTime) {
			events.networkEventUpdateCommunicationsStatistics(packetDecoder.packetsDecoded, packetDecoder.bytesDecoded,
					packetDecoder.bytesDiscarded, packetDecoder.lrcErrors, packetDecoder.crcErrors);
			communicationsRedrawTimeout = currentTime + Main.COMMUNICATIONS_REDRAW_PERIOD;
		}
	}

	/**
	 * Sends the bytes on the open link; with no client or peer yet they are dropped.
	 */
	public void transmitData(byte[] data) {
		try {
			// Checked first because a TCP link has no peer; a TCP server's socket stays null until
			// a client is accepted.
			if (socket != null) {
				socket.getOutputStream().write(data);
			} else if (peer != null) {
				datagramSocket.send(new DatagramPacket(data, data.length, peer));
			}
		} catch (IOException e) {
			// A failed link is reported by the receive thread.
		}
	}

	public void stop() {
		// Cleared before closing, so the receive thread sees a requested stop when the close wakes
		// it.
		running = false;

		try {
			if (serverSocket != null) {
				serverSocket.close();
			}
			if (socket != null) {
				socket.close();
			}
			if (datagramSocket != null) {
				datagramSocket.close();
			}
		} catch (IOException e) {
		}
	}
}
