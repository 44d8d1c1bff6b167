/*
 * A checked exception that carries a MediaErrorCode beside the message, so callers can branch on
 * the code instead of the text.
 */
package dev.velrivo.api;

public class MediaException extends Exception
{
	private final MediaErrorCode code;

	public MediaException(final MediaErrorCode code, final String message)
	{
		super(message);
		this.code = code;
	}

	public MediaException(final MediaErrorCode code, final String message, final Throwable cause)
	{
		super(message, cause);
		this.code = code;
	}

	public MediaErrorCode code()
	{
		return code;
	}
}
