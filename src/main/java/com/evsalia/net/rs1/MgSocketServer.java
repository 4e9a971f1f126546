/*
 * Listens on a local port and turns each accepted socket into an MgSocketConnection handed to the
 * listener. A listening thread accepts sockets and starts an intro thread for each; that thread
 * must receive one length-prefixed packet, the remote identifier, within five seconds, or the
 * socket is closed. The timeout and a successful read race through claim, so only one of them acts
 * on the socket. An accept error reports onFail once, unless close was called first.
 */
package com.evsalia.net.rs1;

import com.evsalia.net.rs1.jmdns.MgSocketConnection;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class MgSocketServer {
    private boolean _terminated = false;
    private final Listener _listener;
    private final ServerSocket server;
    private final int _port;

    public MgSocketServer(Listener listener) throws IOException {
        _listener = listener;
        // Port 0 lets the system choose a free port, which getPort returns.
        server = new ServerSocket(0);
        _port = server.getLocalPort();
        new ListeningThread().start();
    }

    synchronized public void close() {
        if(!_terminated) {
            _terminated = true;
            try {
                server.close();
            } catch (IOException ignore) {
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        close();
    }

    public int getPort() {
        return _port;
    }

    /**
     * Because close sets _terminated before closing the socket, the accept error that close itself
     * causes reports nothing.
     */
    private synchronized void reportFail() {
        if(!_terminated) {
            close();
            if(_listener != null) {
                _listener.onFail();
            }
        }
    }

    /**
     * Runs under the server lock, so the listener is called while it is held; when the server is
     * closed or has no listener, the socket is closed rather than left open.
     */
    private synchronized void reportConnection(Socket socket, InputStream in, String identifier) {
        if(!_terminated && _listener != null) {
            MgSocketConnection c;
            try {
                c = new MgSocketConnection(socket, in, socket.getOutputStream());
            } catch (IOException e) {
                try {
                    socket.close();
                } catch (IOException ignore) {
                }
                return;
            }
            _listener.onConnection(c, identifier);
        } else {
            try {
                socket.close();
            } catch (IOException ignore) {
            }
        }
    }

    private synchronized void handleNewSocket(Socket socket) {
        new IntroThread(socket).start();
    }

    private class ListeningThread extends Thread {
        @Override
        public synchronized void run() {
            try {
                while(!_terminated) {
                    handleNewSocket(server.accept());
                }
            } catch (IOException e) {
                reportFail();
            }
        }
    }

    private class IntroThread extends Thread {
        private volatile boolean claimed = false;
        private final Socket s;

        public IntroThread(Socket socket) {
            s = socket;
        }

        @Override
        public void run() {
            InputStream is;
            try {
                is = s.getInputStream();
            } catch (IOException ignore) {
                return;
            }

            Timer t = new Timer();
            t.schedule(new TimerTask() {
                @Override
                public void run() {
                    claim(false);
                }
            }, 5000);

            SharedPacketReader spr = new SharedPacketReader();
            String id;
            try {
                SharedPacket pack = spr.readPacket(is);

                // The identifier is decoded with the platform default charset.
                id = new String(pack.bytes, 0, pack.length);
            } catch (IOException e) {
                claim(false);
                return;
            } finally {
                t.cancel();
            }

            if(claim(true)) {
                reportConnection(s, is, id);
            }
        }

        /**
         * Only the first call returns true; a false argument also closes the socket, which makes a
         * pending read fail so the reading path then returns without reporting.
         */
        synchronized private boolean claim(boolean yesOrNo) {
            if(claimed) {
                return false;
            } else {
                claimed = true;
                if(!yesOrNo) {
                    try {
                        s.close();
                    } catch (IOException ignore) {
                    }
                }
                return true;
            }
        }
    }

    public interface Listener {
        public void onFail();
        public void onConnection(MgSocketConnection connection, String remoteServerId);
    }
}
