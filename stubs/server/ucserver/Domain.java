package ucserver;

import com.evvenex.asn.AsnContact;

/**
 * Server replacement (a stand-in for the real communication server): one area of its operations. To add an area
 * (chat, journal, file transfer, AV signalling, CTI...), write a class implementing this that registers its
 * operation handlers in register(), and add an instance to UcServer's domain list.
 */
public interface Domain
{
	void register(UcServer server, Operations operations);

	/** After createsession made the session; the domain may fill in its part of the own contact sent back. */
	default void sessionOpened(Session session, AsnContact ownContact)
	{
	}

	/** After destroysession, expiry or a new session of the same device ended the session. */
	default void sessionClosed(Session session)
	{
	}
}
