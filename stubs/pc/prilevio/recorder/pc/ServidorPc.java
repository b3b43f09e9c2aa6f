/*
 * Plain stand-in of the PC program that PcMike serves as a microphone (a desktop program that
 * commands the phone; not rebuilt here). A Java-WebSocket server at ws://<host>:<port>/SpeechTypist
 * that prints and keeps each message the phone sends and sends it the commands it is given
 * ("mic#on", "language#en-US", ...). The tests start it on 127.0.0.1; by hand, give host and
 * port and type one command a line.
 */
package prilevio.recorder.pc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class ServidorPc extends WebSocketServer {
	public final List<String> recibidos = new CopyOnWriteArrayList<>();
	private final CountDownLatch iniciado = new CountDownLatch(1);

	public ServidorPc(String host, int puerto) {
		super(new InetSocketAddress(host, puerto));
		setReuseAddr(true);
	}

	/** Starts the server and waits until it listens. */
	public ServidorPc arrancar() throws InterruptedException {
		start();
		iniciado.await(10, TimeUnit.SECONDS);
		return this;
	}

	@Override
	public void onStart() {
		iniciado.countDown();
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		if (!"/SpeechTypist".equals(handshake.getResourceDescriptor()))
			conn.close();
	}

	@Override
	public void onMessage(WebSocket conn, String mensaje) {
		System.out.println("PC <- " + mensaje);
		recibidos.add(mensaje);
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		System.out.println("PC error: " + ex);
	}

	public static void main(String[] args) throws Exception {
		ServidorPc servidor = new ServidorPc(args.length > 0 ? args[0] : "127.0.0.1",
				args.length > 1 ? Integer.parseInt(args[1]) : 49375).arrancar();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String comando; (comando = in.readLine()) != null;)
			servidor.broadcast(comando);
		servidor.stop();
	}
}
