/*
 * Checked exception for encoding failures, with two factories that build their message from the
 * simple class names of the input value and the target type.
 */
package com.garvozo.eventstream.encoder;

import javax.annotation.Nullable;

public class EncoderException extends Exception {

	private static final long serialVersionUID = 1L;

	// When the encoder cannot convert between these types
	public static EncoderException notSupported(@Nullable Object from, Class<?> to) {
		// A null input is reported as the text null, so notSupported(null, String.class) gives
		// "Encoding not supported from null to String".
		var fromClass = from != null ? from.getClass().getSimpleName() : "null";
		return new EncoderException("Encoding not supported from %s to %s".formatted(fromClass, to.getSimpleName()));
	}

	// When catching an error in the encoder
	public static EncoderException error(@Nullable Object from, Class<?> to, Throwable throwable) {
		var fromClass = from != null ? from.getClass().getSimpleName() : "null";
		// Only the throwable's message goes into the text, and the throwable is not passed as the
		// cause, so its stack trace is not kept on this exception.
		return new EncoderException("Error encoding %s to %s: %s".formatted(fromClass, to.getSimpleName(), throwable.getMessage()));
	}

	public EncoderException() {
		super();
	}

	public EncoderException(String message) {
		super(message);
	}

	public EncoderException(String message, Throwable cause) {
		super(message, cause);
	}

	public EncoderException(Throwable cause) {
		super(cause);
	}

	/**
	 * Gives subclasses the four-argument Exception constructor, which controls suppression and
	 * stack trace capture.
	 */
	protected EncoderException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
		super(message, cause, enableSuppression, writableStackTrace);
	}
}
