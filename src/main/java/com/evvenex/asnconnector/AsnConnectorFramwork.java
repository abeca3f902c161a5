package com.evvenex.asnconnector;

import com.evvenex.asnconnector.connection.http.TrustCertificateUserInteraction;

import javax.annotation.Nullable;

/** Settings of the connector that the app gives once. */
public final class AsnConnectorFramwork
{
	@Nullable
	private static volatile TrustCertificateUserInteraction trustCertificateUserInteraction;

	private AsnConnectorFramwork()
	{
	}

	public static void setTrustCertificateUserInteraction(@Nullable TrustCertificateUserInteraction interaction)
	{
		trustCertificateUserInteraction = interaction;
	}

	@Nullable
	public static TrustCertificateUserInteraction getTrustCertificateUserInteraction()
	{
		return trustCertificateUserInteraction;
	}

	/** Equality, not identity: events carry copies of the observed objects. */
	public static boolean areEqual(@Nullable Object a, @Nullable Object b)
	{
		return a == b || (a != null && a.equals(b));
	}
}
