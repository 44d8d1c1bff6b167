/*
 * The lifecycle states a media player reports through its state method.
 */
package dev.velrivo.api;

public enum PlaybackState
{
	IDLE,
	RESOLVING,
	OPENING,
	BUFFERING,
	PLAYING,
	PAUSED,
	SEEKING,
	ENDED,
	ERROR,
	STOPPED
}
