package com.dorlatro.api.media.repository;

public class MediaRepositoryException extends Exception {
	private static final long serialVersionUID = -4712308553276415063L;

	
	public MediaRepositoryException() {
	}

	
	public MediaRepositoryException(String message, Throwable cause) {
		super(message, cause);
	}

	
	public MediaRepositoryException(String message) {
		super(message);
	}
}
