package com.evvenex.asnconnector.manager.objectwrapper;

/** Marks the mutable subclass of a wrapper; its events go to the subscribers of the wrapper class. */
public interface MutableWrapper
{
}
