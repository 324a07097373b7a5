/*
 * Checked exception that adds nothing to Exception.
 */
package com.belnefen.utils;

public final class LoadException extends Exception
{
}
