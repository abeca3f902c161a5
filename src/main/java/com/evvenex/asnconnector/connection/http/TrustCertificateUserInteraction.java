package com.evvenex.asnconnector.connection.http;

import java.security.cert.X509Certificate;

import javax.annotation.Nonnull;

/** Asks the user whether to trust a server certificate the system does not; blocks, never called on the UI thread. */
public interface TrustCertificateUserInteraction
{
	boolean trustCertificate(@Nonnull X509Certificate certificate);
}
