/*
 * Advertises this user over multicast DNS on Wi-Fi under a type built from the session ID, and
 * discovers peers of the same type for a LocalServiceDelegate. start and stop each do their work
 * on a new thread. startAsync takes the shared multicast lock and opens an MgSocketServer whose
 * port it advertises. It then creates JmDNS on the Wi-Fi IP and registers and listens. Resolved
 * peers are kept by service name in _infos, so createConnectionToRemoteService can open a socket
 * to their host and port.
 */
package com.evsalia.net.rs1.jmdns;

import android.net.wifi.WifiManager;
import android.text.format.Formatter;

import com.evsalia.net.rs1.Connection;
import com.evsalia.net.rs1.LocalService;
import com.evsalia.net.rs1.MgSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.util.HashMap;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.jmdns.impl.tasks.state.DNSStateTask;

public class JmDnsLocalService extends LocalService implements ServiceListener {

	private static final class Info {
		InetAddress host;
		int port;
		public Info(InetAddress host, int port) {
			this.host = host;
			this.port = port;
		}
	}
	
	private JmDNS _jmdns = null;
	/**
	 * One-shot: once start has run, even a stop never allows a second start.
	 */
	private boolean _mayStart = true;
	/**
	 * Tracks whether this instance holds a retain, so stopAsync releases it exactly once.
	 */
	private boolean _gotLock = false;
	private HashMap<String, Info> _infos = new HashMap<String, Info>();
	private MgSocketServer server = null;
	private final WifiManager _wifi;
	private final String _sessionID;
	private final String _userID;
	
	public JmDnsLocalService(WifiManager wifi, String sessionID, String userID) {
		_wifi = wifi;
		_sessionID = sessionID;
		_userID = userID;
	}
	
	private synchronized void startSocketServer() throws IOException {
		server = new MgSocketServer(new MgSocketServer.Listener() {	
			@Override
			public void onFail() {
				// A server failure tears down the whole service.
				stop();
			}
			
			@Override
			public void onConnection(MgSocketConnection connection, String serviceID) {
				tellAboutNewConnection(connection, serviceID);
			}
		});
	}
	
	private void tellAboutNewConnection(MgSocketConnection connection, String serviceID) {
		LocalServiceDelegate delegate = _delegate;
		if (delegate != null)
			delegate.onLocalServiceCreatedIncomingConnection(this, serviceID, connection);
	}

	private void NSLog(String s) {
		System.out.println(s);
	}
	
	private void startAsync() {
		boolean failed = false;
		synchronized (this) {
			if (!_mayStart) {
				NSLog("Cannot start JmDns twice.");
				return;
			}
			NSLog("Starting JmDns Local Service");
			
			try {
				_mayStart = false;
				DNSStateTask.setDefaultTTL(10);
				SharedMulticastLock.retain(_wifi);
				_gotLock = true;
				
				// For example, session ID "abc" gives "_abc._tcp.local.".
				String type = String.format("_%s._tcp.local.", _sessionID);
				startSocketServer();
				
				ServiceInfo serviceInfo = ServiceInfo.create(type, _userID, server.getPort(), "");
				String ip = Formatter.formatIpAddress(_wifi.getConnectionInfo().getIpAddress());
				InetAddress addr = InetAddress.getByName(ip);
				String hostname = InetAddress.getByName(addr.getHostName()).toString();
				_jmdns = JmDNS.create(addr, hostname);
				_jmdns.registerService(serviceInfo);
				_jmdns.addServiceListener(type, this);	
			}
			catch (Exception e) {
				failed = true;
				e.printStackTrace();
				// stop runs on a new thread that needs this object's lock, so teardown waits until
				// this block exits.
				stop();
			}
			
			if (!failed)
				return;
		}
		
		// A failure is reported outside the lock.
		LocalServiceDelegate d = _delegate;
		if (d != null)
			d.onLocalServiceFailed(this);
	}
	
	public synchronized void start() {
		new Thread(new Runnable() {	
			@Override
			public void run() {
				startAsync();
			}
		}).start();
	}
	
	@Override
	public synchronized Connection createConnectionToRemoteService(String serviceID) {
		Info i = _infos.get(serviceID);
		if (i == null)
			return null;
		else return new MgSocketConnection(i.host, i.port, _userID); 
	}
	
	/**
	 * Each step is guarded by a flag or a null check, so a partial start is also torn down.
	 */
	private synchronized void stopAsync() {
		NSLog("Stopping JmDns Local Service");
		if (_gotLock) {
			SharedMulticastLock.release();
			_gotLock = false;
		}
		if (server != null) {
			server.close();
			server = null;
		}
		if (_jmdns != null) {
			_jmdns.unregisterAllServices();
			try {
				_jmdns.close();
			} 
			catch (IOException e) {
			}
			_jmdns = null;
		}
	}
	
	@Override
	public synchronized void stop() {
		new Thread(new Runnable() {	
			@Override
			public void run() {
				stopAsync();
			}
		}).start();
	}
	
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		stop();
	}

	@Override
	public void serviceAdded(final ServiceEvent event) {
		NSLog("Service added: " + event.getName());
		// _jmdns is snapshotted because stopAsync may null it. The request runs with a 10 ms
		// timeout, and the result arrives through serviceResolved.
		final JmDNS d = _jmdns;
		if (d == null)
			return;
		new Thread() {
			@Override
			public void run() {
				try {
					d.requestServiceInfo(event.getType(), event.getName(), 10L);
				}
				catch (Throwable t) {
					t.printStackTrace();
				}	
			}
		}.start();
	}
	
	@Override
	public void serviceRemoved(ServiceEvent event) {
		NSLog("Service removed: " + event.getName());
		synchronized (this) {
			// The delegate is told even if the name was never resolved.
			_infos.remove(event.getName());
		}
		LocalServiceDelegate d = _delegate;
		if (d != null) 
			d.onLocalServiceLostRemoteService(this, event.getName());
	}

	/**
	 * Only the first resolution of a name since it was last removed notifies the delegate. Later
	 * ones just refresh the host and port. Any failure, such as an empty address list, drops the
	 * event.
	 */
	@Override
	public void serviceResolved(ServiceEvent event) {
		NSLog("Service resolving: " + event.getName());
		boolean had;
		String serviceID = event.getName();
		try {
			synchronized (this) {
				ServiceInfo si = event.getInfo();
				// An empty address list throws here and is caught below.
				InetAddress host = si.getInetAddresses()[0];
				int port = si.getPort();
				had = _infos.containsKey(serviceID);
				_infos.put(serviceID, new Info(host, port));
				NSLog("Service resolved: " + event.getName());
			}
		}
		catch (Exception e) {
			NSLog("Couldn't resolve service: " + event.getName());
			return;
		}
		if (!had) {
			LocalServiceDelegate d = _delegate;
			if (d != null) {
				d.onLocalServiceFoundRemoteService(this, serviceID);
			}
		}
	}

}
