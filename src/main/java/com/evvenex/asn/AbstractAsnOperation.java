package com.evvenex.asn;

/**
 * An operation: its wire name, its argument (the request body; in a pushed event the "argument" of the invoke object),
 * its result and its error. A result type of Void marks an event, which the server answers with no result.
 */
public abstract class AbstractAsnOperation<ARG, RES, ERR>
{
	private final transient String operationName;
	private final transient Class<?> asnResultType;
	private ARG argument;
	private transient RES asnResult;
	private transient ERR asnError;

	protected AbstractAsnOperation(String operationName, ARG argument, Class<?> asnResultType)
	{
		this.operationName = operationName;
		this.argument = argument;
		this.asnResultType = asnResultType;
	}

	public String getOperationName() { return operationName; }
	public ARG getAsnArgument() { return argument; }
	public void setAsnArgument(ARG argument) { this.argument = argument; }
	public RES getAsnResult() { return asnResult; }
	@SuppressWarnings("unchecked")
	public void setAsnResult(Object asnResult) { this.asnResult = (RES) asnResult; }
	public ERR getAsnError() { return asnError; }
	public void setAsnError(ERR asnError) { this.asnError = asnError; }
	public Class<?> getAsnResultType() { return asnResultType; }
}
