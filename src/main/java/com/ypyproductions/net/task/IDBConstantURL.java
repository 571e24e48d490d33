/*
 * An empty interface that declares no constants and no methods.
 */
package com.ypyproductions.net.task;

public interface IDBConstantURL
{
}
