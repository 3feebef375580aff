/*
 * Wraps the platform's default TLS socket factory and trims the enabled protocols of each socket
 * it creates to the ones the socket supports among TLS 1.1, 1.2 and 1.3. Cipher-suite queries go
 * straight to the wrapped factory. Each createSocket overload delegates and then runs the same
 * protocol step, so callers get the same protocols whichever overload they use.
 */
package com.briratec.rest;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * An SSL socket factory whose sockets have every supported TLS version from 1.1 up enabled (older
 * platforms leave TLS 1.1/1.2 off by default).
 */
public class TlsSocketFactory extends SSLSocketFactory
{
	private static final List<String> WANTED = Arrays.asList("TLSv1.1", "TLSv1.2", "TLSv1.3");

	private final SSLSocketFactory delegate;

	public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException
	{
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers, trust managers and random source make the context fall back to the
		// platform defaults.
		context.init(null, null, null);
		delegate = context.getSocketFactory();
	}

	/**
	 * A socket that is not an SSLSocket is returned unchanged.
	 */
	private Socket enableTls(Socket socket)
	{
		if (socket instanceof SSLSocket)
		{
			SSLSocket sslSocket = (SSLSocket) socket;
			// Keeps the socket's own supported order. For example, supported {TLSv1, TLSv1.1,
			// TLSv1.2} gives {TLSv1.1, TLSv1.2}, which drops TLSv1.
			List<String> enabled = new ArrayList<>();
			for (String protocol : sslSocket.getSupportedProtocols())
			{
				if (WANTED.contains(protocol))
				{
					enabled.add(protocol);
				}
			}
			// If none of the wanted versions is supported, the socket keeps its default protocols
			// instead of being given an empty list.
			if (!enabled.isEmpty())
			{
				sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
			}
		}
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites()
	{
		return delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites()
	{
		return delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		// Layers TLS over an existing socket; autoClose decides whether closing the TLS socket
		// also closes the one underneath.
		return enableTls(delegate.createSocket(socket, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException
	{
		return enableTls(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return enableTls(delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return enableTls(delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return enableTls(delegate.createSocket(address, port, localAddress, localPort));
	}
}
