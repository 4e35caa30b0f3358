/*
 * Declares an empty class with no fields or methods.
 */
package com.evmefen.chp.dad.resource;

public class TopicInvoker
{
}
