package com.evvenex.asnconnector.connection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Where the connector keeps the login parameters and whether the user was logged in. */
public interface LoginParameterStorage
{
	@Nullable
	WebserviceLoginParameters getWebserviceLoginParameters();

	void setWebserviceLoginParameters(@Nonnull WebserviceLoginParameters parameters);

	boolean getUserWasAlreadyLoggedInFlag();

	void setUserWasAlreadyLoggedInFlag(boolean flag);
}
